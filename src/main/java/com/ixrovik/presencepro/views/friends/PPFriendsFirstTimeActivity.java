/*
 * Asks the user for a first and last name, sends them to the server, then reloads the user info
 * before closing with a result. onResume registers for replies and fills the fields from the
 * stored user info. Next strips spaces and newlines, rejects empty names and sends an update. When
 * the update succeeds (id 122), the names and the friends-first-time flag are saved locally and a
 * user info request follows. Its reply (id 121), success or failure, ends the flow through
 * finishFlow, which returns RESULT_CANCELED on first run and RESULT_OK otherwise.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

public class PPFriendsFirstTimeActivity extends Activity implements ResponseListener {

    private static final String TAG = PPFriendsFirstTimeActivity.class.getSimpleName();

    private final ResponseHandler messageHandler = new ResponseHandler(this);
    /**
     * Shared session manager used to read the user info, send the update and the info requests,
     * and deliver their replies to messageHandler.
     */
    private UserSessionManager userManager = UserSessionManager.getInstance();

    private Context context;

    private TextView firstNameView = null;
    private TextView lastNameView = null;

    private Button nextButton = null;
    private Button backButton = null;

    /**
     * Hold the cleaned names that were sent; onSuccess for id 122 saves these same values locally,
     * so they have to stay unchanged between submit and reply.
     */
    String firstName = "";
    String lastName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friends_first_time);

        this.context = this;
        this.initViews();
    }

    public void initViews() {

        this.firstNameView = (TextView) findViewById(R.id.et_first_name);
        this.lastNameView = (TextView) findViewById(R.id.et_last_name);

        this.nextButton = (Button) this.findViewById(R.id.btn_next);
        this.backButton = (Button) this.findViewById(R.id.btn_back);

        this.nextButton.setOnClickListener(this.clickListener);
        this.backButton.setOnClickListener(this.clickListener);
    }

    public void populateNames() {
        // These locals shadow the fields above, so prefilling never changes the values that will
        // later be saved.
        String firstName = userManager.getUserInfo().sUserFirstName;
        String lastName = userManager.getUserInfo().sUserLastName;

        // A null name leaves whatever text the view already holds.
        if (firstName != null) {
            this.firstNameView.setText(firstName);
            this.firstNameView.requestLayout();
        }

        if (lastName != null) {
            this.lastNameView.setText(lastName);
            this.lastNameView.requestLayout();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResultCancelled();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.userManager.registerHandler(messageHandler, TAG);
        // Runs on every resume, so text typed before a pause is replaced by the stored name
        // whenever one exists.
        this.populateNames();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.userManager.unregisterHandler(TAG);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_next:
                    submitNames();
                    break;
                case R.id.btn_back:
                    finishFlow();
                    break;
                default:
                    break;
            }
        }
    };

    private void submitNames() {
        // Every space and newline is removed, not just trimmed: " Anna Maria\n" becomes
        // "AnnaMaria". Tabs and other whitespace are kept.
        firstName = firstNameView.getText().toString().replace(" ", "").replace("\n", "");
        lastName = lastNameView.getText().toString().replace(" ", "").replace("\n", "");

        // Both names must be non-empty after stripping; an entry of only spaces becomes "" and
        // shows the bad-entry dialog instead.
        if (!firstName.isEmpty() && !lastName.isEmpty()) {

            JSONObject userInfoJSON = new JSONObject();
            // A JSONException is only printed, and the request is still sent with whatever was
            // put.
            try {
                userInfoJSON.put("firstName", firstName);
                userInfoJSON.put("lastName", lastName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommonDialog.showProgressDialog(PPFriendsFirstTimeActivity.this, false);
            // The reply arrives as id 122 in onSuccess or onFailure, where the progress dialog is
            // dismissed.
            this.userManager.requestUserUpdate(TAG, null, null, userInfoJSON);

        } else {
            CommonDialog.showGcmDialogNoIcon(this, context.getString(R.string.friends_first_time_bad_entry));
        }
    }

    private void finishFlow() {
        // Unregisters right away so no later reply reaches the finishing activity; onPause will
        // unregister the same TAG again.
        this.userManager.unregisterHandler(TAG); //Stop receiving request callbacks

        // The result depends only on the app's first-run flag, not on whether the names were
        // saved.
        if(PPApp.settings.isFirstRun()) {
            setResultCancelled();
        } else {
            setResultOk();
        }

        this.finish();
    }

    private void setResultCancelled() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
    }

    private void setResultOk() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
    }

    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        switch (reqid) {
            case 121:
                if (CommonDialog.isProgressShowing())
                    CommonDialog.dismissProgressDialog();

                Logger.debug(TAG, "REQ_USER_INFO SUCCESS");
                // Both success and failure of this id end the flow, so a failed info reload still
                // closes the screen after its error dialog.
                this.finishFlow();
                break;
            case 122:
                if (CommonDialog.isProgressShowing()) CommonDialog.dismissProgressDialog();

                Logger.debug(TAG, "REQ_UPDATE_USER_INFO SUCCESS");
                // Local copies are written only after the server has accepted the update.
                PPApp.settings.setUserFirstName(firstName);
                PPApp.settings.setUserLastName(lastName);
                Logger.debug(TAG, "updated First Name = " + firstName);
                Logger.debug(TAG, "updated Last Name  = " + lastName);
                PPApp.settings.setFriendsFirstTime(false);

                CommonDialog.showProgressDialog(PPFriendsFirstTimeActivity.this, false);
                // This second request chains the flow; its reply comes back as id 121.
                this.userManager.requestUserInfo(TAG, null, null);
                break;
            default:
                Logger.error(TAG, "Unknown message in FIRST TIME FRIENDS server communications handler.");
                break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        switch (reqid) {
            case 121:
                if (CommonDialog.isProgressShowing())
                    CommonDialog.dismissProgressDialog();
                CommonDialog.showGcmDialog(this, "REQ_USER_INFO ERROR");
                Logger.error(TAG, "REQ_USER_INFO ERROR");
                this.finishFlow();
                break;
            case 122:
                if (CommonDialog.isProgressShowing())
                    CommonDialog.dismissProgressDialog();
                CommonDialog.showGcmDialog(this, "REQ_UPDATE_USER_INFO ERROR");
                Logger.error(TAG, "REQ_UPDATE_USER_INFO ERROR");
                // A failed update keeps the screen open with the names still entered, so the user
                // can press Next again.
                break;
            default:
                Logger.error(TAG, "Unknown message in FIRST TIME FRIENDS server communications handler.");
                break;
        }
    }
}
