/*
 * A settings screen for video notifications and storage. It has email and push toggles, each with
 * a reporting period, for subscription type 7. It also has an auto-delete toggle sent to the
 * server as the user's fileUploadPolicy, an auto-replay toggle kept only in local settings, a link
 * to the recover screen, and a delete-all button. At start-up, success callbacks form a chain:
 * user info (121) requests subscriptions (176), which requests software subscriptions (238), which
 * posts message 7 to redraw every toggle and label. Clicks go through one view listener that opens
 * dialogs. All dialog buttons share one dialog listener, which tells them apart by the
 * dialogAction field. Saves send updates whose success (122, 177) posts message 7 again.
 */
package com.ixrovik.presencepro.views.videos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.managers.DeviceStore;
import com.ixrovik.virtuoso.managers.NotificationService;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPNotificationSubscriptions;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The ResponseHandler below is built with this activity, and each manager reports results through
 * it to onSuccess and onFailure with a request id. That id is the only thing the callbacks switch
 * on, so requests from different managers are told apart by it alone.
 */
public class PPVideoSettingsActivity extends Activity implements ResponseListener {
    private static final String TAG = PPVideoSettingsActivity.class.getSimpleName();
    /**
     * The handler is created while the activity is constructed, so its messages are handled on
     * that thread's looper. It holds the activity only weakly.
     */
    private final VideoSettingsHandler messageHandler = new VideoSettingsHandler(this);
    /**
     * The four managers are process-wide singletons, and subscribe registers the same
     * requestHandler with each of them under TAG.
     */
    private final UserSessionManager userManager = UserSessionManager.getInstance();
    private final DeviceStore softwareManager = DeviceStore.getInstance();
    private final NotificationService notificationManager = NotificationService.getInstance();
    private final DeviceFileManager videoManager = DeviceFileManager.getInstance();
    /**
     * One handler is shared by all four managers, so every response from any of them arrives in
     * the same two callbacks.
     */
    private final ResponseHandler requestHandler = new ResponseHandler(this);
    private RelativeLayout emailNotificationLayout = null;
    private RelativeLayout mobileNotificationLayout = null;
    private RelativeLayout autoDeleteLayout = null;
    private RelativeLayout autoReplayLayout = null;
    private RelativeLayout recoverDeletedLayout = null;
    private ToggleButton emailToggle = null;
    private ToggleButton mobileToggle = null;
    private ToggleButton autoDeleteToggle = null;
    private ToggleButton autoReplayToggle = null;
    private Button backButton = null;
    private Button deleteUnstarredButton = null;
    private TextView emailIconView = null;
    private TextView mobileIconView = null;
    private TextView autoDeleteIconView = null;
    private TextView autoReplayIconView = null;
    private TextView recoverIconView = null;
    private TextView emailTextView = null;
    private TextView mobileTextView = null;
    private TextView autoDeleteTextView = null;
    private TextView autoReplayTextView = null;
    private TextView recoverTextView = null;
    private ImageView freeUserIcon = null;
    private ImageView proUserIcon = null;

    // 1 email period, 2 push period, 3 auto delete, 4 delete unstarred videos, 5 auto replay
    private int dialogAction = 0;

    /**
     * Each click that opens a dialog replaces this builder; only the dialog just built from it is
     * shown.
     */
    AlertDialog.Builder dialogBuilder;
    /**
     * Stays null until response 176 arrives; before that findSubscription returns null for any
     * type.
     */
    private ArrayList<PPNotificationSubscriptions> notificationSubscriptions = null;
    private ArrayList<PPServicePlanModel> servicePlans = null;
    /**
     * Filled on response 121; the handler's auto-delete branch skips its work while this is null.
     */
    private PPUserInfoModel userInfo = null;
    private Context context = null;
    private Resources resources = null;

    /**
     * Holds the label last tapped in a period dialog. While it is null, Save keeps the period
     * already stored in the subscription.
     */
    private String selectedPeriodText = null;
    /**
     * These labels are shown as the choices in both period dialogs and are also parsed back into
     * seconds, so display and parsing depend on the same strings.
     */
    private String[] periodOptions = null;

    /**
     * requestWindowFeature has to run before setContentView, and context has to be set before
     * initViews, which passes it to the progress dialog.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.video_settings);
        this.context = this;
        initViews();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){}
    }

    /**
     * Uses the same result code as the on-screen back button, so the caller sees the same outcome
     * either way.
     */
    @Override public void onBackPressed() {
        setResult(1);
        finish();
    }

