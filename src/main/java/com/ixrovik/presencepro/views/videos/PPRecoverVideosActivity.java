/*
 * Lists deleted videos as horizontal cards and lets the user recover a selection of them. The
 * screen registers its ResponseHandler with DeviceFileManager under TAG in onResume, removes it in
 * onPause, and reloads the deleted-file list on each resume. Answers come back through onSuccess
 * and onFailure: the list request (212) rebuilds the cards and clears the selection. Each recovery
 * (217) counts down pendingRecoveries, and at zero the list is loaded again. The card adapter owns
 * the selection and reports it through the ItemsListener callbacks, which keep the selected list,
 * the cards and the Recover button in step.
 */
package com.ixrovik.presencepro.views.videos;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.adapters.RecoverVideoListAdapter;
import com.ixrovik.presencepro.adapters.RecoverVideoViewAdapter;
import com.ixrovik.presencepro.adapters.RecoverVideoViewAdapter.SelectedItem;
import com.ixrovik.presencepro.alarm.ItemsListener;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;

/**
 * Recovers deleted videos: the deleted files are shown as cards, tapping a card adds it to the
 * list below (tapping a row there takes it off again), and Recover asks the server to restore the
 * listed files.
 */
public class PPRecoverVideosActivity extends Activity implements ResponseListener, ItemsListener {
    private static final String TAG = PPRecoverVideosActivity.class.getSimpleName();
    /**
     * Only one page of this many files, from offset 0, is asked for on each load.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Shared instance; answers reach this screen only while the handler is registered, between
     * onResume and onPause.
     */
    private final DeviceFileManager videoManager = DeviceFileManager.getInstance();
    private final ResponseHandler requestHandler = new ResponseHandler(this);

    private RecyclerView deletedListView = null;
    private ListView selectedListView = null;
    private TextView emptyTextView = null;
    private Button recoverButton = null;

