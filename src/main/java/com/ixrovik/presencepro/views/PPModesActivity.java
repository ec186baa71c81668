/*
 * Shows a screen where the user picks one of six modes (HOME, AWAY, VACATION, STAY, SLEEP, TEST),
 * sends the pick through the shared UserSessionManager and switches geofencing on or off. onCreate
 * calls initViews, which binds the views, paints the current mode with applyModeState and routes
 * every click target through the one clickListener. onResume registers messageHandler with both
 * managers under logTag, syncs the geofencing toggle from the stored setting and requests software
 * subscriptions. Answers arrive in onSuccess and onFailure: a subscription answer repaints the
 * title, rows and sub labels, and a mode-change answer leads to a friend-sharing summary, an error
 * dialog or closing the screen. onPause unregisters both handlers.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingService;
import com.ixrovik.presencepro.views.rules.PPEditRulesInModeActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.managers.DeviceStore;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSceneChangeModel;
import com.ixrovik.virtuoso.models.PPSceneChangeResultModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ResponseListener so that request results from the managers arrive in onSuccess and
 * onFailure, keyed by request id.
 */
public class PPModesActivity extends Activity implements ResponseListener {
    /**
     * Used as the log tag and also as the tag passed to both managers when registering the handler
     * and sending requests, so registration and unregistration must use the same value.
     */
    private static final String logTag = PPModesActivity.class.getSimpleName();
    /**
     * Built with this activity as its listener in the constructor; onResume hands it to both
     * managers and onPause removes it by tag.
     */
    private final ResponseHandler messageHandler;
    /**
     * Singleton obtained once at construction; it supplies the current mode and the scene-change
     * result, and it sends mode changes.
     */
    private final UserSessionManager modeManager;
    /**
     * Singleton that supplies the armed state and answers the software-subscription request.
     */
    private final DeviceStore sceneService;
    /**
     * Mode the screen currently shows as chosen, always one of the six uppercase mode strings. The
     * click handlers compare a tapped row against it to decide between sending a change and
     * closing the screen. It starts as "HOME" until applyModeState sets the real mode.
     */
    private String selectedMode;
    /**
     * Copied from sceneService when the subscription request succeeds; updateModeTitle and
     * updateSubLabels only treat the value 2 specially, and every other value takes their default
     * branch.
     */
    private int armedState;
    /**
     * Set when the user requests a mode change; checkFriendSharing reads it to decide whether to
     * clear the friends list held by FriendsManager.
     */
    private boolean needsRefresh;
    /**
     * Holds this activity, assigned in onCreate, so it is null until then; dialogs, formatted
     * strings and the location check all use it.
     */
    private Context context;
    private TextView modeTitle;
    private TextView homeSubLabel, awaySubLabel, vacationSubLabel, staySubLabel, sleepSubLabel, testSubLabel;
    /**
     * Mask views are drawn with the icon typeface. applyModeState gives the selected row one glyph
     * string and every other row another.
     */
    private TextView homeMask, awayMask, vacationMask, sleepMask, stayMask, testMask;
    private TextView homeIcon, awayIcon, vacationIcon, sleepIcon, stayIcon, testIcon;
    private TextView geofencingLabel;
    private ImageView moreIcon;
    private LinearLayout homeLayout, awayLayout, vacationLayout, sleepLayout, stayLayout, testLayout;
    /**
     * otherModesLayout is a section that can be expanded, and moreLayout is the row that expands
     * or collapses it; applyModeState decides which of the two is visible.
     */
    private View otherModesLayout, moreLayout;
    private LinearLayout backLayout;
    private Button editRulesButton;
    private RelativeLayout geofencingLayout;
    private ToggleButton geofencingToggle;
    /**
     * Kept in fields so onDestroy can dismiss them if they are still on screen.
     */
    private AlertDialog errorDialog, sharingDialog;
    private Dialog helpDialog;

    /**
     * Runs before the activity has a window, so it only sets plain fields and fetches the manager
     * singletons; nothing here may touch views or resources.
     */
    public PPModesActivity() {
        super();
        errorDialog = null;
        sharingDialog = null;
        armedState = 0;
        modeManager = UserSessionManager.getInstance();
        sceneService = DeviceStore.getInstance();
        messageHandler = new ResponseHandler(this);
        needsRefresh = false;
        selectedMode = "HOME";
        helpDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; Android throws if a window feature
        // is requested after content has been added.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.modes_activity);
        // Must be set before initViews, because showHelpOverlay, which initViews may call, builds
        // its dialog with context.
        context = this;
        initViews();
    }