    /**
     * Looks up and wires every view, shows the locally stored auto-replay state, then registers
     * for responses and starts the request chain with the user-info request. A progress dialog
     * stays up until the first callback dismisses it.
     */
    private void initViews() {
        this.resources = getResources();
        this.periodOptions = resources.getStringArray(R.array.notification_time);
        this.servicePlans = new ArrayList<>();

        // The extra is optional; only the exact value "settings" changes the back button's label,
        // and null or any other value keeps the layout's text.
        final String sPrevious = getIntent().getStringExtra("previous");
        // The top, bottom and top-bottom backgrounds make the rows look like grouped list
        // sections: email above mobile, auto-delete above auto-replay, and recover standing alone.
        this.emailNotificationLayout = (RelativeLayout) findViewById(R.id.rl_email_notification_video);
        this.emailNotificationLayout.setBackgroundResource(R.drawable.list_bg_top);
        this.mobileNotificationLayout = (RelativeLayout) findViewById(R.id.rl_mobile_notification_video);
        this.mobileNotificationLayout.setBackgroundResource(R.drawable.list_bg_bottom);

        this.autoDeleteLayout = (RelativeLayout) findViewById(R.id.rl_auto_delete_video);
        this.autoDeleteLayout.setBackgroundResource(R.drawable.list_bg_top);
        this.autoReplayLayout = (RelativeLayout) findViewById(R.id.rl_auto_replay_video);
        this.autoReplayLayout.setBackgroundResource(R.drawable.list_bg_bottom);
        this.recoverDeletedLayout = (RelativeLayout) findViewById(R.id.rl_recover_deleted_video);
        this.recoverDeletedLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);
        // The recover row gets the same shared listener as the other views. Every click is then
        // dispatched by view id.
        this.recoverDeletedLayout.setOnClickListener(clickListener);

        this.emailToggle = (ToggleButton) findViewById(R.id.tb_user_email_notification_on_off);
        this.mobileToggle = (ToggleButton) findViewById(R.id.tb_user_mobile_notification_on_off);
        this.autoDeleteToggle = (ToggleButton) findViewById(R.id.tb_user_auto_delete_on_off);
        this.autoReplayToggle = (ToggleButton) findViewById(R.id.tb_user_auto_replay_on_off);

        this.emailIconView = (TextView) findViewById(R.id.iv_user_email_notification);
        // Each icon TextView uses the app's icon typeface, so its single-character text is drawn
        // as a glyph from that font rather than as a letter.
        this.emailIconView.setTypeface(PPApp.iconTypeface);
        this.emailIconView.setText("\uea3c");

        this.mobileIconView = (TextView) findViewById(R.id.iv_user_mobile_notification);
        this.mobileIconView.setTypeface(PPApp.iconTypeface);
        this.mobileIconView.setText("\uea46");

        this.autoDeleteIconView = (TextView) findViewById(R.id.iv_user_auto_delete_video);
        this.autoDeleteIconView.setTypeface(PPApp.iconTypeface);
        this.autoDeleteIconView.setText("\uea1c");

        this.autoReplayIconView = (TextView) findViewById(R.id.iv_user_auto_replay_video);
        this.autoReplayIconView.setTypeface(PPApp.iconTypeface);
        this.autoReplayIconView.setText("\uea53");

        this.recoverIconView = (TextView) findViewById(R.id.iv_recover_deleted_video);
        this.recoverIconView.setTypeface(PPApp.iconTypeface);
        this.recoverIconView.setText("\uea51");

        this.emailTextView = (TextView) findViewById(R.id.tv_user_email_notification);
        this.mobileTextView = (TextView) findViewById(R.id.tv_user_mobile_notification);
        this.autoDeleteTextView = (TextView) findViewById(R.id.tv_user_auto_delete_video);
        this.autoReplayTextView = (TextView) findViewById(R.id.tv_user_auto_replay_video);

        this.backButton = (Button) findViewById(R.id.btn_back);
        // Checking for null before equals keeps a launch without the extra from throwing.
        if (sPrevious != null) {
            if (sPrevious.equals("settings"))
                this.backButton.setText(getString(R.string.button_back));
        }

        this.deleteUnstarredButton = (Button) findViewById(R.id.btn_delete_unstarred_video);

        // Rows, buttons and toggles all share one listener, which switches on the clicked view's
        // id.
        this.emailNotificationLayout.setOnClickListener(this.clickListener);
        this.mobileNotificationLayout.setOnClickListener(this.clickListener);
        this.autoDeleteLayout.setOnClickListener(this.clickListener);
        this.autoReplayLayout.setOnClickListener(this.clickListener);
        this.backButton.setOnClickListener(this.clickListener);
        this.deleteUnstarredButton.setOnClickListener(this.clickListener);

        this.emailToggle.setOnClickListener(this.clickListener);
        this.mobileToggle.setOnClickListener(this.clickListener);
        this.autoDeleteToggle.setOnClickListener(this.clickListener);
        this.autoReplayToggle.setOnClickListener(this.clickListener);

