/*
 * Shows one friend's name and email above a list of the user's devices, and lets the user choose
 * devices to share, block the friend, or delete the friendship. onResume registers one
 * ResponseHandler with both FriendsManager and DeviceManager under TAG, then requests friends and
 * the device list; onPause unregisters both. Replies arrive in onSuccess or onFailure, keyed by
 * request id. A device-list reply is what binds FriendDevicesAdapter to the ListView. The
 * friendship id of the resolved friend is passed to the adapter and to the block, delete and
 * shared-device delete requests. pendingAction records which confirmation dialog was opened, so
 * one dialog listener can serve both block and delete.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.adapters.FriendDevicesAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

/**
 * Friend Info activity
 */

public class PPFriendInfoActivity extends Activity implements ResponseListener {

    /**
     * Used both as the log tag and as the key under which handlers are registered, unregistered
     * and requests are tagged.
     */
    private static final String TAG = PPFriendInfoActivity.class.getSimpleName();

    // View components and the like
    public ImageLoader imageLoader;
    /**
     * A new builder is assigned for each dialog, so the field only holds the most recent one.
     */
    AlertDialog.Builder dialogBuilder;
    private ListView sharedDevicesList;
    private SwipeRefreshLayout refreshLayout;
    private Context context;
    private FriendDevicesAdapter friendDevicesAdapter;

    // Buttons - widgets
    private Button backButton;
    private Button editButton;
    private Button nextButton;
    private Button blockButton;
    private Button deleteButton;

    // Misc. vars
    private int pendingAction = 0;
    /**
     * Starts as the manager's current friend and is replaced by an email lookup when the intent
     * carries an email.
     */
    PPFriendsInfoModel friend = null;

    // Friend and device services
    private final FriendsManager friendService = FriendsManager.getInstance();
    private final DeviceManager deviceService = DeviceManager.getInstance();

    // Vars..
    private final ResponseHandler serverHandler = new ResponseHandler(this);

    // Text views
    private TextView nameView;
    private TextView emailView;