    /**
     * Binds every view, applies the stored mode, shows or hides the test row, attaches the shared
     * click listener and sets icon glyphs. It then opens the help overlay if the setting asks for
     * it. It must run after setContentView, or findViewById returns null.
     */
    public void initViews() {
        homeIcon = (TextView) this.findViewById(R.id.iv_home);
        homeMask = (TextView) this.findViewById(R.id.iv_home_mask);
        awayIcon = (TextView) this.findViewById(R.id.iv_away);
        awayMask = (TextView) this.findViewById(R.id.iv_away_mask);
        sleepIcon = (TextView) this.findViewById(R.id.iv_sleep);
        sleepMask = (TextView) this.findViewById(R.id.iv_sleep_mask);
        vacationIcon = (TextView) this.findViewById(R.id.iv_vacation);
        vacationMask = (TextView) this.findViewById(R.id.iv_vacation_mask);
        stayIcon = (TextView) this.findViewById(R.id.iv_stay);
        stayMask = (TextView) this.findViewById(R.id.iv_stay_mask);
        testIcon = (TextView) this.findViewById(R.id.iv_test);
        testMask = (TextView) this.findViewById(R.id.iv_test_mask);
        moreIcon = (ImageView) this.findViewById(R.id.iv_more_option);
        homeLayout = (LinearLayout) this.findViewById(R.id.rl_home);
        homeLayout = (LinearLayout) this.findViewById(R.id.rl_home);
        awayLayout = (LinearLayout) this.findViewById(R.id.rl_away);
        sleepLayout = (LinearLayout) this.findViewById(R.id.rl_sleep);
        vacationLayout = (LinearLayout) this.findViewById(R.id.rl_vacation);
        stayLayout = (LinearLayout) this.findViewById(R.id.rl_stay);
        testLayout = (LinearLayout) this.findViewById(R.id.rl_test);
        otherModesLayout = this.findViewById(R.id.rl_other_modes);
        moreLayout = this.findViewById(R.id.rl_more);
        backLayout = (LinearLayout) this.findViewById(R.id.btn_back);
        editRulesButton = (Button) this.findViewById(R.id.btn_edit_rules);
        geofencingLayout = (RelativeLayout) this.findViewById(R.id.rl_geofencing);
        geofencingToggle = (ToggleButton) this.findViewById(R.id.tb_geofencing_toggle_on_off);
        geofencingLabel = (TextView) this.findViewById(R.id.tv_geofencing_label);
        modeTitle = (TextView) this.findViewById(R.id.tv_mode_title);
        homeSubLabel = (TextView) this.findViewById(R.id.tv_home_sub);
        awaySubLabel = (TextView) this.findViewById(R.id.tv_away_sub);
        vacationSubLabel = (TextView) this.findViewById(R.id.tv_vacation_sub);
        staySubLabel = (TextView) this.findViewById(R.id.tv_stay_sub);
        sleepSubLabel = (TextView) this.findViewById(R.id.tv_sleep_sub);
        testSubLabel = (TextView) this.findViewById(R.id.tv_test_sub);
        // applyModeState reads the row and mask fields, so it can only run after all of them are
        // bound above. The mode read here may still be stale: onSuccess repaints once the
        // subscription request from onResume comes back.
        final String state = modeManager.getCurrentMode();
        this.applyModeState(state);
        // The test row appears only when the session reports a security service; otherwise it is
        // GONE and cannot be tapped.
        if (modeManager.hasSecurityService()) {
            testLayout.setVisibility(View.VISIBLE);
        } else {
            testLayout.setVisibility(View.GONE);
        }
        // All targets share clickListener, which dispatches on the view id, so a new clickable
        // view also needs a matching case there.
        homeLayout.setOnClickListener(clickListener);
        awayLayout.setOnClickListener(clickListener);
        sleepLayout.setOnClickListener(clickListener);
        vacationLayout.setOnClickListener(clickListener);
        stayLayout.setOnClickListener(clickListener);
        testLayout.setOnClickListener(clickListener);
        moreLayout.setOnClickListener(clickListener);
        backLayout.setOnClickListener(clickListener);
        editRulesButton.setOnClickListener(clickListener);
        geofencingLayout.setOnClickListener(clickListener);
        geofencingToggle.setOnClickListener(clickListener);
        // Each icon view gets the shared icon typeface and a fixed glyph string. Masks get only
        // the typeface here, because their text comes from applyModeState.
        homeIcon.setTypeface(PPApp.iconTypeface);
        homeIcon.setText("\uea76");
        homeMask.setTypeface(PPApp.iconTypeface);
        awayIcon.setTypeface(PPApp.iconTypeface);
        awayIcon.setText("\uea75");
        awayMask.setTypeface(PPApp.iconTypeface);
        vacationIcon.setTypeface(PPApp.iconTypeface);
        vacationIcon.setText("\uea7b");
        vacationMask.setTypeface(PPApp.iconTypeface);
        sleepIcon.setTypeface(PPApp.iconTypeface);
        sleepIcon.setText("\uea79");
        sleepMask.setTypeface(PPApp.iconTypeface);
        stayIcon.setTypeface(PPApp.iconTypeface);
        stayIcon.setText("\uea8a");
        stayMask.setTypeface(PPApp.iconTypeface);
        testIcon.setTypeface(PPApp.iconTypeface);
        testIcon.setText("\uea7a");
        testMask.setTypeface(PPApp.iconTypeface);
        // Header icon beside the title, styled the same way as the row icons.
        final TextView tv = (TextView) this.findViewById(R.id.tv_icon);
        tv.setTypeface(PPApp.iconTypeface);
        tv.setText("\uea2e");

        // The overlay shows on each visit until the user dismisses it; the dismiss case in
        // clickListener clears this setting.
        if (PPApp.settings.isShowHelpOverlay()) {
            showHelpOverlay();
        }
    }