    private RecoverVideoViewAdapter deletedAdapter = null;
    private RecoverVideoListAdapter selectedAdapter = null;
    /** The cards' selection, the list the view adapter reports; the list adapter shows it. */
    private ArrayList<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
    /** Files whose recovery has not been answered yet. */
    private int pendingRecoveries = 0;
    private Context context = null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.recover_videos);
        this.context = this;
        initViews();
    }

    private void initViews() {
        this.deletedListView = (RecyclerView) findViewById(R.id.rv_recover_videos);
        this.deletedListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.selectedListView = (ListView) findViewById(R.id.lv_recover_selected);
        this.emptyTextView = (TextView) findViewById(R.id.tv_recover_empty);

        this.recoverButton = (Button) findViewById(R.id.btn_recover);
        this.recoverButton.setOnClickListener(clickListener);
        findViewById(R.id.btn_recover_back).setOnClickListener(clickListener);

        // Run once before any list is loaded, so the button starts out disabled with a count of 0.
        updateRecoverButton();
    }

    @Override protected void onResume() {
        super.onResume();
        this.videoManager.addHandler(this.requestHandler, TAG);
        requestDeletedFiles();
    }

    @Override protected void onPause() {
        super.onPause();
        this.videoManager.removeHandler(TAG);
    }

    private void requestDeletedFiles() {
        // The progress dialog is closed by onSuccess or onFailure for the list request.
        CommonDialog.showProgressDialog(this.context, false);
        this.videoManager.requestDeletedFiles(TAG, PAGE_SIZE, 0);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_recover_back:
                    finish();
                    break;

                // One request per listed file; the list is loaded again once all are answered.
                case R.id.btn_recover:
                    // With nothing selected the click does nothing; the disabled button normally
                    // prevents it anyway.
                    if (selectedItems.size() > 0) {
                        CommonDialog.showProgressDialog(context, false);
                        // Set before the first request goes out, so that no answer can bring the
                        // count to zero early.
                        pendingRecoveries = selectedItems.size();
                        for (SelectedItem item : selectedItems) {
                            videoManager.recoverFile(TAG, item.file.sId);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private void showDeletedFiles(PPDeviceFileInfoModel fileInfo) {
        // A new list starts with nothing selected.
        this.selectedItems = new ArrayList<SelectedItem>();
        // Dropped so that onItemsChanged builds a fresh list adapter on the next selection.
        this.selectedAdapter = null;
        this.selectedListView.setAdapter(null);

        // A null list is treated like an empty one: no cards, and the empty message is shown.
        if (fileInfo.fileList == null || fileInfo.fileList.size() == 0) {
            this.deletedAdapter = null;
            this.deletedListView.setAdapter(null);
            this.emptyTextView.setVisibility(View.VISIBLE);
        } else {
            this.deletedAdapter = new RecoverVideoViewAdapter(this, fileInfo, this);
            this.deletedListView.setAdapter(this.deletedAdapter);
            this.emptyTextView.setVisibility(View.GONE);
        }
        updateRecoverButton();
    }

    private void updateRecoverButton() {
        // The count fills the string resource's placeholder; for example, three selected files put
        // 3 in the text and enable the button, while zero disables it.
        this.recoverButton.setText(getString(R.string.recover_videos_button, this.selectedItems.size()));
        this.recoverButton.setEnabled(this.selectedItems.size() > 0);
    }

    /**
     * A card was selected (unselectedItem null) or unselected. items is the view adapter's own
     * selection, so the list adapter keeps it and shows it.
     */
    @Override
    public void onItemsChanged(ArrayList<SelectedItem> items, SelectedItem unselectedItem) {
        this.selectedItems = items;
        // The list adapter is created on the first change after each load; later changes only
        // refresh it.
        if (this.selectedAdapter == null) {
            this.selectedAdapter = new RecoverVideoListAdapter(this, items, this);
            this.selectedListView.setAdapter(this.selectedAdapter);
        } else {
            this.selectedAdapter.notifyDataSetChanged();
        }
        // The cards are redrawn too, so each card shows whether it is selected.
        this.deletedAdapter.notifyDataSetChanged();
        updateRecoverButton();
    }

    /**
     * A row was taken off the list: its card (at which) shows it as unselected.
     */
    @Override
    public void onItemSelected(int which, SelectedItem selectedItem) {
        // Only the affected card is redrawn, not the whole row of cards.
        this.deletedAdapter.notifyItemChanged(which);
    }

    @Override
    public void onItemsLoaded(ArrayList<SelectedItem> items) {
        this.selectedAdapter.notifyDataSetChanged();
        updateRecoverButton();
    }

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        switch (reqid) {
            case 212:
                // The dialog is closed only if it is showing, so an answer that arrives with no
                // dialog up does no harm.
                if (CommonDialog.isProgressShowing()) CommonDialog.dismissProgressDialog();
                showDeletedFiles(this.videoManager.getDeletedFileInfo());
                Logger.debug(TAG, "REQ_GET_DELETED_FILES SUCCESS");
                break;

            case 217:
                Logger.debug(TAG, "REQ_RECOVER_FILE SUCCESS");
                // Success and failure both count down, so the reload happens after the last answer
                // either way.
                recoveryAnswered();
                break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // The failure's arguments are wrapped in a Message so that CommonDialog can build its
        // error text from them.
        Message msg = this.requestHandler.obtainMessage(reqid, arg1, arg2, result);

        switch (reqid) {
            case 212:
                if (CommonDialog.isProgressShowing()) CommonDialog.dismissProgressDialog();
                CommonDialog.showMessageDialog(this.context, msg);
                Logger.error(TAG, "REQ_GET_DELETED_FILES FAILURE");
                break;

            // A failed recovery shows no dialog; it only counts down.
            case 217:
                Logger.error(TAG, "REQ_RECOVER_FILE FAILURE");
                recoveryAnswered();
                break;
        }

        // Recycled after the switch, once the dialog has read it.
        msg.recycle();
    }

    /**
     * After the last answer the deleted files are listed again: recovered ones are gone from it.
     */
    private void recoveryAnswered() {
        // For example, recovering 3 files takes the count 3, 2, 1, 0, and only the last answer
        // triggers the reload, which also clears the selection.
        this.pendingRecoveries--;
        if (this.pendingRecoveries == 0) {
            requestDeletedFiles();
        }
    }
}
