/*
 * Shows the current user's blocked friends in a list and lets the user unblock one after
 * confirming in a dialog. The list comes once from FriendsManager's blocked friends when the
 * screen is built. showUnblockDialog stores the friendship id and the pending action, and the
 * positive button then sends the update request and shows a progress dialog. Replies reach
 * onSuccess or onFailure through the ResponseHandler, which is registered with FriendsManager only
 * between onResume and onPause. A successful reply closes the screen.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.adapters.BlockedFriendsAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

public class PPFriendsBlockedActivity extends Activity implements ResponseListener {

    private static final String TAG = PPFriendsBlockedActivity.class.getSimpleName();

    /**
     * Action to run when the dialog is confirmed; it stays 0 until showUnblockDialog sets 3, and
     * confirmListener acts only on 3, so the positive button does nothing for any other value.
     */
    private int pendingAction = 0;

    /**
     * Built with this activity as its listener; this is the object registered with FriendsManager,
     * so replies come back to onSuccess and onFailure.
     */
    private final ResponseHandler messageHandler = new ResponseHandler(this);
    private final FriendsManager friendsManager = FriendsManager.getInstance();

    /**
     * Written when the dialog opens and read only when it is confirmed, so opening a second dialog
     * first replaces the id that will be sent.
     */
    private int friendshipId = 0;
    private BlockedFriendsAdapter adapter = null;

    AlertDialog.Builder dialogBuilder;

    private Context context;

    private Button backButton;
    private ListView blockedList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friends_blocked);

        this.context = this;
        this.initViews();
    }

    public void initViews() {

        this.backButton = (Button) this.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter gets the blocked list once, at creation; nothing in this class rebuilds it
        // on resume or after an unblock.
        adapter = new BlockedFriendsAdapter(context, R.layout.friends_list_row, friendsManager.getBlockedFriends());
        blockedList = (ListView) findViewById(R.id.lv_blocked_friends);
        blockedList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering under TAG in onResume and unregistering in onPause means replies are only
        // handled while this screen is in the foreground.
        friendsManager.registerHandler(messageHandler, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        friendsManager.unregisterHandler(TAG);
    }

    /**
     * Records which friendship to change and that the action is an unblock, then asks the user to
     * confirm; the request is sent from confirmListener, not from here.
     */
    public void showUnblockDialog(int friendshipID) {
        this.friendshipId = friendshipID;
        this.pendingAction = 3; //unblock

        dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setIcon(R.drawable.ic_friends);
        dialogBuilder.setTitle(getString(R.string.friends_unblock_friend));
        dialogBuilder.setMessage(getString(R.string.friends_unblock_message));
        // One listener serves both buttons and checks which button was pressed; the negative
        // button falls through it, so the dialog simply closes.
        dialogBuilder.setPositiveButton(R.string.positive, confirmListener);
        dialogBuilder.setNegativeButton(R.string.negative, confirmListener);
        AlertDialog blockDiag = dialogBuilder.create();
        blockDiag.show();
    }

    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                switch (pendingAction) {
                    case 3: //update friendship status
                        // Sends the update for the stored friendshipId with false as the last
                        // argument; the progress dialog stays up until a reply dismisses it.
                        friendsManager.requestUpdateFriendship(TAG, friendshipId, false);
                        CommonDialog.showProgressDialog(context, true);
                        break;
                }
            }
        }
    };

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // Every failure, whatever its request id, first dismisses a progress dialog that is still
        // showing, so the screen is not left blocked.
        if(CommonDialog.isProgressShowing()) CommonDialog.dismissProgressDialog();
        switch(reqid) {
            case 296:
                Logger.error(TAG, "REQ_BLOCK_FRIEND ERROR");
                break;
            case 292:
                Logger.debug(TAG, "REQ_PUT_UPDATE_FRIENDSHIP SUCCESS");
                break;
            default :
                Logger.error(TAG, "Unknown message in FRIENDS BLOCKED server communications handler.");
                break;
        }
    }

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        switch(reqid) {
            case 296:
                Logger.debug(TAG, "REQ_BLOCK_FRIEND SUCCESS");
                // This reply finishes the screen without touching the progress dialog.
                finish(); //exit block screen into the friends screen as request was processed successfully
                break;
            case 292:
                // The progress dialog is dismissed before finishing, because it was opened by
                // confirmListener for this request.
                if(CommonDialog.isProgressShowing()) CommonDialog.dismissProgressDialog();
                this.finish();
                Logger.debug(TAG, "REQ_PUT_UPDATE_FRIENDSHIP SUCCESS");
                break;
            default :
                Logger.error(TAG, "Unknown message in FRIENDS BLOCKED server communications handler.");
                break;
        }
    }
}