    /**
     * Opens a full-screen translucent dialog over the modes screen. Both the background layout and
     * the okay button are wired to clickListener, whose btn_okay and rl_modes_overlayLayout case
     * dismisses helpDialog and turns the setting off. The dialog is kept in helpDialog so that
     * case and onDestroy can reach it.
     */
    private void showHelpOverlay() {
        helpDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        helpDialog.setContentView(R.layout.help_overlay_modes);
        RelativeLayout layout = (RelativeLayout) helpDialog.findViewById(R.id.rl_modes_overlayLayout);
        TextView tvHelpOverLay = (TextView) helpDialog.findViewById(R.id.tv_modes_help_text);
        // The help string is a format pattern; the app name fills its placeholder.
        tvHelpOverLay.setText(String.format(context.getString(R.string.mode_helpoverlay), context.getString(R.string.app_name)));
        Button btnOkay = (Button) helpDialog.findViewById(R.id.btn_okay);
        tvHelpOverLay.setTypeface(PPApp.iconTypeface);
        layout.setOnClickListener(clickListener);
        btnOkay.setOnClickListener(clickListener);
        helpDialog.show();
    }

    /**
     * Repaints the rows for one mode and records it in selectedMode. The chosen row gets the
     * highlighted mask glyph and a white icon (light blue for TEST), while the other five rows get
     * the plain glyph and font_color. HOME and AWAY collapse the extra section and show the
     * expander with a down arrow. VACATION, SLEEP, STAY and TEST hide the expander and force the
     * section open. A null or unrecognised state matches no branch, so nothing changes and
     * selectedMode keeps its old value.
     */
    private void applyModeState(String state) {
        if ("HOME".equals(state)) {
            selectedMode = "HOME";
            homeMask.setText("\uea88");
            homeIcon.setTextColor(getResources().getColor(R.color.white));
            awayMask.setText("\uea89");
            awayIcon.setTextColor(getResources().getColor(R.color.font_color));
            vacationMask.setText("\uea89");
            vacationIcon.setTextColor(getResources().getColor(R.color.font_color));
            stayMask.setText("\uea89");
            stayIcon.setTextColor(getResources().getColor(R.color.font_color));
            sleepMask.setText("\uea89");
            sleepIcon.setTextColor(getResources().getColor(R.color.font_color));
            testMask.setText("\uea89");
            testIcon.setTextColor(getResources().getColor(R.color.font_color));
            // HOME gets the light rounded-top background to mark it as selected; the other rows
            // keep the plain list background, and the test row keeps the bottom-rounded shape.
            homeLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_modes_bg);
            stayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_modes_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            // The expander is visible with its down arrow, and the extra section stays collapsed
            // until the user taps it.
            moreLayout.setVisibility(View.VISIBLE);
            moreLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreIcon.setImageResource(R.drawable.more_options_down);
            otherModesLayout.setVisibility(View.GONE);
        } else if ("AWAY".equals(state)) {
            selectedMode = "AWAY";
            homeMask.setText("\uea89");
            homeIcon.setTextColor(getResources().getColor(R.color.font_color));
            awayMask.setText("\uea88");
            awayIcon.setTextColor(getResources().getColor(R.color.white));
            vacationMask.setText("\uea89");
            vacationIcon.setTextColor(getResources().getColor(R.color.font_color));
            stayMask.setText("\uea89");
            stayIcon.setTextColor(getResources().getColor(R.color.font_color));
            sleepMask.setText("\uea89");
            sleepIcon.setTextColor(getResources().getColor(R.color.font_color));
            testMask.setText("\uea89");
            testIcon.setTextColor(getResources().getColor(R.color.font_color));
            // With HOME not selected, the top row falls back to the non-highlighted rounded-top
            // shape, and the selected AWAY row switches to list_bg.
            homeLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_modes_bg);
            stayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_modes_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreLayout.setVisibility(View.VISIBLE);
            moreLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreIcon.setImageResource(R.drawable.more_options_down);
            otherModesLayout.setVisibility(View.GONE);
        } else if ("VACATION".equals(state)) {
            selectedMode = "VACATION";
            homeMask.setText("\uea89");
            homeIcon.setTextColor(getResources().getColor(R.color.font_color));
            awayMask.setText("\uea89");
            awayIcon.setTextColor(getResources().getColor(R.color.font_color));
            vacationMask.setText("\uea88");
            vacationIcon.setTextColor(getResources().getColor(R.color.white));
            stayMask.setText("\uea89");
            stayIcon.setTextColor(getResources().getColor(R.color.font_color));
            sleepMask.setText("\uea89");
            sleepIcon.setTextColor(getResources().getColor(R.color.font_color));
            testMask.setText("\uea89");
            testIcon.setTextColor(getResources().getColor(R.color.font_color));
            homeLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_bg);
            stayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_modes_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            // The expander is removed and the extra section is forced open, so the user cannot
            // collapse it while one of these modes is selected.
            moreLayout.setVisibility(View.GONE);
            otherModesLayout.setVisibility(View.VISIBLE);
        } else if ("SLEEP".equals(state)) {
            selectedMode = "SLEEP";
            homeMask.setText("\uea89");
            homeIcon.setTextColor(getResources().getColor(R.color.font_color));
            awayMask.setText("\uea89");
            awayIcon.setTextColor(getResources().getColor(R.color.font_color));
            vacationMask.setText("\uea89");
            vacationIcon.setTextColor(getResources().getColor(R.color.font_color));
            stayMask.setText("\uea89");
            stayIcon.setTextColor(getResources().getColor(R.color.font_color));
            sleepMask.setText("\uea88");
            sleepIcon.setTextColor(getResources().getColor(R.color.white));
            testMask.setText("\uea89");
            testIcon.setTextColor(getResources().getColor(R.color.font_color));
            homeLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_modes_bg);
            stayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreLayout.setVisibility(View.GONE);
            otherModesLayout.setVisibility(View.VISIBLE);
        } else if ("STAY".equals(state)) {
            selectedMode = "STAY";
            homeMask.setText("\uea89");
            homeIcon.setTextColor(getResources().getColor(R.color.font_color));
            awayMask.setText("\uea89");
            awayIcon.setTextColor(getResources().getColor(R.color.font_color));
            vacationMask.setText("\uea89");
            vacationIcon.setTextColor(getResources().getColor(R.color.font_color));
            stayMask.setText("\uea88");
            stayIcon.setTextColor(getResources().getColor(R.color.white));
            sleepMask.setText("\uea89");
            sleepIcon.setTextColor(getResources().getColor(R.color.font_color));
            testMask.setText("\uea89");
            testIcon.setTextColor(getResources().getColor(R.color.font_color));
            homeLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_modes_bg);
            stayLayout.setBackgroundResource(R.drawable.list_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_modes_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreLayout.setVisibility(View.GONE);
            otherModesLayout.setVisibility(View.VISIBLE);
        } else if ("TEST".equals(state)) {
            selectedMode = "TEST";
            homeMask.setText("\uea89");
            homeIcon.setTextColor(getResources().getColor(R.color.font_color));
            awayMask.setText("\uea89");
            awayIcon.setTextColor(getResources().getColor(R.color.font_color));
            vacationMask.setText("\uea89");
            vacationIcon.setTextColor(getResources().getColor(R.color.font_color));
            stayMask.setText("\uea89");
            stayIcon.setTextColor(getResources().getColor(R.color.font_color));
            sleepMask.setText("\uea89");
            sleepIcon.setTextColor(getResources().getColor(R.color.font_color));
            testMask.setText("\uea88");
            // TEST differs from the other branches: its icon turns light_blue instead of white,
            // and its row uses the light bottom-rounded background.
            testIcon.setTextColor(getResources().getColor(R.color.light_blue));
            homeLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_modes_bg);
            stayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_modes_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
            moreLayout.setVisibility(View.GONE);
            otherModesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Single listener for the overlay, mode rows, expander, back button, edit-rules button and
     * geofencing controls, dispatched on the clicked view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_back:
                    finish();
                    break;

                // These ids exist only inside the help overlay, so helpDialog is always set when
                // they fire.
                case R.id.btn_okay:
                case R.id.rl_modes_overlayLayout:
                    helpDialog.dismiss();
                    PPApp.settings.setShowHelpOverlay(false);
                    break;

                // Each mode row follows this pattern. Tapping a different mode repaints the UI at
                // once, marks needsRefresh, sends requestSetMode under logTag and shows the
                // progress dialog that onSuccess or onFailure later dismisses. Tapping the mode
                // already selected just closes the screen. For example, with selectedMode "HOME",
                // tapping AWAY sets "AWAY", repaints and sends the request. A second tap on AWAY
                // then finishes the activity.
                case R.id.rl_home:
                    if (!selectedMode.equals("HOME")) {
                        selectedMode = "HOME";
                        needsRefresh = true;
                        applyModeState("HOME");
                        modeManager.requestSetMode(logTag, "HOME");
                        CommonDialog.showProgressDialog(context, false);
                    } else {
                        finish();
                    }
                    break;
                case R.id.rl_away:
                    if (!selectedMode.equals("AWAY")) {
                        selectedMode = "AWAY";
                        needsRefresh = true;
                        applyModeState("AWAY");
                        modeManager.requestSetMode(logTag, "AWAY");
                        CommonDialog.showProgressDialog(context, false);
                    } else {
                        finish();
                    }
                    break;
                case R.id.rl_vacation:
                    if (!selectedMode.equals("VACATION")) {
                        selectedMode = "VACATION";
                        needsRefresh = true;
                        applyModeState("VACATION");
                        modeManager.requestSetMode(logTag, "VACATION");
                        CommonDialog.showProgressDialog(context, false);
                    } else {
                        finish();
                    }
                    break;
                case R.id.rl_stay:
                    if (!selectedMode.equals("STAY")) {
                        selectedMode = "STAY";
                        needsRefresh = true;
                        applyModeState("STAY");
                        modeManager.requestSetMode(logTag, "STAY");
                        CommonDialog.showProgressDialog(context, false);
                    } else {
                        finish();
                    }
                    break;
                case R.id.rl_sleep:
                    needsRefresh = true;
                    if (!selectedMode.equals("SLEEP")) {
                        selectedMode = "SLEEP";
                        applyModeState("SLEEP");
                        modeManager.requestSetMode(logTag, "SLEEP");
                        CommonDialog.showProgressDialog(context, false);
                    } else {
                        finish();
                    }
                    break;
                case R.id.rl_test:
                    if (!selectedMode.equals("TEST")) {
                        selectedMode = "TEST";
                        needsRefresh = true;
                        applyModeState("TEST");
                        modeManager.requestSetMode(logTag, "TEST");
                        CommonDialog.showProgressDialog(context, false);
                    } else {
                        finish();
                    }
                    break;
                // Flips the extra section's visibility and swaps the arrow image to match; this
                // row is only visible in HOME and AWAY.
                case R.id.rl_more:
                    if (otherModesLayout.getVisibility() == View.VISIBLE) {
                        otherModesLayout.setVisibility(View.GONE);
                        moreIcon.setImageResource(R.drawable.more_options_down);
                    } else {
                        otherModesLayout.setVisibility(View.VISIBLE);
                        moreIcon.setImageResource(R.drawable.more_options_up);
                    }
                    break;
                // A ToggleButton flips its checked state before click listeners run, so
                // updateGeofencingState reads the new state.
                case R.id.tb_geofencing_toggle_on_off:
                    updateGeofencingState();
                    break;
                // Tapping the geofencing row runs the same checks as the toggle: first the stored
                // location-permission flag, then the location service. When both pass, it enables
                // geofencing, starts the service and opens the geofencing screen. This path sends
                // no IS_GEOFENCING_TOGGLED extra.
                case R.id.rl_geofencing:
                    // open new geofencing activity
                    if (!PPApp.settings.isPermissionAccepted(PPApp.settings.getUserId(), "Location")) {
                        showGeofencingPrompt();
                    } else if (!AppUtils.isLocationServiceEnabled(context)) {
                        showLocationSettingsPrompt();
                    } else {
                        PPApp.settings.setGeofencingEnabled(PPApp.settings.getUserId(), true);
                        geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
                        startService(new Intent(PPModesActivity.this, PPGeofencingService.class));
                        final Intent in = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                        startActivity(in);
                    }
                    break;
                // Opens the rules editor; the screen stays open underneath.
                case R.id.btn_edit_rules:
                    final Intent it = new Intent(PPModesActivity.this, PPEditRulesInModeActivity.class);
                    startActivity(it);
                default:
                    break;
            }
        }
    };

    /**
     * Matches the geofencing setting to the toggle. If the toggle is checked but the setting is
     * off, it runs the permission check, then the location check, and only then enables the
     * setting, starts the service and opens the geofencing screen. If the toggle is checked and
     * the setting is already on, nothing happens. If the toggle is unchecked, it disables the
     * setting, stops the service and shows the disabled label.
     */
    private void updateGeofencingState() {
        if (geofencingToggle.isChecked()) {
            if (!PPApp.settings.isGeofencingEnabled(PPApp.settings.getUserId())) {
                if (!PPApp.settings.isPermissionAccepted(PPApp.settings.getUserId(), "Location")) {
                    showGeofencingPrompt();
                } else if (!AppUtils.isLocationServiceEnabled(context)) {
                    showLocationSettingsPrompt();
                } else {
                    PPApp.settings.setGeofencingEnabled(PPApp.settings.getUserId(), true);
                    geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
                    startService(new Intent(PPModesActivity.this, PPGeofencingService.class));
                    final Intent in = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                    // Marks this launch as coming from the toggle, unlike the launch from the row
                    // in clickListener.
                    in.putExtra("IS_GEOFENCING_TOGGLED", true);
                    startActivity(in);
                }
            }
        } else {
            // stopService simply returns false when the service is not running, so this branch
            // also works when geofencing was already off.
            PPApp.settings.setGeofencingEnabled(PPApp.settings.getUserId(), false);
            stopService(new Intent(PPModesActivity.this, PPGeofencingService.class));
            geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_disabled)));

        }
    }

    /**
     * The handler is registered with both managers before the subscription request is sent, so the
     * answer reaches onSuccess. The toggle is then set from the stored setting before
     * updateGeofencingState runs. With the setting on, that call finds it already enabled and
     * opens no prompt or screen. With it off, it stops the service and rewrites the label on every
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sceneService.registerHandler(messageHandler, logTag);
        modeManager.registerHandler(messageHandler, logTag);
        if (PPApp.settings.isGeofencingEnabled(PPApp.settings.getUserId())) {
            geofencingToggle.setChecked(true);
            geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
            updateGeofencingState();
        } else {
            geofencingToggle.setChecked(false);
            geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_disabled)));
            updateGeofencingState();
        }
        // Its success repaints the title, rows and sub labels with a fresh armedState and the
        // current mode.
        sceneService.requestSoftwareSubscriptions(logTag);
    }

    /**
     * Unregisters by the same tag used in onResume, pairing every registration with a removal.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sceneService.unregisterHandler(logTag);
        modeManager.unregisterHandler(logTag);
    }

    /**
     * Dismisses any stored dialog that is still open so it does not leak its window past the
     * destroyed activity. Each field is cleared after dismissal.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sharingDialog != null) {
            sharingDialog.dismiss();
            sharingDialog = null;
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Handles two request ids and ignores the rest. For subscriptions, armedState is read before
     * updateModeTitle and updateSubLabels because both depend on it, and the rows are repainted
     * from the current mode. For a mode change, the progress dialog goes away and
     * checkFriendSharing decides between a sharing dialog and closing the screen.
     */
    @Override
    public void onSuccess(final int reqid, final int arg1, final int arg2, final Object result, String reqtag) {
        switch (reqid) {
            case 238: // REQ_GET_SOFTWARE_SUBSCRIPTIONS
                this.armedState = sceneService.getArmedState();
                final String state = modeManager.getCurrentMode();
                this.updateModeTitle(state);
                this.applyModeState(state);
                this.updateSubLabels();
                Logger.debug(PPModesActivity.logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
                break;

            case 127: // REQ_POST_CHANGE_SCENE_AT_LOCATION
                if (CommonDialog.isProgressShowing()) {
                    CommonDialog.dismissProgressDialog();
                }
                checkFriendSharing();
                Logger.debug(PPModesActivity.logTag, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
                break;
        }
    }

    /**
     * The progress dialog is dismissed for any failing request. Only a failed mode change shows
     * the error dialog, whose button closes the screen; a failed subscription request is only
     * logged, and the screen keeps its current drawing.
     */
    @Override
    public void onFailure(final int reqid, final int arg1, final int arg2, final Object result, String reqtag) {
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        final Message msg = this.messageHandler.obtainMessage(reqid, arg1, arg2, result);
        switch (reqid) {
            case 238: // REQ_GET_SOFTWARE_SUBSCRIPTIONS
                Logger.error(PPModesActivity.logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
                break;

            case 127: // REQ_POST_CHANGE_SCENE_AT_LOCATION
                showErrorDialog(context.getString(R.string.modes_unable_to_update_try_again));
                Logger.error(PPModesActivity.logTag, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
                break;
        }
        msg.recycle();
    }

    /**
     * Only a RESULT_OK answer for request code 257 turns geofencing on, checks the toggle and
     * starts the service. Any other result leaves the setting off, as showGeofencingPrompt had set
     * it before launching that screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            // 257: home location setup started from the geofencing prompt
            if (257 == requestCode) {
                PPApp.settings.setGeofencingEnabled(PPApp.settings.getUserId(), true);
                geofencingToggle.setChecked(true);
                startService(new Intent(PPModesActivity.this, PPGeofencingService.class));
                geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
            }
        }
    }

    /**
     * Reads the scene-change result from the session and collects the friends affected through
     * shared devices and through devices that stopped sharing. Each list is deduplicated by user
     * id, keeping the first occurrence. The inner loop walks j downward so a removal never shifts
     * an index that is still to be checked. For example, ids [5,7,5,9,7] become [5,7,9,7] after
     * i=0 and [5,7,9] after i=1. If either list is non-empty the sharing dialog opens; otherwise
     * the screen closes.
     */
    private void checkFriendSharing() {
        PPSceneChangeResultModel scr = UserSessionManager.getInstance().getSceneChangeResult();
        List<PPFriendsInfoModel> shareFriends = new ArrayList<>();
        List<PPSceneChangeModel> shareDevices = scr.getSharedDevices();
        for (PPSceneChangeModel shareModel : shareDevices) {
            shareFriends.addAll(shareModel.getFriends());
        }
        for (int i = 0; i < shareFriends.size(); i++) {
            for (int j = shareFriends.size() - 1; j > i; j--) {
                if (shareFriends.get(i).getUserID() == shareFriends.get(j).getUserID()) {
                    shareFriends.remove(j);
                }
            }
        }

        List<PPFriendsInfoModel> stopFriends = new ArrayList<>();
        List<PPSceneChangeModel> stopDevices = scr.getStopSharingDevices();
        for (PPSceneChangeModel stopModel : stopDevices) {
            stopFriends.addAll(stopModel.getFriends());
        }
        for (int i = 0; i < stopFriends.size(); i++) {
            for (int j = stopFriends.size() - 1; j > i; j--) {
                if (stopFriends.get(i).getUserID() == stopFriends.get(j).getUserID()) {
                    stopFriends.remove(j);
                }
            }
        }

        // After a mode change, this empties the list returned by FriendsManager.getFriendsList().
        if (needsRefresh) {
            FriendsManager.getInstance().getFriendsList().clear();
        }
        if (shareFriends.size() > 0 || stopFriends.size() > 0) {
            showSharingDialog(shareFriends, stopFriends);
        } else {
            finish();
        }
    }

    /**
     * Chooses the title from the mode and armedState. When armedState is 2, HOME uses the disarmed
     * title, AWAY and VACATION use the fully armed title, and SLEEP and STAY use the partly armed
     * title. For any other armedState, HOME, SLEEP and STAY use the home title, and AWAY and
     * VACATION use the away title. TEST or an unknown mode leaves the title as it was.
     */
    private void updateModeTitle(final String state) {
        if ("HOME".equals(state)) {
            if (armedState == 2) {
                modeTitle.setText(getString(R.string.modes_disarmed_title));
            } else {
                modeTitle.setText(getString(R.string.home_mode_title));
            }
        } else if ("AWAY".equals(state)) {
            if (armedState == 2) {
                modeTitle.setText(getString(R.string.modes_fullarmed_title));
            } else {
                modeTitle.setText(getString(R.string.away_mode_title));
            }
        } else if ("VACATION".equals(state)) {
            if (armedState == 2) {
                modeTitle.setText(getString(R.string.modes_fullarmed_title));
            } else {
                modeTitle.setText(getString(R.string.away_mode_title));
            }
        } else if ("SLEEP".equals(state)) {
            if (armedState == 2) {
                modeTitle.setText(getString(R.string.modes_partarmed_title));
            } else {
                modeTitle.setText(getString(R.string.home_mode_title));
            }
        } else if ("STAY".equals(state)) {
            if (armedState == 2) {
                modeTitle.setText(getString(R.string.modes_partarmed_title));
            } else {
                modeTitle.setText(getString(R.string.home_mode_title));
            }
        }
    }

    /**
     * Shows the five sub labels only when armedState is 2 and hides them otherwise. The test row's
     * sub label is never touched here.
     */
    private void updateSubLabels() {
        if (armedState == 2) {
            homeSubLabel.setVisibility(View.VISIBLE);
            awaySubLabel.setVisibility(View.VISIBLE);
            vacationSubLabel.setVisibility(View.VISIBLE);
            sleepSubLabel.setVisibility(View.VISIBLE);
            staySubLabel.setVisibility(View.VISIBLE);
        } else {
            homeSubLabel.setVisibility(View.GONE);
            awaySubLabel.setVisibility(View.GONE);
            vacationSubLabel.setVisibility(View.GONE);
            sleepSubLabel.setVisibility(View.GONE);
            staySubLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a non-cancelable error dialog, so back cannot close it; its only button finishes the
     * activity. The dialog is stored in errorDialog so onDestroy can dismiss it.
     */
    private void showErrorDialog(final String msg) {
        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(msg);
        alt_bld.setCancelable(false);
        alt_bld.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                finish();
            }
        });
        errorDialog = alt_bld.create();
        errorDialog.show();
    }

    /**
     * Asks the user to allow location use. On yes, the location service is checked first in both
     * branches. If the home location still needs setting up, the toggle and setting are turned off
     * and the geofencing screen is opened for result 257; onActivityResult turns geofencing on
     * only if that screen returns RESULT_OK. Otherwise geofencing is enabled right away and the
     * service is started. On no, the toggle is just unchecked.
     */
    private void showGeofencingPrompt() {

        new AlertDialog.Builder(context)
                .setTitle(String.format(context.getString(R.string.prompt_geofencing_title), context.getString(R.string.app_name)))
                .setMessage(String.format(context.getString(R.string.prompt_geofencing_message), context.getString(R.string.app_name)))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (PPApp.settings.needsHomeLocationSetup(PPApp.settings.getUserId())) {
                            if (!AppUtils.isLocationServiceEnabled(context)) {
                                showLocationSettingsPrompt();
                            } else {
                                geofencingToggle.setChecked(false);
                                PPApp.settings.setGeofencingEnabled(PPApp.settings.getUserId(), false);
                                final Intent in = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                                in.putExtra("IS_GEOFENCING_TOGGLED", true);
                                in.putExtra("PPA_IS_INIT_HOME_LOCATION", true);
                                startActivityForResult(in, 257);
                            }
                        } else {
                            if (!AppUtils.isLocationServiceEnabled(context)) {
                                showLocationSettingsPrompt();
                            } else {
                                PPApp.settings.setGeofencingEnabled(PPApp.settings.getUserId(), true);
                                final Intent in = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                                in.putExtra("IS_GEOFENCING_TOGGLED", true);
                                startActivity(in);
                                startService(new Intent(PPModesActivity.this, PPGeofencingService.class));
                                geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
                            }

                        }
                        // Stored after any yes, including when the location prompt was shown
                        // instead. A later attempt therefore skips this prompt and goes straight
                        // to the location check.
                        PPApp.settings.setPermissionAccepted(PPApp.settings.getUserId(), "Location", true);


                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PPModesActivity.this.geofencingToggle.setChecked(false);
                    }
                })
                .show();
    }

    /**
     * Both buttons uncheck the toggle without changing the stored setting. The positive button
     * also opens the system location settings. When the user returns, onResume sets the toggle
     * from the setting again.
     */
    private void showLocationSettingsPrompt() {
        new AlertDialog.Builder(context)
                .setMessage(String.format(context.getString(R.string.turn_on_location_service), context.getString(R.string.app_name)))
                .setPositiveButton(R.string.setting_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        geofencingToggle.setChecked(false);
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                geofencingToggle.setChecked(false);
            }
        }).show();
    }

    /**
     * Builds the sharing summary. First, anyone in both lists is removed from the stopped list
     * using the model's equals, which changes the caller's list. The message gives the share count
     * with a singular or plural label, then either the single stopped friend's name or the stopped
     * count. With three shared and none stopped, it reads the sharing text, then "3", a space, and
     * the plural label. The dialog is cancelable, so back closes only the dialog, while its button
     * finishes the activity.
     */
    public void showSharingDialog(List<PPFriendsInfoModel> sharedList, List<PPFriendsInfoModel> stoppedList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final StringBuilder sb = new StringBuilder();

        if (stoppedList != null && sharedList != null) {
            stoppedList.removeAll(sharedList);
        }

        int shareCount = sharedList.size();
        if (shareCount > 0) {
            sb.append(getString(R.string.msg_now_sharing_device_alert));
            sb.append(shareCount);
            if (shareCount == 1) {
                sb.append(" ").append(getString(R.string.label_person));
            } else {
                sb.append(" ").append(getString(R.string.label_people));
            }
        }

        int stopCount = stoppedList.size();
        if (stopCount > 0) {
            sb.append(getString(R.string.msg_not_sharing_device_alert));
            if (stopCount == 1) {
                PPFriendsInfoModel friend = stoppedList.get(0);
                if (friend != null) {
                    // A single stopped friend is named, followed by a blank line before the
                    // closing text; a null entry adds nothing.
                    sb.append(" ").append(friend.getFullName()).append('\n').append('\n');
                }
            } else {
                sb.append(stopCount);
                sb.append(" ").append(getString(R.string.label_people));
            }
        }

        sb.append(getString(R.string.msg_tab_into_friends));
        builder.setMessage(sb.toString()).setCancelable(true).setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                finish();
            }
        });

        sharingDialog = builder.create();
        sharingDialog.show();
    }
}
