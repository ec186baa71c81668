/*
 * Runs the app's settings screen. When the fragment starts, it wires the rows of the inflated
 * layout to one shared click handler, registers a response handler with three singleton managers,
 * and requests the software subscriptions behind a progress dialog. Most rows just open another
 * screen. Sign-out, help reset and geofencing go through dialogs first. Sign-out is a chain of
 * requests: the chosen scope is kept in a field, the notification registration is deleted, and the
 * request callbacks then either clear the local session or ask the server to log out before
 * clearing it. Geofencing state lives in a per-user preference, which the lifecycle methods and
 * dialogs copy into the toggle and which updateGeofencing turns into starting or stopping the
 * geofencing service.
 */
package com.ixrovik.presencepro.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingService;
import com.ixrovik.presencepro.views.iap.PPGetProVideoActivity;
import com.ixrovik.presencepro.views.iap.PPProSecurityIAPActivity;
import com.ixrovik.presencepro.views.notifications.PPNotificationConfirmListActivity;
import com.ixrovik.presencepro.views.security.PPProSecuritySettingsActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAboutActivity;
import com.ixrovik.presencepro.views.settings.PPSettingAccountInfoActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.presencepro.views.settings.PPSettingPrivacyPolicyActivity;
import com.ixrovik.presencepro.views.settings.PPSettingRateThisAppActivity;
import com.ixrovik.presencepro.views.settings.PPSettingSnsWebviewActivity;
import com.ixrovik.presencepro.views.settings.PPSettingTermsOfUseActivity;
import com.ixrovik.presencepro.views.videos.PPVideoSettingsActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceStore;
import com.ixrovik.virtuoso.managers.NotificationService;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;

/**
 * The fragment is the listener of its own ResponseHandler. Request outcomes reach onSuccess and
 * onFailure with a request id, and the fragment switches on that id to pick the follow-up step.
 */
public class SettingsFragment extends Fragment implements ResponseListener {

        /**
         * Set to the host activity in onStart and null before that. Every dialog, intent and
         * service call in this class builds on it, so none of them may run before onStart.
         */
        private Context appContext = null;

        // Constant
        private static final String TAG = "PPSettingFragment";

        // Containers
        private final DeviceStore serviceManager = DeviceStore.getInstance();
        /**
         * All three managers are singletons. The fragment registers with each of them under TAG in
         * onStart and unregisters in onPause. serviceManager answers subscription questions,
         * accountManager deletes the notification registration, and notificationManager sends the
         * logout request and reports the security service.
         */
        private final NotificationService accountManager = NotificationService.getInstance();
        private final UserSessionManager notificationManager = UserSessionManager.getInstance();
        /**
         * One handler instance is registered with all three managers. onFailure also obtains a
         * Message from it and recycles that message before returning.
         */
        private final ResponseHandler resultHandler = new ResponseHandler(this);

        /**
         * Static, so it is shared by every instance of this fragment. Each onStart replaces it
         * with a new empty list.
         */
        private static ArrayList<PPServicePlanModel> servicePlans = null;

        /**
         * Row views are looked up in initViews. The click handler tells rows apart by comparing
         * the clicked view to these references, so each field must hold the exact view that was
         * given the listener.
         */
        private RelativeLayout logoLayout = null;
        private RelativeLayout proStatusLayout = null;
        private RelativeLayout loadingTextLayout = null;
        private RelativeLayout signOutLayout = null;
        private RelativeLayout accountLayout = null;
        private RelativeLayout videoLayout = null;
        private RelativeLayout notificationsLayout = null;
        private RelativeLayout geofencingLayout = null;
        private RelativeLayout helpOverlayLayout = null;
        private RelativeLayout faqLayout = null;
        private RelativeLayout featureLayout = null;
        private RelativeLayout problemLayout = null;
        private RelativeLayout aboutLayout = null;
        private RelativeLayout rateLayout = null;
        private RelativeLayout termsLayout = null;
        private RelativeLayout policyLayout = null;
        private RelativeLayout facebookLayout = null;
        private RelativeLayout youtubeLayout = null;
        private RelativeLayout twitterLayout = null;