    // Booleans.
    public boolean editMode = false;
    public boolean pendingSave = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friends_info);
        context = this;
        initViews();
    }

    public void initViews() {

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_friend_info);
        // Pull to refresh only re-requests the device list. The spinner is stopped by the reply
        // for request 151, whether it succeeds or fails.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                deviceService.requestDeviceList(TAG);
            }
        });

        sharedDevicesList = (ListView) findViewById(R.id.lv_share_devices_info);
        // Add ListView Header and Footer
        View header = getLayoutInflater().inflate(R.layout.friends_info_header, null);
        View footer = getLayoutInflater().inflate(R.layout.friends_info_footer, null);

        // Header and footer are added only when none exist yet, so a second initViews call does
        // not stack duplicates.
        if (sharedDevicesList.getHeaderViewsCount() == 0) {
            sharedDevicesList.addHeaderView(header);

        }
        if (sharedDevicesList.getFooterViewsCount() == 0) {
            sharedDevicesList.addFooterView(footer);
        }

        // Text view init
        nameView = (TextView) findViewById(R.id.tv_friend_name);
        emailView = (TextView) findViewById(R.id.tv_friend_email);

        // Button init
        editButton = (Button) findViewById(R.id.btn_edit);
        editButton.setOnClickListener(buttonClickListener);

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(buttonClickListener);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(buttonClickListener);

        blockButton = (Button) findViewById(R.id.btn_block_friend);
        blockButton.setOnClickListener(buttonClickListener);

        deleteButton = (Button) findViewById(R.id.btn_delete_friend);
        deleteButton.setOnClickListener(buttonClickListener);

        // Get data for this friend - firstname lastname and email
        Bundle bundle = getIntent().getExtras();

        // Resolution order: the current friend first, then the friend matching the intent's email.
        // Without extras, the else branch reads name and email from the current friend, so that
        // friend must be non-null.
        friend = friendService.getCurrentFriend();

        // With extras but no email, the email view keeps its layout text and friend stays the
        // current friend.
        if (bundle != null) {
            if (getIntent().getStringExtra("name") != null) {
                nameView.setText(getIntent().getStringExtra("name"));
            }
            String email = getIntent().getStringExtra("email");
            if (email != null) {
                emailView.setText(email);
                friend = friendService.getFriendByEmail(email);
            }
        } else {
            nameView.setText(friend.getFullName());
            emailView.setText(friend.getEmail());
        }

        // Call refresh
        friendService.refresh();

        imageLoader = new ImageLoader(this);
        // The adapter is built here but only attached to the list in onSuccess for request 151.
        friendDevicesAdapter = new FriendDevicesAdapter(context, R.layout.friends_info_row,
                deviceService.getDevices(), friend.getFriendshipID());
    }

    /**
     * The button click listener class
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_next:
                    // check that at least one device is selected
                    if (friendService.getSelectedDevices() != null) {
                        if (friendService.getSelectedDevices().isEmpty()) {
                            dialogBuilder = new AlertDialog.Builder(context);
                            dialogBuilder
                                    .setTitle(getString(R.string.friends_select_device_title));
                            dialogBuilder
                                    .setMessage(getString(R.string.friends_select_device));
                            dialogBuilder.setPositiveButton(R.string.alert_common_okay,
                                    null);

                            AlertDialog selectDeviceDiag = dialogBuilder.create();
                            selectDeviceDiag.show();
                            Logger.debug(TAG, "select device to share dialogue");
                        } else {
                            Intent i = new Intent(context, PPFriendInfoSharingActivity.class);
                            context.startActivity(i);

                            if (editMode) {
                                editMode = false;
                                editButton.setText(getString(R.string.edit));
                                nextButton.setVisibility(View.GONE);
                            }
                        }

                    }

                    break;
                case R.id.btn_edit:

                    // check if any were selected. Clear any selections if done accidently
                    if (friendService.getSelectedDevices() != null) {
                        if (!friendService.getSelectedDevices().isEmpty()) {
                            friendService.clearSelectedDevices();
                        }
                    }

                    // toggle mode and views
                    if (editMode) {
                        editMode = false;
                        editButton.setText(getString(R.string.edit));
                        nextButton.setVisibility(View.GONE);
                    } else {
                        editMode = true;
                        editButton.setText(getString(R.string.cancel));
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    // Redraws the rows after editMode changes.
                    friendDevicesAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_block_friend:
                    // Set before the dialog appears. dialogClickListener reads it when Yes is
                    // pressed: 1 blocks, 2 deletes.
                    pendingAction = 1;
                    dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setIcon(R.drawable.ic_friends);
                    dialogBuilder
                            .setTitle(getString(R.string.friends_block_friend) + "?");
                    dialogBuilder
                            .setMessage(getString(R.string.friends_block_confirmation_message));
                    dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
                    dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);

                    AlertDialog blockDiag = dialogBuilder.create();
                    blockDiag.show();
                    Logger.debug(TAG, "block friend dialogue");
                    break;
                case R.id.btn_delete_friend:
                    pendingAction = 2;
                    dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setIcon(R.drawable.ic_friends);
                    dialogBuilder
                            .setTitle(getString(R.string.friends_delete_friend) + "?");
                    dialogBuilder
                            .setMessage(getString(R.string.friends_delete_confirmation_message));
                    dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
                    dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);

                    AlertDialog deleteDiag = dialogBuilder.create();
                    deleteDiag.show();
                    Logger.debug(TAG, "delete friend dialogue");
                    break;
            }
        }
    };

    // On dialog button confirm or deny.
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Only the positive button acts. Negative, or an unknown pendingAction, just lets
                // the dialog close.
                case DialogInterface.BUTTON_POSITIVE:
                    // Yes button clicked
                    switch (pendingAction) {
                        case 1:
                            // remove all shared devices
                            removeSharedDevices();
                            friendService.blockFriend(TAG, friend.getFriendshipID(), true);
                            CommonDialog.showProgressDialog(context, true);
                            break;
                        case 2:
                            // if go ahead with the delete, do it...
                            if (friend != null) {
                                // Success (293) or failure both dismiss the progress dialog, and
                                // success also closes the screen.
                                friendService.deleteFriendship(TAG, friend.getFriendshipID());
                                CommonDialog.showProgressDialog(context, true);
                            }

                            break;
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Both managers report to the same serverHandler, so onSuccess and onFailure see replies
        // from both and tell them apart by request id.
        friendService.registerHandler(serverHandler, TAG);
        deviceService.registerHandler(serverHandler, TAG);

        friendService.requestFriends(TAG, "true");
        deviceService.requestDeviceList(TAG);

        // Shown on every resume. It is dismissed by a successful device-list reply, by the update
        // or delete friendship replies, by any failure, or by onPause.
        CommonDialog.showProgressDialog(context, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed before unregistering, since replies that arrive after this point no longer
        // reach this screen to close it.
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        friendService.unregisterHandler(TAG);
        deviceService.unregisterHandler(TAG);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen, for example from the sharing screen, starts with no devices
        // selected.
        if (friendService.getSelectedDevices() != null) {
            if (!friendService.getSelectedDevices().isEmpty()) {
                friendService.clearSelectedDevices();
            }
        }
    }

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        switch (reqid) {
            case 151: // REQ_GET_DEVICE_LIST
                // Update UI

                if (CommonDialog.isProgressShowing()) {
                    CommonDialog.dismissProgressDialog();
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // The adapter is reloaded and reattached on every device-list reply, including
                // pull-to-refresh and each resume.
                friendDevicesAdapter.loadDevices(deviceService.getDevices());
                sharedDevicesList.setAdapter(friendDevicesAdapter);
                friendDevicesAdapter.notifyDataSetChanged();
                break;
            case 291: // REQ_GET_FRIENDS
                break;

            case 292: // REQ_PUT_UPDATE_FRIENDSHIP
                // close.
                if (CommonDialog.isProgressShowing()) {
                    CommonDialog.dismissProgressDialog();
                }
                finish();
                break;

            case 294: // REQ_DELETE_SHARED_DEVICE
                break;

            case 293: // REQ_DELETE_FRIENDSHIP
                if (CommonDialog.isProgressShowing()) {
                    CommonDialog.dismissProgressDialog();
                }
                finish();
                break;
            case 296: // REQ_BLOCK_FRIEND
                // Go back.
                finish();
                break;

            default:
                Logger.error(TAG,
                        "Unknown message in FRIENDS INFO server communications handler.");
                break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // Any failure closes the progress dialog, including a failed delete of a single shared
        // device.
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        switch (reqid) {
            case 151:
                Logger.error(TAG, "REQ_GET_DEVICE_LIST ERROR");
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                break;
            case 291:
                Logger.error(TAG, "REQ_GET_FRIENDS ERROR");
                break;

            case 292:
                Logger.error(TAG, "REQ_PUT_UPDATE_FRIENDSHIP ERROR");
                break;

            case 294:
                Logger.error(TAG, "REQ_DELETE_SHARED_DEVICE ERROR");
                break;

            case 293:
                Logger.error(TAG, "REQ_DELETE_FRIENDSHIP ERROR");
                break;
            case 296:
                Logger.error(TAG, "REQ_BLOCK_FRIEND ERROR");
                break;
            default:
                Logger.error(TAG,
                        "Unknown message in FRIENDS INFO server communications handler.");
                break;
        }
    }

    private void removeSharedDevices() {
        // Sends one delete request per entry in m_OwnDevices. A null friend, a null list or an
        // empty list sends none. Successful replies (294) are ignored in onSuccess.
        if (friend != null && friend.m_OwnDevices != null) {
            for (PPSharedDeviceModel device : friend.m_OwnDevices) {
                friendService.deleteSharedDevice(TAG, friend.getFriendshipID(), device.getDeviceID());
            }
        }
    }
}