        // Auto-replay is read from local settings, so it shows correctly at once. The other
        // toggles wait for message 7 after the server chain finishes.
        if (PPApp.settings.isAutoReplayDisabled() == false) {
            this.autoReplayToggle.setChecked(true);
            this.autoReplayTextView.setText(R.string.video_setting_auto_replay_text_enable);
        } else {
            this.autoReplayToggle.setChecked(false);
            this.autoReplayTextView.setText(R.string.video_setting_auto_replay_text_disable);
        }

        this.freeUserIcon = (ImageView) findViewById(R.id.iv_free_user);
        this.proUserIcon = (ImageView) findViewById(R.id.iv_pro_user);

        // The handler is registered before the first request is made, so that request's response
        // can reach onSuccess. onResume runs right after onCreate and registers again under the
        // same TAG.
        subscribe();
        this.userManager.requestUserInfo(TAG, null, null);
        // Dismissed by whichever of onSuccess or onFailure runs first.
        CommonDialog.showProgressDialog(this.context, true);
    }

    /**
     * Registers the shared handler with all four managers under one key. unsubscribe can therefore
     * remove all of them by TAG alone.
     */
    private void subscribe() {
        this.userManager.registerHandler(this.requestHandler, TAG);
        this.softwareManager.registerHandler(this.requestHandler, TAG);
        this.notificationManager.registerHandler(this.requestHandler, TAG);
        this.videoManager.registerHandler(this.requestHandler, TAG);
    }


    /**
     * Removes the TAG registration from each manager. onPause calls it, and onResume pairs it with
     * subscribe.
     */
    private void unsubscribe() {
        this.userManager.unregisterHandler(TAG);
        this.softwareManager.unregisterHandler(TAG);
        this.notificationManager.unregisterHandler(TAG);
        this.videoManager.unregisterHandler(TAG);
    }

    @Override protected void onPause() {
        super.onPause();
        unsubscribe();
    }

    /**
     * Re-registers the handlers dropped in onPause, also when the screen was paused but not
     * stopped.
     */
    @Override protected void onResume() {
        super.onResume();
        subscribe();
    }

    /**
     * Dismisses the progress dialog, then reacts to each request id. 121 caches user info and asks
     * for subscriptions; 176 stores them and asks for software subscriptions; 238 posts the
     * redraw. The two updates (122, 177) only post a redraw of the values already edited in
     * memory. 216 and any id not listed only log or do nothing.
     */
    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        if(CommonDialog.isProgressShowing()) CommonDialog.dismissProgressDialog();

        switch(reqid) {
            case 121:
                // Cached here because message 7 reads userInfo to set the auto-delete toggle.
                this.userInfo = this.userManager.getUserInfo();
                this.notificationManager.requestSubscriptions(TAG);
                // The free and pro views depend only on the user manager's enabled state, so they
                // are refreshed as soon as user info is in.
                updateProViews();
                Logger.debug(TAG, "REQ_GET_USER_INFO SUCCESS");
                break;

            case 122:
                // The redraw uses the in-memory userInfo, which the click handler already changed
                // before it sent the update.
                this.messageHandler.sendEmptyMessage(7);
                Logger.debug(TAG, "REQ_PUT_UPDATE_USER_INFO SUCCESS");
                break;

            case 176:
                this.notificationSubscriptions = this.notificationManager.getSubscriptions();
                // A user with no type-7 subscription yet has its notifications off; saving one
                // creates it.
                if (findSubscription(7) == null) {
                    final PPNotificationSubscriptions newVideoSubscription = new PPNotificationSubscriptions();
                    newVideoSubscription.type = 7;
                    this.notificationSubscriptions.add(newVideoSubscription);
                }
                // The software request is made only after the list holds a type-7 entry, so the
                // message 7 posted on its success can find one.
                this.softwareManager.requestSoftwareSubscriptions(TAG);
                Logger.debug(TAG, "REQ_GET_NOTIFICATION_SUBSCRIPTIONS SUCCESS");
                break;

            case 177:
                this.messageHandler.sendEmptyMessage(7);
                Logger.debug(TAG, "REQ_PUT_NOTIFICATION_SUBSCRIPTIONS SUCCESS");
                break;

            case 238:
                this.messageHandler.sendEmptyMessage(7);
                // Message 9 only runs the handler's shared tail, which makes the four setting rows
                // visible. Message 7, posted just before, runs the same tail after redrawing.
                this.messageHandler.sendEmptyMessage(9);
                Logger.debug(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
                break;

            case 216:
                Logger.debug(TAG, "REQ_DELETE_FILE SUCCESS");
                break;
        }
    }

    /**
     * Dismisses the progress dialog and logs the failure. For every listed request id, arg2 equal
     * to 2 also sends the user to sign-in and closes this screen.
     */
    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        Message msg = this.requestHandler.obtainMessage(reqid, arg1, arg2, result);
        if(CommonDialog.isProgressShowing()) CommonDialog.dismissProgressDialog();

        switch (reqid) {
            case 121:
                if(arg2 == 2) goToSignIn();
                Logger.error(TAG, "REQ_GET_USER_INFO FAILURE");
                break;

            case 122:
                if(arg2 == 2) goToSignIn();
                Logger.error(TAG, "REQ_PUT_UPDATE_USER_INFO FAILURE");
                break;

            case 176:
                if(arg2 == 2) goToSignIn();
                Logger.error(TAG, "REQ_GET_NOTIFICATION_SUBSCRIPTIONS FAILURE");
                break;

            case 177:
                if(arg2 == 2) goToSignIn();
                Logger.error(TAG, "REQ_PUT_NOTIFICATION_SUBSCRIPTIONS FAILURE");
                break;

            case 238:
                if(arg2 == 2) goToSignIn();
                Logger.error(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
                break;

            case 216:

                if(arg2 == 2) goToSignIn();
                Logger.error(TAG, "REQ_DELETE_FILE FAILURE");
                break;
        }

        msg.recycle();
    }

    /**
     * An enabled user sees the email toggle and the pro icon. Anyone else gets the free icon and
     * no email toggle. The mobile toggle is visible in both cases.
     */
    private void updateProViews() {
        if(this.userManager.isEnabled()) {
            this.emailToggle.setVisibility(View.VISIBLE);
            this.freeUserIcon.setVisibility(View.GONE);
            this.proUserIcon.setVisibility(View.VISIBLE);
        } else {
            this.emailToggle.setVisibility(View.GONE);
            this.freeUserIcon.setVisibility(View.VISIBLE);
            this.proUserIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Calling finish after starting sign-in keeps this screen from waiting under it on the back
     * stack.
     */
    private void goToSignIn(){
        final Intent i = new Intent(this.context, PPRegisterOrSigninActivity.class);
        startActivity(i);
        finish();
    }


    /**
     * The periods come from the arguments, but the on and off flags are read live from the two
     * toggles, so each toggle must already show the wanted state. For example, email on, push off,
     * 3600 and 0 give Type and type 7, emailPeriod 3600, email true, push false and pushPeriod 0.
     */
    private JSONObject buildNotificationJson(int emailPeriod, int pushPeriod) {
        final JSONObject notificationJsonObj = new JSONObject();
        try {
            notificationJsonObj.put("Type", 7);
            notificationJsonObj.put("type", 7);
            notificationJsonObj.put("emailPeriod", emailPeriod);
            notificationJsonObj.put("email", this.emailToggle.isChecked());
            notificationJsonObj.put("push", this.mobileToggle.isChecked());
            notificationJsonObj.put("pushPeriod", pushPeriod);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notificationJsonObj;
    }

    /**
     * Sends a body holding only the fileUploadPolicy key. The message 7 handler reads "1" as
     * auto-delete on. Success comes back as request 122, which posts a redraw.
     */
    private void updateFileUploadPolicy(String policyId) {
        final JSONObject jsonObj = new JSONObject();
        jsonObj.put("fileUploadPolicy", policyId);

        this.userManager.requestUserUpdate(TAG, null, null, jsonObj);
    }

    /**
     * Turns a period label from the notification_time array into seconds by checking it against
     * the localized unit strings. Tests run top to bottom, and the first match wins. A label that
     * matches none of them gives 0, the same as the seconds label.
     */
    private static int parsePeriodToSeconds(String m_sNotificationText) {
        int iPeriod = 0;

        // Any label containing the seconds string counts as 0 seconds.
        if (m_sNotificationText.contains(PPApp.appContext.getString(R.string.time_second))) {
            iPeriod = 0;
        } else if (m_sNotificationText.equals(PPApp.appContext.getString(R.string.time_minute))) {
            iPeriod = 60;
        } else if (m_sNotificationText.contains(PPApp.appContext.getString(R.string.time_minutes))) {
            // The number is the first space-separated token. A label whose first token is 15 and
            // which contains the plural-minutes string gives 15 * 60 = 900. A first token that is
            // not an integer makes Integer.valueOf throw NumberFormatException.
            String m_split[] = m_sNotificationText.split(" ");
            iPeriod = Integer.valueOf(m_split[0]) * 60;
        } else if (m_sNotificationText.equals(PPApp.appContext.getString(R.string.time_hour))) {
            iPeriod = 3600;
        } else if (m_sNotificationText.contains(PPApp.appContext.getString(R.string.time_hours))) {
            String m_split[] = m_sNotificationText.split(" ");
            iPeriod = Integer.valueOf(m_split[0]) * 60 * 60;
        }

        return iPeriod;
    }

    /**
     * Turns stored seconds into display text for the label lines. Minutes use the time_min string
     * here, not the time_minutes string that parsePeriodToSeconds looks for.
     */
    private static String formatPeriod(int second) {
        String period;

        if (second == 0) {
            period = PPApp.appContext.getString(R.string.time_second);
        } else if (second == 60) {
            period = PPApp.appContext.getString(R.string.time_minute);
        } else if (second > 60 && second < 3600) {
            // Integer division keeps whole minutes only, so 1800 shows 30 followed by the short
            // minute unit and 1830 shows the same.
            period = (second / 60) + " " + PPApp.appContext.getString(R.string.time_min);
        } else if (second == 3600) {
            period = PPApp.appContext.getString(R.string.time_hour);
        } else {
            // Covers every remaining value, including those over an hour, those from 1 to 59 and
            // negatives. Integer division gives whole hours, so 7200 and 5400 show 2 and 1, and 30
            // shows 0.
            period = (second / 3600) + " " + PPApp.appContext.getString(R.string.time_hours);
        }

        return period;
    }

    /**
     * Returns the first entry of the given type. Returns null when the list is not loaded yet or
     * holds no entry of that type.
     */
    private PPNotificationSubscriptions findSubscription(int type){
        if (this.notificationSubscriptions != null) {
            for (PPNotificationSubscriptions subscriptions : this.notificationSubscriptions) {
                if (subscriptions.type == type) return subscriptions;
            }
        }
        return null;
    }

    /**
     * Finds the first label whose parsed seconds equal the stored period. Since labels that match
     * no unit parse to 0, a stored 0 can match such a label.
     */
    private int findPeriodIndex(int second) {
        for (int i = 0; i < this.periodOptions.length; i++) {
            // A result of -1 means no label matched, and setSingleChoiceItems then opens with
            // nothing preselected.
            if (parsePeriodToSeconds(this.periodOptions[i]) == second) return i;
        }
        return -1;
    }

    /**
     * Shows a dialog that can't be cancelled, so the user has to press OK. The OK handler does
     * nothing more than the button's own dismissal.
     */
    private void showMessageDialog(String msg) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.alert_common_okay), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int id) { }
            });

        AlertDialog alert = alt_bld.create();
        alert.show();

    }

    /**
     * Being static and holding only a weak reference, queued messages don't keep a finished
     * activity alive. Message 7 redraws toggles and labels from the type-7 subscription and
     * userInfo. Message 9 only reveals the rows. Any other what returns without touching views.
     */
    private static class VideoSettingsHandler extends Handler {
        private final WeakReference<PPVideoSettingsActivity> activityRef;

        public VideoSettingsHandler(PPVideoSettingsActivity activity) {activityRef = new WeakReference<>(activity);}

        @Override public void handleMessage(Message msg) {
            final PPVideoSettingsActivity wkRef = this.activityRef.get();
            switch (msg.what) {
                case 7: {
                        // This relies on the loaded subscriptions containing a type-7 entry;
                        // response 176 adds one when the server has none.
                        final PPNotificationSubscriptions m_NotificationSubscriptions = wkRef.findSubscription(7);

                        // The toggles are set from the model first because the label branches
                        // below read the toggles' checked state, not the model.
                        wkRef.emailToggle.setChecked(m_NotificationSubscriptions.isEmail);
                        wkRef.mobileToggle.setChecked(m_NotificationSubscriptions.isPush);
                        if (!wkRef.emailToggle.isChecked()) {
                            wkRef.emailTextView.setText(R.string.video_setting_disable_text);
                        } else {
                            // A period of 0 shows the plain notification text instead of a
                            // formatted interval. The push label below uses that same text too.
                            if (m_NotificationSubscriptions.emailPeriod == 0)
                                wkRef.emailTextView.setText(R.string.video_setting_email_notification_text);
                            else {
                                // The formatted period goes into the video_setting_text template.
                                // An emailPeriod of 7200 inserts 2 followed by the hours string.
                                final String m_sEmailNotificationText = String.format(wkRef.resources.getString(R.string.video_setting_text), formatPeriod(m_NotificationSubscriptions.emailPeriod));
                                wkRef.emailTextView.setText(m_sEmailNotificationText);
                            }
                        }

                        if (!wkRef.mobileToggle.isChecked()) {
                            wkRef.mobileTextView.setText(R.string.video_setting_disable_text);
                        } else {
                            if (m_NotificationSubscriptions.pushPeriod == 0)
                                wkRef.mobileTextView.setText(R.string.video_setting_email_notification_text);
                            else {
                                final String m_sMobileNotificationText = String.format(wkRef.resources.getString(R.string.video_setting_text), formatPeriod(m_NotificationSubscriptions.pushPeriod));
                                wkRef.mobileTextView.setText(m_sMobileNotificationText);
                            }
                        }

                        // Auto-delete is redrawn only when the policy is known. "1" means on, and
                        // any other value means off.
                        if (wkRef.userInfo != null && wkRef.userInfo.sFileUploadPolicy != null) {
                            if (wkRef.userInfo.sFileUploadPolicy.equals("1")) {
                                wkRef.autoDeleteToggle.setChecked(true);
                                wkRef.autoDeleteTextView.setText(R.string.video_setting_auto_delete_text_enable);
                            } else {
                                wkRef.autoDeleteToggle.setChecked(false);
                                wkRef.autoDeleteTextView.setText(R.string.video_setting_auto_delete_text_diable);
                            }
                        }
                    }
                    break;

                case 9:
                    break;

                default:
                    return;
            }

            // Only reached by what 7 or 9, since default returns first.
            wkRef.emailNotificationLayout.setVisibility(View.VISIBLE);
            wkRef.mobileNotificationLayout.setVisibility(View.VISIBLE);
            wkRef.autoDeleteLayout.setVisibility(View.VISIBLE);
            wkRef.autoReplayLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches every click by view id. Unless one is already showing, a progress dialog goes up
     * first. It comes down when the server answers, when a dialog's Cancel is pressed, or inside
     * branches that send nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        // Lives across clicks, but it is looked up again at the start of each one.
        PPNotificationSubscriptions subscriptions = null;

        @Override public void onClick(View v) {
            final int id = v.getId();
            // Looked up on every click so that edits go into the same list entry that message 7
            // later redraws from.
            this.subscriptions = findSubscription(7);

            if(!CommonDialog.isProgressShowing()) CommonDialog.showProgressDialog(context, true);
            switch (id) {
                case R.id.btn_back:
                    setResult(1);
                    finish();
                    Logger.debug(TAG, "btn_back");
                    break;

                case R.id.rl_email_notification_video:
                    // Records which dialog is open. Its Save button then tells the shared dialog
                    // listener what to do.
                    dialogAction = 1;
                    dialogBuilder = new AlertDialog.Builder(context);
                    // Preselects the label that matches the stored period, or none when the result
                    // is -1.
                    final int emailIndex = findPeriodIndex(this.subscriptions.emailPeriod);
                    // Item taps and both buttons reach the same dialog listener. Item taps arrive
                    // with a non-negative which, and the buttons with the negative BUTTON
                    // constants.
                    dialogBuilder.setSingleChoiceItems(periodOptions, emailIndex, dialogListener);
                    dialogBuilder.setIcon(R.drawable.icon_pro_email);
                    dialogBuilder.setTitle(R.string.video_setting_email_notification_title);
                    dialogBuilder.setPositiveButton(R.string.button_save, dialogListener);
                    dialogBuilder.setNegativeButton(android.R.string.cancel, dialogListener);

                    final AlertDialog email = dialogBuilder.create();
                    email.show();

                    Logger.debug(TAG, "rl_email_notification_video");
                    break;

                case R.id.tb_user_email_notification_on_off:
                    // The model is updated from the toggle first so that the redraw after response
                    // 177 keeps the new state. The JSON reads the toggles directly and sends both
                    // stored periods unchanged.
                    this.subscriptions.isEmail = emailToggle.isChecked();
                    notificationManager.updateSubscription(TAG, buildNotificationJson(this.subscriptions.emailPeriod, this.subscriptions.pushPeriod));
                    break;

                case R.id.rl_mobile_notification_video:
                    dialogAction = 2;
                    dialogBuilder = new AlertDialog.Builder(context);
                    final int mobileIndex = findPeriodIndex(this.subscriptions.pushPeriod);
                    dialogBuilder.setSingleChoiceItems(periodOptions, mobileIndex, dialogListener);
                    dialogBuilder.setIcon(R.drawable.icon_alert_iphone);
                    dialogBuilder.setTitle(R.string.video_setting_mobile_notification_title);
                    dialogBuilder.setPositiveButton(R.string.button_save, dialogListener);
                    dialogBuilder.setNegativeButton(android.R.string.cancel, dialogListener);

                    final AlertDialog mobile = dialogBuilder.create();
                    mobile.show();

                    Logger.debug(TAG, "rl_mobile_notification_video");
                    break;

                case R.id.tb_user_mobile_notification_on_off:
                    this.subscriptions.isPush = mobileToggle.isChecked();
                    notificationManager.updateSubscription(TAG, buildNotificationJson(this.subscriptions.emailPeriod, this.subscriptions.pushPeriod));
                    break;

                case R.id.rl_auto_delete_video:
                    dialogAction = 3;
                    dialogBuilder = new AlertDialog.Builder(context);
                    final LayoutInflater liDeleteVideo = LayoutInflater.from(context);
                    // Inflated with no parent because AlertDialog.Builder.setView attaches it.
                    final View vwDeleteVideo = liDeleteVideo.inflate(R.layout.video_setting_auto_delete_dialog, null);

                    // The dialog's own toggle starts from the current upload policy.
                    final ToggleButton tbDeleteVideo = (ToggleButton) vwDeleteVideo.findViewById(R.id.tb_user_dialog_auto_delete_on_off);
                    if (userInfo.sFileUploadPolicy.equals("1"))
                        tbDeleteVideo.setChecked(true);
                    else
                        tbDeleteVideo.setChecked(false);

                    // The dialog toggle uses the same listener. Its clicks land in the
                    // tb_user_dialog_auto_delete_on_off case below.
                    tbDeleteVideo.setOnClickListener(clickListener);

                    dialogBuilder.setView(vwDeleteVideo);
                    dialogBuilder.setIcon(R.drawable.icon_auto_delete);
                    dialogBuilder.setTitle(R.string.video_setting_auto_delete_dialog_title);
                    dialogBuilder.setPositiveButton(R.string.button_save, dialogListener);
                    dialogBuilder.setNegativeButton(android.R.string.cancel, dialogListener);

                    final AlertDialog autoDelete = dialogBuilder.create();
                    autoDelete.show();

                    Logger.debug(TAG, "rl_auto_delete_video");
                    break;

                // Only edits userInfo in memory. Nothing is sent until Save runs action 3.
                case R.id.tb_user_dialog_auto_delete_on_off:
                    final ToggleButton tb_dialog_Delete = (ToggleButton) v;

                    if (tb_dialog_Delete.isChecked())
                        userInfo.sFileUploadPolicy = "1";
                    else
                        userInfo.sFileUploadPolicy = "0";
                    break;

                // The main auto-delete toggle writes the policy and sends it at once, with no
                // dialog.
                case R.id.tb_user_auto_delete_on_off:
                    if (autoDeleteToggle.isChecked()) {
                        userInfo.sFileUploadPolicy = "1";
                        updateFileUploadPolicy(userInfo.sFileUploadPolicy);
                    } else {
                        userInfo.sFileUploadPolicy = "0";
                        updateFileUploadPolicy(userInfo.sFileUploadPolicy);
                    }
                    break;

                case R.id.rl_auto_replay_video:
                    dialogAction = 5;
                    dialogBuilder = new AlertDialog.Builder(context);

                    final LayoutInflater liReplay = LayoutInflater.from(context);
                    final View vwReplay = liReplay.inflate(R.layout.video_setting_auto_replay_dialog, null);

                    final ToggleButton tbReplay = (ToggleButton) vwReplay.findViewById(R.id.tb_user_dialog_auto_replay_on_off);

                    // The dialog toggle starts from the locally stored auto-replay setting.
                    if (PPApp.settings.isAutoReplayDisabled() == false)
                        tbReplay.setChecked(true);
                    else
                        tbReplay.setChecked(false);

                    // Its clicks are handled in the tb_user_dialog_auto_replay_on_off case, which
                    // saves the local setting immediately.
                    tbReplay.setOnClickListener(clickListener);

                    dialogBuilder.setView(vwReplay);
                    dialogBuilder.setIcon(R.drawable.icon_replay);
                    dialogBuilder.setTitle(R.string.video_setting_auto_replay_title);
                    dialogBuilder.setPositiveButton(R.string.button_save, dialogListener);
                    dialogBuilder.setNegativeButton(android.R.string.cancel, dialogListener);

                    final AlertDialog autoReplay = dialogBuilder.create();
                    autoReplay.show();

                    Logger.debug(TAG, "rl_auto_replay_video");
                    break;

                // Writes the local setting and the label at once. Save in action 5 then only
                // brings the main toggle into line.
                case R.id.tb_user_dialog_auto_replay_on_off:
                    final ToggleButton tbDialogReplay = (ToggleButton) v;

                    if (tbDialogReplay.isChecked()) {
                        PPApp.settings.setAutoReplayDisabled(false);
                        autoReplayTextView.setText(R.string.video_setting_auto_replay_text_enable);
                    } else {
                        PPApp.settings.setAutoReplayDisabled(true);
                        autoReplayTextView.setText(R.string.video_setting_auto_replay_text_disable);
                    }
                    break;

                // Auto-replay is stored only locally and nothing is sent, so the progress dialog
                // shown at the top of onClick is dismissed here.
                case R.id.tb_user_auto_replay_on_off:
                    if (CommonDialog.isProgressShowing())  CommonDialog.dismissProgressDialog();

                    if (autoReplayToggle.isChecked()) {
                        PPApp.settings.setAutoReplayDisabled(false);
                        autoReplayTextView.setText(R.string.video_setting_auto_replay_text_enable);
                    } else {
                        PPApp.settings.setAutoReplayDisabled(true);
                        autoReplayTextView.setText(R.string.video_setting_auto_replay_text_disable);
                    }
                    break;

                // Opening another screen sends no request, so the progress dialog is dismissed
                // before leaving.
                case R.id.rl_recover_deleted_video:
                    if (CommonDialog.isProgressShowing())  CommonDialog.dismissProgressDialog();

                    final Intent intent = new Intent(context, PPRecoverVideosActivity.class);
                    startActivity(intent);
                    break;

                // Asks for confirmation first. Only the positive button, handled as action 4,
                // calls deleteFiles.
                case R.id.btn_delete_unstarred_video:
                    dialogAction = 4;
                    dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setTitle(R.string.lint_alert_device_status_warning);
                    dialogBuilder.setMessage(R.string.video_setting_auto_delete_confirmation_box_text);
                    dialogBuilder.setPositiveButton(R.string.video_setting_delete_all, dialogListener);
                    dialogBuilder.setNegativeButton(android.R.string.cancel, dialogListener);

                    final AlertDialog autoDeleteUnstarredVideo = dialogBuilder.create();
                    autoDeleteUnstarredVideo.show();

                    Logger.debug(TAG, "btn_delete_unstarred_video");
                    break;
            }
        }
    };

    /**
     * Handles Save, Cancel and list-item taps for every dialog this screen opens. Save acts on
     * dialogAction, Cancel clears the pending pick, and item taps record the tapped label.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

        @Override public void onClick(DialogInterface dialog, int which) {
            PPNotificationSubscriptions m_NotificationSubscriptions;
            ListView m_SingleChoiceList;

            // Save in the period dialogs sends an update whose response dismisses the progress
            // dialog. Actions 3 and 4 also send requests, while action 5 dismisses it directly.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Used only by the two period actions; the other actions ignore it.
                m_NotificationSubscriptions = findSubscription(7);

                switch (dialogAction) {
                    case 1:
                        // With no new pick, the stored period is kept, but the update is still
                        // sent with both periods.
                        if (selectedPeriodText != null)
                            m_NotificationSubscriptions.emailPeriod = parsePeriodToSeconds(selectedPeriodText);

                        notificationManager.updateSubscription(TAG, buildNotificationJson(m_NotificationSubscriptions.emailPeriod, m_NotificationSubscriptions.pushPeriod));
                        break;

                    case 2:
                        if (selectedPeriodText != null)
                            m_NotificationSubscriptions.pushPeriod = parsePeriodToSeconds(selectedPeriodText);

                        notificationManager.updateSubscription(TAG, buildNotificationJson(m_NotificationSubscriptions.emailPeriod, m_NotificationSubscriptions.pushPeriod));
                        break;

                    case 3:
                        // Sends the policy that the dialog's toggle already wrote into userInfo.
                        updateFileUploadPolicy(userInfo.sFileUploadPolicy);
                        break;

                    case 4:
                        // The response comes back as request 216, and onSuccess dismisses the
                        // progress dialog when it does.
                        videoManager.deleteFiles(TAG, "");
                        // The notice is shown straight away, without waiting for that response.
                        showMessageDialog(getString(R.string.video_setting_delete_time_notice_text));
                        break;

                    case 5:
                        // Action 5 sends nothing, so it dismisses the progress dialog itself. It
                        // then sets the main toggle to the local value the dialog toggle may have
                        // changed.
                        if (CommonDialog.isProgressShowing())  CommonDialog.dismissProgressDialog();

                        if (PPApp.settings.isAutoReplayDisabled() == false)
                            autoReplayToggle.setChecked(true);
                        else
                            autoReplayToggle.setChecked(false);
                        break;
                }
                // The pick belongs to the dialog just saved, so the next period dialog starts
                // without one.
                selectedPeriodText = null;
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // Cancel drops any pending pick so that the next period dialog starts without one.
                selectedPeriodText = null;

                if (CommonDialog.isProgressShowing())  CommonDialog.dismissProgressDialog();

            } else {
                // a list item was picked in the single-choice period dialog
                m_SingleChoiceList = ((AlertDialog) dialog).getListView();
                // Remembers the tapped label. Both period dialogs share this field until Save or
                // Cancel clears it.
                selectedPeriodText = (String) m_SingleChoiceList.getAdapter().getItem(m_SingleChoiceList.getCheckedItemPosition());
            }
        }
    };
}