        private TextView featureText = null;
        private TextView problemText = null;
        private TextView proTypeText = null;
        private TextView proStatusText = null;

        private ImageView freeUserImage = null;
        private ImageView proUserImage = null;

        private TextView featureIcon = null;
        private TextView problemIcon = null;
        /**
         * Mirrors the per-user geofencing preference. initViews, onResume, onPause and the dialogs
         * set its checked state, and updateGeofencing acts on that state.
         */
        private ToggleButton geofencingToggle;

        private Button resetButton = null;

        /**
         * The radio list sets this value, and it is read later when the response to deleting the
         * notification registration arrives. The OK button sends a request only for 0 or 1.
         */
        private int signOutChoice = 0; // 0:This device, 1:All device

        private LinearLayout settingsLayout;

        /**
         * Taken from getView() in onStart, after onCreateView has inflated the layout. initViews
         * finds every child view through it.
         */
        private View rootView = null;

        /*****************************************************************
         *
         *                   ANDROID EVENTHANDLER
         *
         ****************************************************************/
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.settings_fragment, container, false);
        }

        /*****************************************************************
         *
         *                   ANDROID EVENTHANDLER
         *
         ****************************************************************/
        // Android specific Override methods
        @Override
        public void onStart() {
            super.onStart();
            // getView() only returns the inflated layout once onCreateView has run, which happens
            // before onStart.
            rootView = getView();
            // Cast to Activity in logout(), so it must be the host
            // activity.
            appContext = getActivity();
            servicePlans = new ArrayList<PPServicePlanModel>();

            // The progress dialog covers the subscription request below. Whichever response comes
            // back, onSuccess or onFailure dismisses it first.
            CommonDialog.showProgressDialog(appContext, false);

            // Listeners are added on every start under the same TAG that onPause passes to
            // removeListener.
            serviceManager.addListener(resultHandler, TAG);
            accountManager.addListener(resultHandler, TAG);
            notificationManager.addListener(resultHandler, TAG);

            // Must run before onResume, which reads proStatusLayout and geofencingToggle. The
            // lifecycle calls onStart before onResume, so both fields are set by then.
            initViews();

            // The answer comes back as request 238. Both callbacks only dismiss the progress
            // dialog and log for that id.
            serviceManager.requestSoftwareSubscriptions(TAG);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }

        @Override
        public void onPause() {
            super.onPause();

            // Temporarily stop listening
            serviceManager.removeListener(TAG);
            accountManager.removeListener(TAG);
            notificationManager.removeListener(TAG);

            // With the preference on, the toggle is checked and updateGeofencing runs. Because the
            // preference is already true, that call takes no further action: a checked toggle with
            // the stored value on skips the inner branch.
            if (PPApp.preferences.isGeofencingEnabled(PPApp.preferences.getUserId())) {
                geofencingToggle.setChecked(true);
                updateGeofencing();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onResume() {
            super.onResume();

            // The pro status row shows only for a subscriber: with the security service it leads
            // to the call center's settings, with Pro Video to that subscription.
            proStatusLayout.setVisibility(notificationManager.hasSecurityService()
                    || serviceManager.hasSubscription(serviceManager.PRO_VIDEO_SERVICE_NAME) ? View.VISIBLE : View.GONE);

            // The toggle is forced to match the stored preference before updateGeofencing runs.
            // When the preference is on, nothing more happens. When it is off, the preference is
            // written false again and the geofencing service is stopped.
            if (PPApp.preferences.isGeofencingEnabled(PPApp.preferences.getUserId())) {
                geofencingToggle.setChecked(true);
                updateGeofencing();
            } else {
                geofencingToggle.setChecked(false);
                updateGeofencing();
            }
        }

        /*****************************************************************
         *
         *                   UI INITIALIZATION
         *
         ****************************************************************/
        private void initViews() {
            // Each row is found in rootView and given the shared clickListener. Most rows also get
            // an icon TextView drawn with PPApp.iconTypeface and a single glyph character.
            logoLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_logo);
            logoLayout.setOnClickListener(clickListener);

            proStatusLayout = (RelativeLayout) rootView.findViewById(R.id.layout_get_pro_status);
            proStatusLayout.setOnClickListener(clickListener);

            proTypeText = (TextView) rootView.findViewById(R.id.tv_pro_type);
            proStatusText = (TextView) rootView.findViewById(R.id.tv_pro_status);

            TextView iconPro = (TextView) rootView.findViewById(R.id.iv_pro_video);
            iconPro.setTypeface(PPApp.iconTypeface);
            iconPro.setText("\uea2f");

            // Hidden from the start; nothing else in this class shows it again.
            loadingTextLayout = (RelativeLayout) rootView.findViewById(R.id.layout_loading_text);
            loadingTextLayout.setVisibility(View.GONE);

            signOutLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_signout);
            signOutLayout.setOnClickListener(clickListener);
            TextView signOutIcon = (TextView) signOutLayout.findViewById(R.id.icon_sign_out);
            signOutIcon.setTypeface(PPApp.iconTypeface);
            signOutIcon.setText("\uea5a");

            accountLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_account);
            accountLayout.setOnClickListener(clickListener);
            TextView accountInfoIcon = (TextView) accountLayout.findViewById(R.id.icon_account_info);
            accountInfoIcon.setTypeface(PPApp.iconTypeface);
            accountInfoIcon.setText("\uea04");

            videoLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_video);
            videoLayout.setOnClickListener(clickListener);
            TextView videoSettingIcon = (TextView) videoLayout.findViewById(R.id.icon_video_setting);
            videoSettingIcon.setTypeface(PPApp.iconTypeface);
            videoSettingIcon.setText("\uea6c");

            notificationsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_settings_notifications);
            notificationsLayout.setOnClickListener(clickListener);
            TextView notificationsIcon = (TextView) notificationsLayout.findViewById(R.id.icon_notifications);
            notificationsIcon.setTypeface(PPApp.iconTypeface);
            notificationsIcon.setText("\uea46");

            geofencingLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_geofencing);
            geofencingLayout.setOnClickListener(clickListener);
            geofencingToggle = (ToggleButton) rootView.findViewById(R.id.tb_geofencing_toggle_on_off);
            geofencingToggle.setOnClickListener(clickListener);
            TextView geofencingSettingIcon = (TextView) geofencingLayout.findViewById(R.id.icon_geofencing_setting);
            geofencingSettingIcon.setTypeface(PPApp.iconTypeface);
            geofencingSettingIcon.setText("\uea2e");

            // The help row itself gets no click listener; only the reset button inside it reacts
            // to taps.
            helpOverlayLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_helpover);
            resetButton = (Button) rootView.findViewById(R.id.btn_reset);
            resetButton.setOnClickListener(clickListener);
            TextView helpIcon = (TextView) helpOverlayLayout.findViewById(R.id.icon_help_overlay);
            helpIcon.setTypeface(PPApp.iconTypeface);
            helpIcon.setText("\uea32");

            faqLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_faq);
            faqLayout.setOnClickListener(clickListener);
            TextView faqIcon = (TextView) faqLayout.findViewById(R.id.icon_faq);
            faqIcon.setTypeface(PPApp.iconTypeface);
            faqIcon.setText("\uea23");

            featureLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_feature);
            featureLayout.setOnClickListener(clickListener);
            // In developer mode the feature and problem feedback rows are hidden, but they still
            // receive the listener and their icons.
            if (PPApp.preferences.isDeveloperMode()) {
                featureLayout.setVisibility(View.GONE);
            }
            featureIcon = (TextView) featureLayout.findViewById(R.id.icon_feature);
            featureIcon.setTypeface(PPApp.iconTypeface);
            featureIcon.setText("\uea26");

            problemLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_problem);
            problemLayout.setOnClickListener(clickListener);
            if (PPApp.preferences.isDeveloperMode()) {
                problemLayout.setVisibility(View.GONE);
            }
            problemIcon = (TextView) problemLayout.findViewById(R.id.icon_problem);
            problemIcon.setTypeface(PPApp.iconTypeface);
            problemIcon.setText("\uea24");

            featureText = (TextView) rootView.findViewById(R.id.txt_feature);
            problemText = (TextView) rootView.findViewById(R.id.txt_problem);

            youtubeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_youtube);
            youtubeLayout.setOnClickListener(clickListener);

            TextView youtubeIcon = (TextView) youtubeLayout.findViewById(R.id.icon_youtube);
            youtubeIcon.setTypeface(PPApp.iconTypeface);
            youtubeIcon.setText("\uea70");

            facebookLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_facebook);
            facebookLayout.setOnClickListener(clickListener);
            TextView facebookIcon = (TextView) facebookLayout.findViewById(R.id.icon_facebook);
            facebookIcon.setTypeface(PPApp.iconTypeface);
            facebookIcon.setText("\uea22");

            twitterLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_twitter);
            twitterLayout.setOnClickListener(clickListener);
            TextView twitterIcon = (TextView) twitterLayout.findViewById(R.id.icon_twitter);
            twitterIcon.setTypeface(PPApp.iconTypeface);
            twitterIcon.setText("\uea66");

            termsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_termsuse);
            termsLayout.setOnClickListener(clickListener);
            TextView termsIcon = (TextView) termsLayout.findViewById(R.id.icon_terms_use);
            termsIcon.setTypeface(PPApp.iconTypeface);
            termsIcon.setText("\uea5f");

            policyLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_policy);
            policyLayout.setOnClickListener(clickListener);
            TextView policyIcon = (TextView) policyLayout.findViewById(R.id.icon_private_policy);
            policyIcon.setTypeface(PPApp.iconTypeface);
            policyIcon.setText("\uea3b");

            aboutLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_about);
            aboutLayout.setOnClickListener(clickListener);
            TextView aboutIcon = (TextView) aboutLayout.findViewById(R.id.icon_about);
            aboutIcon.setTypeface(PPApp.iconTypeface);
            aboutIcon.setText("\uea34");

            // The rate row gets a listener but no icon from this method.
            rateLayout = (RelativeLayout) rootView.findViewById(R.id.layout_setting_rate);
            rateLayout.setOnClickListener(clickListener);

            settingsLayout = (LinearLayout) rootView.findViewById(R.id.layout_setting);
            // Developer mode also tints the whole settings list with its own background colour.
            if (PPApp.preferences.isDeveloperMode()) {
                settingsLayout.setBackgroundResource(R.color.developer_mode);
            }

            freeUserImage = (ImageView) rootView.findViewById(R.id.iv_free_user);
            proUserImage = (ImageView) rootView.findViewById(R.id.iv_pro_user);

            // Gives the toggle its first state from the stored preference, before onResume sets it
            // again.
            if (PPApp.preferences.isGeofencingEnabled(PPApp.preferences.getUserId())) {
                geofencingToggle.setChecked(true);
            } else {
                geofencingToggle.setChecked(false);
            }

        }

        /**
         * Created as a field initializer, so it already exists when initViews hands it to the
         * rows. Branches are tested in order and match by view identity.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == signOutLayout) {
                    showSignOutDialog();
                } else if (v == proStatusLayout && notificationManager.hasSecurityService()) {
                    Intent intent = new Intent(appContext, PPProSecuritySettingsActivity.class);
                    startActivity(intent);
                } else if (v == accountLayout) {
                    Intent intent = new Intent(appContext, PPSettingAccountInfoActivity.class);
                    startActivity(intent);
                } else if (v == videoLayout) {
                    Intent intent = new Intent(appContext, PPVideoSettingsActivity.class);
                    // The video settings and notification screens both receive the extra previous
                    // with the value settings.
                    intent.putExtra("previous", "settings");
                    startActivity(intent);
                } else if (v == notificationsLayout) {
                    Intent intent = new Intent(appContext, PPNotificationConfirmListActivity.class);
                    intent.putExtra("previous", "settings");
                    startActivity(intent);
                } else if (v == resetButton) {
                    showResetHelpDialog();
                } else if (v == faqLayout) {
                    Intent intent = new Intent(appContext, PPSettingFaqActivity.class);
                    startActivity(intent);
                } else if (v == featureLayout) {
                    Intent intent = new Intent(appContext, PPSettingFeedbackActivity.class);
                    // Feature requests and problem reports open the same feedback activity; only
                    // the action extra, feature or problem, differs.
                    intent.putExtra("action", "feature");
                    startActivity(intent);
                } else if (v == problemLayout) {
                    Intent intent = new Intent(appContext, PPSettingFeedbackActivity.class);
                    intent.putExtra("action", "problem");
                    startActivity(intent);
                } else if (v == aboutLayout) {
                    Intent intent = new Intent(appContext, PPSettingAboutActivity.class);
                    startActivity(intent);
                } else if (v == termsLayout) {
                    Intent intent = new Intent(appContext, PPSettingTermsOfUseActivity.class);
                    startActivity(intent);
                } else if (v == policyLayout) {
                    Intent intent = new Intent(appContext, PPSettingPrivacyPolicyActivity.class);
                    startActivity(intent);
                } else if (v == rateLayout) {
                    Intent intent = new Intent(appContext, PPSettingRateThisAppActivity.class);
                    startActivity(intent);
                } else if (v == youtubeLayout) {
                    // With the app installed the system routes the link to it; without it the
                    // channel page opens in the app's own web view.
                    if (AppUtils.isAppInstalled(appContext, "com.google.android.youtube")){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/user/examplecompany")));
                    } else {
                        Intent intent = new Intent(appContext, PPSettingSnsWebviewActivity.class);
                        intent.putExtra("URL", "http://www.youtube.com/user/examplecompany");
                        startActivity(intent);
                    }
                } else if (v == twitterLayout) {
                    // Same choice as the YouTube row: with the Twitter app installed, an
                    // ACTION_VIEW intent carries the https address; otherwise the in-app web view
                    // gets the http address.
                    if (AppUtils.isAppInstalled(appContext, "com.twitter.android")){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplecompany")));
                    } else {
                        Intent intent = new Intent(appContext, PPSettingSnsWebviewActivity.class);
                        intent.putExtra("URL", "http://twitter.com/examplecompany");
                        startActivity(intent);
                    }
                } else if (v == facebookLayout) {
                    // No check for an installed app here; the ACTION_VIEW intent goes straight to
                    // the system, which picks a handler for the link.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fb.com/examplecompany"));
                    startActivity(intent);
                } else if (v == logoLayout) {
                    // The plans of Pro Video and Pro Security; the screen needs the user's type.
                    Intent intent = new Intent(appContext, PPProSecurityIAPActivity.class);
                    // Worked values: a type of 1 sends PRO_VIDEO_SERVICE_NAME, 2 sends
                    // PRO_SECURITY_SERVICE_NAME, and any other value, such as 0, sends FREE_USER.
                    int proUserType = serviceManager.getProUserType();
                    intent.putExtra("userType", proUserType == 1 ? serviceManager.PRO_VIDEO_SERVICE_NAME
                            : proUserType == 2 ? serviceManager.PRO_SECURITY_SERVICE_NAME : serviceManager.FREE_USER);
                    startActivity(intent);
                } else if (v == proStatusLayout) {
                    Intent intent = new Intent(appContext, PPGetProVideoActivity.class);
                    // isProUser is true only when the Pro Video subscription is present.
                    intent.putExtra("isProUser", serviceManager.hasSubscription(serviceManager.PRO_VIDEO_SERVICE_NAME));
                    startActivity(intent);
                } else if (v == geofencingToggle) {
                    // A ToggleButton flips its checked state before the click listener runs, so
                    // updateGeofencing sees the new value.
                    updateGeofencing();
                } else if (v == geofencingLayout) {
                    // Tapping the row differs from tapping the toggle. Once the prompt has been
                    // shown and location is on, the row always sets the preference, starts the
                    // service and opens the geofencing screen, even if geofencing was already on,
                    // and it sends no IS_GEOFENCING_TOGGLED extra.
                    if (!PPApp.preferences.isPromptShown(PPApp.preferences.getUserId(), "Location")) {
                        showGeofencingPrompt();
                    } else {
                        if (!AppUtils.isLocationEnabled(appContext)) {
                            showLocationServiceDialog();
                        } else {
                            PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), true);
                            appContext.startService(new Intent(appContext, PPGeofencingService.class));
                            Intent geofencingIntent = new Intent(appContext, PPGeofencingActivity.class);
                            startActivity(geofencingIntent);
                        }
                    }
                }
            }
        };

        /*****************************************************************
         *
         *                  REQUEST RESPONSE HANDLER
         *
         ****************************************************************/
        @Override
        public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
            // Every success first dismisses the progress dialog, whichever request it answers.
            try {
                if (CommonDialog.isProgressShowing()) {
                    CommonDialog.dismissProgressDialog();
                }

                // SUCCESS
                switch (reqid) {
                    case 112: // REQ_GET_LOGOUT
                        // SESSION LOGGED OUT SUC
                        // NEED TO DISSOLVE ALL IN DATA

                        logout();

                        Logger.debug(TAG, "REQ_GET_LOGOUT SUCCESS");
                        break;
                    case 179: // REQ_DELETE_APP_NOTIFICATION_REGISTRATION
                        // For choice 0 only this device signs out: the local session is cleared at
                        // once. For choice 1 the server logout is requested, and its request 112
                        // response then clears the local session.
                        if (signOutChoice == 0) {
                            logout();
                        } else if (signOutChoice == 1) {
                            notificationManager.requestLogout(TAG);
                        }

                        Logger.debug(TAG, "REQ_DELETE_APP_NOTIFICATION_REGISTRATION SUCCESS");
                        break;
                    case 238: // REQ_GET_SOFTWARE_SUBSCRIPTIONS
                        Logger.debug(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "ERROR DURING RESULT SUCCESS HANDLING!");
            }
        }

        @Override
        public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
            try {

                Message msg = resultHandler.obtainMessage(reqid, arg1, arg2, result);

                if (CommonDialog.isProgressShowing()) {
                    CommonDialog.dismissProgressDialog();
                }

                // FAILURE
                switch (reqid) {

                    // A failed logout still clears the local session and opens the sign-in screen
                    // through logout(). When arg2 is 2, it also shows the text from
                    // AppUtils.errorMessage, starts the sign-in screen through getActivity() and
                    // finishes that activity.
                    case 112: // REQ_GET_LOGOUT
                        if (CommonDialog.isProgressShowing()) {
                            CommonDialog.dismissProgressDialog();
                        }

                        logout();
                        if (arg2 == 2) {
                            String errorMsg = AppUtils.errorMessage(arg2);
                            Toast.makeText(PPApp.appContext, errorMsg,Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(PPApp.appContext, PPRegisterOrSigninActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                        }

                        Logger.error(TAG, "REQ_GET_LOGOUT ERROR");
                        break;
                    // Even when deleting the registration fails, the flow goes on to a server
                    // logout under a new progress dialog, whatever the sign-out choice was. Unlike
                    // the success path, choice 0 therefore also waits for the request 112 response
                    // before the session is cleared.
                    case 179: // REQ_DELETE_APP_NOTIFICATION_REGISTRATION
                        if (arg2 == 2) {
                            String errorMsg = AppUtils.errorMessage(arg2);
                            Toast.makeText(PPApp.appContext, errorMsg,Toast.LENGTH_LONG).show();
                        }

                        CommonDialog.showProgressDialog(appContext, false);
                        notificationManager.requestLogout(TAG);

                        Logger.error(TAG, "REQ_DELETE_APP_NOTIFICATION_REGISTRATION ERROR");
                        break;
                    case 238: // REQ_GET_SOFTWARE_SUBSCRIPTIONS
                        Logger.error(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS ERROR");
                }
                msg.recycle();

            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "ERROR DURING RESULT FAILURE HANDLING!");
            }
        }

        /**
         * Item 0 is preselected, but signOutChoice is not reset here. The field holds whatever was
         * last picked, in this dialog or an earlier one, until the user taps another item.
         */
        private void showSignOutDialog() {
            CharSequence[] items = new CharSequence[2];
            items[0] = getString(R.string.this_device);
            items[1] = getString(R.string.all_device);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);
            dialogBuilder.setTitle(R.string.sign_out);
            dialogBuilder.setSingleChoiceItems(items, 0,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    signOutChoice = whichButton;
                    Logger.debug(TAG, "whichButton = " + signOutChoice);
                }
            }).setPositiveButton(R.string.alert_common_okay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Logger.debug(TAG, "ok whichButton = " + signOutChoice);

                    // 0: this device, 1: all devices
                    if (signOutChoice == 0 || signOutChoice == 1) {
                        // Both choices begin by deleting the notification registration. The choice
                        // only matters when that request's response arrives in onSuccess or
                        // onFailure.
                        accountManager.requestDeleteNotificationRegistration(TAG);
                    }
                }
            }).setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel
                }
            });

            dialogBuilder.show();
        }

        /**
         * The dialog is not cancelable and has only an OK button, so the only way to close it is
         * OK, which always applies the reset.
         */
        private void showResetHelpDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage(R.string.oevrlay_message)
                    .setTitle(R.string.overlay_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.alert_common_okay, new DialogInterface.OnClickListener() {
                        // Besides turning every help overlay and the intro back on and marking
                        // help as not completed, OK also enables geofencing for the current user
                        // and writes 0.0 as the home latitude and longitude.
                        public void onClick(DialogInterface dialog, int id) {
                            // Set overlay help
                            PPApp.preferences.setShowHomeHelp(true);
                            PPApp.preferences.setShowCameraHelp(true);
                            PPApp.preferences.setShowModesHelp(true);
                            PPApp.preferences.setShowDevicesHelp(true);
                            PPApp.preferences.setShowVideoHelp(true);
                            PPApp.preferences.setShowIntro(true);
                            PPApp.preferences.setHelpCompleted(false);
                            PPApp.preferences.setShowRulesHelp(true);
                            PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), true);
                            PPApp.preferences.setHomeLatitude(PPApp.preferences.getUserId(),  0.0);
                            PPApp.preferences.setHomeLongitude(PPApp.preferences.getUserId(),  0.0);
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        }

        /**
         * Works only locally and sends no request; callers decide whether the server session ends
         * first. The order is: login flags, session key and services are cleared, then AppUtils
         * clears the session, then the sign-in screen is started and the host activity finished.
         */
        private void logout(){
            PPApp.preferences.setLoggedIn(false);
            PPApp.preferences.setSessionKey(null);
            PPApp.preferences.setAutoLogin(false);
            PPApp.preferences.setProUser(false);
            PPApp.preferences.setPushRegistered(false);
            PPApp.preferences.setShowIntro(true);
            PPApp.clearServices();

            AppUtils.clearSession();
            Intent intent = new Intent(appContext, PPRegisterOrSigninActivity.class);
            startActivity(intent);
            ((Activity) appContext).finish();
        }
        /**
         * Compares the toggle's current state with the stored preference. Checked with the
         * preference already on: nothing happens. Checked with it off: first the prompt, then the
         * location check, then enabling, starting the service and opening the geofencing screen
         * with IS_GEOFENCING_TOGGLED. Unchecked: the preference is always written false and the
         * service stopped.
         */
        private void updateGeofencing() {
            if (geofencingToggle.isChecked()) {
                // if enabled.
                if (!PPApp.preferences.isGeofencingEnabled(PPApp.preferences.getUserId())) {
                    if (!PPApp.preferences.isPromptShown(PPApp.preferences.getUserId(), "Location")) {
                        showGeofencingPrompt();
                    } else {
                        if (!AppUtils.isLocationEnabled(appContext)) {
                            showLocationServiceDialog();
                        } else {
                            PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), true);
                            appContext.startService(new Intent(appContext, PPGeofencingService.class));
                            Intent geofencingIntent = new Intent(appContext, PPGeofencingActivity.class);
                            geofencingIntent.putExtra("IS_GEOFENCING_TOGGLED", true);
                            startActivity(geofencingIntent);
                        }
                    }
                }
            } else {
                // if disabled
                PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), false);
                appContext.stopService(new Intent(appContext, PPGeofencingService.class));
            }
        }

        /**
         * Yes marks the Location prompt as shown for this user in every branch, even when location
         * is off and the settings dialog appears instead. No only unchecks the toggle and leaves
         * the prompt unmarked, so the next attempt to enable asks again.
         */
        private void showGeofencingPrompt() {
            new AlertDialog.Builder(appContext)
                    .setTitle(String.format(appContext.getString(R.string.prompt_geofencing_title), appContext.getString(R.string.app_name)))
                    .setMessage(String.format(appContext.getString(R.string.prompt_geofencing_message), appContext.getString(R.string.app_name)))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A user who still needs a home location gets the geofencing screen
                            // started for a result with PPA_IS_INIT_HOME_LOCATION. The toggle is
                            // unchecked while the preference is set true. Neither Yes branch
                            // starts PPGeofencingService, unlike updateGeofencing and the row tap.
                            if (PPApp.preferences.needsHomeLocationSetup(PPApp.preferences.getUserId())) {
                                if (!AppUtils.isLocationEnabled(appContext)) {
                                    showLocationServiceDialog();
                                } else {
                                    geofencingToggle.setChecked(false);
                                    PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), true);
                                    Intent geofencingIntent = new Intent(appContext, PPGeofencingActivity.class);
                                    geofencingIntent.putExtra("IS_GEOFENCING_TOGGLED", true);
                                    geofencingIntent.putExtra("PPA_IS_INIT_HOME_LOCATION", true);
                                    // Request code for the initial home location setup
                                    startActivityForResult(geofencingIntent, 257);
                                }
                            } else {
                                if (!AppUtils.isLocationEnabled(appContext)) {
                                    showLocationServiceDialog();
                                } else {
                                    PPApp.preferences.setGeofencingEnabled(PPApp.preferences.getUserId(), true);
                                    Intent geofencingIntent = new Intent(appContext, PPGeofencingActivity.class);
                                    geofencingIntent.putExtra("IS_GEOFENCING_TOGGLED", true);
                                    startActivity(geofencingIntent);
                                }
                            }
                            PPApp.preferences.setPromptShown(PPApp.preferences.getUserId(), "Location", true);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            geofencingToggle.setChecked(false);
                        }
                    })
                    .show();

        }

        /**
         * Both buttons uncheck the toggle and leave the preference as it is. Geofencing therefore
         * stays off in the UI until location is on and the user tries again. The settings button
         * opens the system location source settings.
         */
        private void showLocationServiceDialog() {
            new AlertDialog.Builder(appContext)
                    .setMessage(String.format(appContext.getString(R.string.turn_on_location_service), appContext.getString(R.string.app_name)))
                    .setPositiveButton(R.string.setting_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            geofencingToggle.setChecked(false);
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            geofencingToggle.setChecked(false);
                        }
                    })
                    .show();
        }

}
