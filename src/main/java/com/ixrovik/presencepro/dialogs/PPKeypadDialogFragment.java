/*
 * Runs a full-screen dialog where the user picks a security mode and confirms it with a four-digit
 * code or an account password. On creation it reads the current mode from the mode manager and
 * highlights that row. Picking a different row switches to the keypad. Digits collect in
 * pinBuffer; the fourth digit checks the code against stored PINs, and a match submits the chosen
 * mode. Results come back asynchronously through onSuccess/onFailure on a handler registered under
 * TAG in onAttach and removed in onDestroyView. Wrong entries shake the keypad and, from the third
 * failure on, block input for a growing time.
 */
package com.ixrovik.presencepro.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.sound.SoundManager;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.data.UserData;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.List;

/**
 * Dialog showing the customer the keycode pad for a virtuoso Location.
 */
public class PPKeypadDialogFragment extends DialogFragment implements ResponseListener {

    /**
     * Serves as the key the handler is registered under with both managers, and as the tag passed
     * with each request, so register and unregister must use the same value.
     */
    public static final String TAG = PPKeypadDialogFragment.class.getSimpleName();

    /**
     * The ten digit keys, back and clear all route to keypadClickListener, which tells them apart
     * by view id.
     */
    @BindView(R.id.keypad_0)
    View m_tvKeypad0;
    @BindView(R.id.keypad_1)
    View m_tvKeypad1;
    @BindView(R.id.keypad_2)
    View m_tvKeypad2;
    @BindView(R.id.keypad_3)
    View m_tvKeypad3;
    @BindView(R.id.keypad_4)
    View m_tvKeypad4;
    @BindView(R.id.keypad_5)
    View m_tvKeypad5;
    @BindView(R.id.keypad_6)
    View m_tvKeypad6;
    @BindView(R.id.keypad_7)
    View m_tvKeypad7;
    @BindView(R.id.keypad_8)
    View m_tvKeypad8;
    @BindView(R.id.keypad_9)
    View m_tvKeypad9;
    @BindView(R.id.keypad_back)
    View m_tvKeypadBack;
    @BindView(R.id.keypad_clear)
    View m_tvKeypadClear;

    @BindView(R.id.tv_email)
    TextView m_tvEmail;
    @BindView(R.id.tv_keypad_mode_message)
    TextView m_tvModeMessage;
    @BindView(R.id.tv_keypad_clear)
    TextView m_KeypadClearIcon;
    @BindView(R.id.tv_keypad_back)
    TextView m_KeypadBackIcon;
    @BindView(R.id.et_password)
    TextView m_etPassword;

    /**
     * The four circles show how many digits are in pinBuffer; updateCircles fills the first n for
     * a buffer of length n.
     */
    @BindView(R.id.circle_1)
    TextView m_tvCircle1;
    @BindView(R.id.circle_2)
    TextView m_tvCircle2;
    @BindView(R.id.circle_3)
    TextView m_tvCircle3;
    @BindView(R.id.circle_4)
    TextView m_tvCircle4;

    /**
     * The whole keypad area, shaken by shake() when a code or password is rejected or the request
     * case 127 fails.
     */
    @BindView(R.id.layout_keypad)
    RelativeLayout m_KeypadLayout;
    /**
     * The code and password layouts are shown one at a time, chosen by codeMode in showKeypad and
     * toggleKeypadType.
     */
    @BindView(R.id.layout_code)
    View m_KeypadLayoutCode;
    @BindView(R.id.layout_password)
    View m_KeypadLayoutPassword;

    /**
     * The list of mode rows, hidden by showKeypad once the user picks a new mode.
     */
    @BindView(R.id.ll_modes)
    LinearLayout m_LayoutModes;

    @BindView(R.id.rl_home)
    LinearLayout m_rlHome;
    @BindView(R.id.rl_away)
    LinearLayout m_rlAway;
    @BindView(R.id.rl_vacation)
    LinearLayout m_rlVacation;
    @BindView(R.id.rl_sleep)
    LinearLayout m_rlSleep;
    @BindView(R.id.rl_stay)
    LinearLayout m_rlStay;
    @BindView(R.id.rl_test)
    LinearLayout m_rlTest;
    /**
     * Container for the rows beyond HOME and AWAY, collapsed or expanded by the rl_more row or by
     * applyModeState.
     */
    @BindView(R.id.rl_other_modes)
    View m_rlOtherModes;
    @BindView(R.id.rl_more)
    View m_rlMore;

    @BindView(R.id.tv_home_sub)
    TextView m_tvHomeSub;
    @BindView(R.id.tv_away_sub)
    TextView m_tvAwaySub;
    @BindView(R.id.tv_vacation_sub)
    TextView m_tvVacationSub;
    @BindView(R.id.tv_stay_sub)
    TextView m_tvStaySub;
    @BindView(R.id.tv_sleep_sub)
    TextView m_tvSleepSub;
    @BindView(R.id.tv_test_sub)
    TextView m_tvTestSub;
    @BindView(R.id.iv_more_option)
    ImageView m_ivMore;

    /**
     * Each mode icon has a mask view drawn over it; applyModeState gives the selected mode's mask
     * one glyph and all others another.
     */
    @BindView(R.id.iv_home)
    TextView m_ivHome;
    @BindView(R.id.iv_home_mask)
    TextView m_ivHomeMask;
    @BindView(R.id.iv_away)
    TextView m_ivAway;
    @BindView(R.id.iv_away_mask)
    TextView m_ivAwayMask;
    @BindView(R.id.iv_vacation)
    TextView m_ivVacation;
    @BindView(R.id.iv_vacation_mask)
    TextView m_ivVacationMask;
    @BindView(R.id.iv_sleep)
    TextView m_ivSleep;
    @BindView(R.id.iv_sleep_mask)
    TextView m_ivSleepMask;
    @BindView(R.id.iv_stay)
    TextView m_ivStay;
    @BindView(R.id.iv_stay_mask)
    TextView m_ivStayMask;
    @BindView(R.id.iv_test)
    TextView m_ivTest;
    @BindView(R.id.iv_test_mask)
    TextView m_ivTestMask;
    @BindView(R.id.tv_okay)
    TextView m_tvOkay;
    @BindView(R.id.tv_keypad_toggle)
    TextView m_tvKeypadToggle;
    @BindView(R.id.btn_back)
    ImageView m_btnBack;

    /**
     * Kept from onAttach because shake and the lockout progress dialog need a Context.
     */
    private Context context;
    private final UserSessionManager modeManager = UserSessionManager.getInstance();
    private final ConfigManager userManager = ConfigManager.getInstance();
    /**
     * Receives the managers' callbacks and routes them to onSuccess/onFailure; it also runs the
     * delayed lockoutRunnable.
     */
    private final ResponseHandler uiHandler = new ResponseHandler(this);
    /**
     * Holds the digits typed so far; onKeyPressed keeps it at four characters or fewer.
     */
    private StringBuilder pinBuffer;
    private SoundManager soundPlayer = SoundManager.getInstance();
    //indicate key pad on state
    private boolean modeChanged = false;
    /**
     * Mirrors the selected row so that tapping the row already selected does nothing;
     * applyModeState and the row clicks keep it in step with modeIndex.
     */
    private String currentMode = "HOME";
    private Dialog dialog = null;
    /**
     * Index of the chosen mode: 0 HOME, 1 AWAY, 2 VACATION, 3 SLEEP, 4 STAY, 5 TEST, used by
     * submitMode and updateCodeModeMessage.
     */
    private int modeIndex = 0;
    private boolean codeMode = true; //true = code/false password

    /**
     * Counts rejected codes and passwords; scheduleLockout only ever increases it.
     */
    private int failedAttempts = 0;

    /**
     * Registers with the managers as soon as the fragment attaches, before the dialog is built, so
     * the user-properties reply can arrive while the views are still being set up.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        register();
    }

    private void register() {

        modeManager.registerHandler(uiHandler, TAG);
        userManager.registerHandler(uiHandler, TAG);
        // The reply arrives as onSuccess case 201, which copies the numeric and duress codes into
        // the session user data as a fallback for isCodeValid.
        userManager.requestUserProperties(TAG);
        //Initialize pin buffer
        if (pinBuffer == null) {
            pinBuffer = new StringBuilder();
        }
    }

    /**
     * Mirrors register; called from onDestroyView so the managers stop calling back into views
     * that are going away.
     */
    private void unregister() {
        modeManager.unregisterHandler(TAG);
        userManager.unregisterHandler(TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sets the content before binding, because ButterKnife looks the bound views up inside the
        // dialog.
        dialog.setContentView(R.layout.keypad);
        // Stretches the dialog window over the full screen in both directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Must run after setContentView and before any m_ field is used; otherwise the fields are
        // still null.
        ButterKnife.bind(this, dialog);

        // Icons are drawn as glyphs from the app's icon typeface, so each icon view gets that
        // typeface and a single-character text.
        m_KeypadBackIcon.setTypeface(PPApp.iconTypeface);
        m_KeypadBackIcon.setText("\uea0b");

        m_KeypadClearIcon.setTypeface(PPApp.iconTypeface);
        m_KeypadClearIcon.setText("\uea35");

        m_tvKeypadToggle.setTypeface(PPApp.iconTypeface);
        m_tvKeypadToggle.setText("\uea82");

        m_ivHome.setTypeface(PPApp.iconTypeface);
        m_ivHome.setText("\uea76");

        // The mask views get their glyph later, in applyModeState, depending on which mode is
        // selected.
        m_ivHomeMask.setTypeface(PPApp.iconTypeface);

        m_ivAway.setTypeface(PPApp.iconTypeface);
        m_ivAway.setText("\uea75");

        m_ivAwayMask.setTypeface(PPApp.iconTypeface);

        m_ivVacation.setTypeface(PPApp.iconTypeface);
        m_ivVacation.setText("\uea7b");

        m_ivVacationMask.setTypeface(PPApp.iconTypeface);

        m_ivSleep.setTypeface(PPApp.iconTypeface);
        m_ivSleep.setText("\uea79");

        m_ivSleepMask.setTypeface(PPApp.iconTypeface);

        m_ivStay.setTypeface(PPApp.iconTypeface);
        m_ivStay.setText("\uea8a");

        m_ivStayMask.setTypeface(PPApp.iconTypeface);

        m_ivTest.setTypeface(PPApp.iconTypeface);
        m_ivTest.setText("\uea7a");

        m_ivTestMask.setTypeface(PPApp.iconTypeface);

        // Every clickable view shares one listener; onClick switches on the view id.
        m_tvKeypad0.setOnClickListener(keypadClickListener);
        m_tvKeypad1.setOnClickListener(keypadClickListener);
        m_tvKeypad2.setOnClickListener(keypadClickListener);
        m_tvKeypad3.setOnClickListener(keypadClickListener);
        m_tvKeypad4.setOnClickListener(keypadClickListener);
        m_tvKeypad5.setOnClickListener(keypadClickListener);
        m_tvKeypad6.setOnClickListener(keypadClickListener);
        m_tvKeypad7.setOnClickListener(keypadClickListener);
        m_tvKeypad8.setOnClickListener(keypadClickListener);
        m_tvKeypad9.setOnClickListener(keypadClickListener);
        m_tvKeypadBack.setOnClickListener(keypadClickListener);
        m_tvKeypadClear.setOnClickListener(keypadClickListener);
        m_tvKeypadToggle.setOnClickListener(keypadClickListener);

        m_tvOkay.setOnClickListener(keypadClickListener);

        m_btnBack.setOnClickListener(keypadClickListener);

        // Shows the signed-in user's email from the session so the user knows whose password the
        // password mode expects.
        m_tvEmail.setText(SessionManager.getInstance().getUserData().getEmail());
        m_rlTest.setVisibility(View.VISIBLE);

        m_rlHome.setOnClickListener(keypadClickListener);
        m_rlAway.setOnClickListener(keypadClickListener);
        m_rlSleep.setOnClickListener(keypadClickListener);
        m_rlVacation.setOnClickListener(keypadClickListener);
        m_rlStay.setOnClickListener(keypadClickListener);
        m_rlTest.setOnClickListener(keypadClickListener);

        m_rlMore.setOnClickListener(keypadClickListener);

        m_btnBack.setOnClickListener(keypadClickListener);

        //Get current mode
        String sCurrentMode = modeManager.getCurrentMode();

        // The mode message is set before applyModeState; later, showKeypad replaces it with the
        // prompt from updateCodeModeMessage.
        updateModeMessage(sCurrentMode);
        applyModeState(sCurrentMode);
        showModeSubtitles();

        return dialog;
    }

    /**
     * Highlights the row for the given mode and sets currentMode and modeIndex to match. For HOME
     * and AWAY it keeps the extra rows collapsed behind the more row. For the other four it hides
     * the more row and expands the extra rows, because the selected row is among them. Any other
     * string changes nothing.
     */
    private void applyModeState(String sCurrentMode) {
        if ("HOME".equals(sCurrentMode)) {
            currentMode = "HOME";
            modeIndex = 0;
            m_ivHomeMask.setText("\uea88");
            m_ivHome.setTextColor(getResources().getColor(R.color.light_blue));

            m_ivAwayMask.setText("\uea89");
            m_ivAway.setTextColor(getResources().getColor(R.color.white));

            m_ivVacationMask.setText("\uea89");
            m_ivVacation.setTextColor(getResources().getColor(R.color.white));

            m_ivStayMask.setText("\uea89");
            m_ivStay.setTextColor(getResources().getColor(R.color.white));

            m_ivSleepMask.setText("\uea89");
            m_ivSleep.setTextColor(getResources().getColor(R.color.white));

            m_ivTestMask.setText("\uea89");
            m_ivTest.setTextColor(getResources().getColor(R.color.white));

            // The selected row gets a light background; the others keep the plain modes
            // background.
            m_rlHome.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            m_rlAway.setBackgroundResource(R.drawable.list_modes_bg);

            m_rlMore.setVisibility(View.VISIBLE);
            m_rlMore.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            m_ivMore.setImageResource(R.drawable.more_options_down);
            m_rlOtherModes.setVisibility(View.GONE);
        } else if ("AWAY".equals(sCurrentMode)) {
            currentMode = "AWAY";
            modeIndex = 1;
            m_ivHomeMask.setText("\uea89");
            m_ivHome.setTextColor(getResources().getColor(R.color.white));

            m_ivAwayMask.setText("\uea88");
            m_ivAway.setTextColor(getResources().getColor(R.color.light_blue));

            m_ivVacationMask.setText("\uea89");
            m_ivVacation.setTextColor(getResources().getColor(R.color.white));

            m_ivStayMask.setText("\uea89");
            m_ivStay.setTextColor(getResources().getColor(R.color.white));

            m_ivSleepMask.setText("\uea89");
            m_ivSleep.setTextColor(getResources().getColor(R.color.white));

            m_ivTestMask.setText("\uea89");
            m_ivTest.setTextColor(getResources().getColor(R.color.white));

            m_rlHome.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            m_rlAway.setBackgroundResource(R.drawable.list_bg);

            m_rlMore.setVisibility(View.VISIBLE);
            m_rlMore.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            m_ivMore.setImageResource(R.drawable.more_options_down);
            m_rlOtherModes.setVisibility(View.GONE);

        } else if ("VACATION".equals(sCurrentMode)) {
            currentMode = "VACATION";
            modeIndex = 2;
            m_ivHomeMask.setText("\uea89");
            m_ivHome.setTextColor(getResources().getColor(R.color.white));

            m_ivAwayMask.setText("\uea89");
            m_ivAway.setTextColor(getResources().getColor(R.color.white));

            m_ivVacationMask.setText("\uea88");
            m_ivVacation.setTextColor(getResources().getColor(R.color.light_blue));

            m_ivStayMask.setText("\uea89");
            m_ivStay.setTextColor(getResources().getColor(R.color.white));

            m_ivSleepMask.setText("\uea89");
            m_ivSleep.setTextColor(getResources().getColor(R.color.white));

            m_ivTestMask.setText("\uea89");
            m_ivTest.setTextColor(getResources().getColor(R.color.white));

            m_rlHome.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            m_rlAway.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlVacation.setBackgroundResource(R.drawable.list_bg);
            m_rlStay.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlSleep.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlTest.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);

            // The selected mode is among the extra rows, so they stay expanded and the more toggle
            // is hidden.
            m_rlMore.setVisibility(View.GONE);
            m_rlOtherModes.setVisibility(View.VISIBLE);

        } else if ("SLEEP".equals(sCurrentMode)) {
            currentMode = "SLEEP";
            modeIndex = 3;
            m_ivHomeMask.setText("\uea89");
            m_ivHome.setTextColor(getResources().getColor(R.color.white));

            m_ivAwayMask.setText("\uea89");
            m_ivAway.setTextColor(getResources().getColor(R.color.white));

            m_ivVacationMask.setText("\uea89");
            m_ivVacation.setTextColor(getResources().getColor(R.color.white));

            m_ivStayMask.setText("\uea89");
            m_ivStay.setTextColor(getResources().getColor(R.color.white));

            m_ivSleepMask.setText("\uea88");
            m_ivSleep.setTextColor(getResources().getColor(R.color.light_blue));

            m_ivTestMask.setText("\uea89");
            m_ivTest.setTextColor(getResources().getColor(R.color.white));

            m_rlHome.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            m_rlAway.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlVacation.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlStay.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlSleep.setBackgroundResource(R.drawable.list_bg);
            m_rlTest.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);

            m_rlMore.setVisibility(View.GONE);
            m_rlOtherModes.setVisibility(View.VISIBLE);

        } else if ("STAY".equals(sCurrentMode)) {
            currentMode = "STAY";
            modeIndex = 4;
            m_ivHomeMask.setText("\uea89");
            m_ivHome.setTextColor(getResources().getColor(R.color.white));

            m_ivAwayMask.setText("\uea89");
            m_ivAway.setTextColor(getResources().getColor(R.color.white));

            m_ivVacationMask.setText("\uea89");
            m_ivVacation.setTextColor(getResources().getColor(R.color.white));

            m_ivStayMask.setText("\uea88");
            m_ivStay.setTextColor(getResources().getColor(R.color.light_blue));

            m_ivSleepMask.setText("\uea89");
            m_ivSleep.setTextColor(getResources().getColor(R.color.white));

            m_ivTestMask.setText("\uea89");
            m_ivTest.setTextColor(getResources().getColor(R.color.white));

            m_rlHome.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            m_rlAway.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlVacation.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlStay.setBackgroundResource(R.drawable.list_bg);
            m_rlSleep.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlTest.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);

            m_rlMore.setVisibility(View.GONE);
            m_rlOtherModes.setVisibility(View.VISIBLE);
        } else if ("TEST".equals(sCurrentMode)) {
            currentMode = "TEST";
            modeIndex = 5;
            m_ivHomeMask.setText("\uea89");
            m_ivHome.setTextColor(getResources().getColor(R.color.white));

            m_ivAwayMask.setText("\uea89");
            m_ivAway.setTextColor(getResources().getColor(R.color.white));

            m_ivVacationMask.setText("\uea89");
            m_ivVacation.setTextColor(getResources().getColor(R.color.white));

            m_ivStayMask.setText("\uea89");
            m_ivStay.setTextColor(getResources().getColor(R.color.white));

            m_ivSleepMask.setText("\uea89");
            m_ivSleep.setTextColor(getResources().getColor(R.color.white));

            m_ivTestMask.setText("\uea88");
            m_ivTest.setTextColor(getResources().getColor(R.color.light_blue));

            m_rlHome.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            m_rlAway.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlVacation.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlStay.setBackgroundResource(R.drawable.list_modes_bg);
            m_rlSleep.setBackgroundResource(R.drawable.list_modes_bg);
            // TEST is the last row, so its highlight uses the light bottom-rounded shape instead
            // of the plain list background.
            m_rlTest.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
            m_rlMore.setVisibility(View.GONE);
            m_rlOtherModes.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregister();
    }

    /**
     * Maps the mode to a title: HOME to disarmed, AWAY and VACATION to full-armed, SLEEP and STAY
     * to part-armed; any other value keeps the current text.
     */
    private void updateModeMessage(String sCurrentMode) {
        if ("HOME".equals(sCurrentMode)) {
            m_tvModeMessage.setText(getString(R.string.modes_disarmed_title));
        } else if ("AWAY".equals(sCurrentMode)) {
            m_tvModeMessage.setText(getString(R.string.modes_fullarmed_title));
        } else if ("VACATION".equals(sCurrentMode)) {
            m_tvModeMessage.setText(getString(R.string.modes_fullarmed_title));
        } else if ("SLEEP".equals(sCurrentMode)) {
            m_tvModeMessage.setText(getString(R.string.modes_partarmed_title));
        } else if ("STAY".equals(sCurrentMode)) {
            m_tvModeMessage.setText(getString(R.string.modes_partarmed_title));
        }


    }

    /**
     * Shows the subtitles under the five main mode rows; the TEST subtitle's visibility is not
     * touched here.
     */
    private void showModeSubtitles() {
        m_tvHomeSub.setVisibility(View.VISIBLE);
        m_tvAwaySub.setVisibility(View.VISIBLE);
        m_tvVacationSub.setVisibility(View.VISIBLE);
        m_tvSleepSub.setVisibility(View.VISIBLE);
        m_tvStaySub.setVisibility(View.VISIBLE);
    }

    // save pin codes to SM
    public static void savePinCodes(String sNumericCode, String sDuressCode) {
        UserData SMData = SessionManager.getInstance().getUserData();
        String sNC = SMData.getNumericCode();
        String sDC = SMData.getDuressCode();

        if ((sNumericCode != null) && (!sNumericCode.isEmpty()) && (!sNumericCode.equals(sNC)))
            SMData.setNumericCode(sNumericCode);

        if ((sDuressCode != null) && (!sDuressCode.isEmpty()) && (!sDuressCode.equals(sDC)))
            SMData.setDuressCode(sDuressCode);
    }


    /**
     * Process a successful server call.
     */
    @Override
    public void onSuccess(int reqid, int t_ulParam1, int t_ulParam2, Object t_cResponse, String sTag) {
        switch (reqid) {
            case 127: {
                dismissDialog();
                Logger.debug(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
            }
            break;
            case 201: {
                // Reads the two codes from the user properties that just arrived and hands them to
                // savePinCodes.
                String sNC = userManager.getUserProperty("ppc.api.numericCode");
                String sDC = userManager.getUserProperty("ppc.api.duressCode");
                savePinCodes(sNC, sDC);
                Logger.debug(TAG, "REQ_GET_USER_PROPERTIES SUCCESS");
            }
            break;
            default:
                Logger.error(TAG, "Unhandled success result: " + reqid);
                break;
        }
    }


    /**
     * Process a failed server call.
     */
    @Override
    public void onFailure(int reqid, int t_ulParam1, int t_ulParam2, Object t_cResponse, String sTag) {
        switch (reqid) {
            case 127: {
                Logger.debug(TAG, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
                shake(m_KeypadLayout);
            }
            break;
            case 201: {
                Logger.error(TAG, "REQ_GET_USER_PROPERTIES FAILURE");
            }
            break;
            default:
                Logger.error(TAG, "Failed on server call: " + reqid);
                break;
        }
    }

    /**
     * Sends the mode picked by modeIndex under TAG, so the reply comes back to this fragment's
     * handler. An index outside 0 to 5 falls back to HOME.
     */
    private void submitMode() {
        switch (modeIndex) {
            case 0:
                modeManager.requestSetMode(TAG, "HOME");
                break;
            case 1:
                modeManager.requestSetMode(TAG, "AWAY");
                break;
            case 2:
                modeManager.requestSetMode(TAG, "VACATION");
                break;
            case 3:
                modeManager.requestSetMode(TAG, "SLEEP");
                break;
            case 4:
                modeManager.requestSetMode(TAG, "STAY");
                break;
            case 5:
                modeManager.requestSetMode(TAG, "TEST");
                break;
            default:
                modeManager.requestSetMode(TAG, "HOME");
                break;
        }
    }

    /**
     * Plays the error voice, shakes the keypad (which also empties pinBuffer) and counts the
     * failure toward the lockout.
     */
    private void onIncorrectCode() {
        soundPlayer.playSound("voices/incorrectcode_en.mp3");
        shake(m_KeypadLayout);
        scheduleLockout();
    }

    /**
     * Determine if the entered pin code is valid by comparing it to the valid pin list
     * that is stored in the user profile.
     *
     * @return True if the pin entered is valid.
     */
    private boolean isCodeValid() {
        String inputCode = pinBuffer.toString();

        //Use getUserProperties to get user's pin codes
        String numericCode = userManager.getUserProperty("ppc.api.numericCode");
        String duressCode = userManager.getUserProperty("ppc.api.duressCode");

        List<String> lstPins = userManager.getPinCodes();
        UserData sm = SessionManager.getInstance().getUserData();
        // A null or empty property falls back to the copy saved in the session by savePinCodes.
        if ((numericCode == null) || (numericCode.isEmpty()))
            numericCode = sm.getNumericCode();
        if ((duressCode == null) || (duressCode.isEmpty()))
            duressCode = sm.getDuressCode();
        lstPins.add(numericCode);
        lstPins.add(duressCode);
        for (String sPin : lstPins) {
            if (inputCode.equals(sPin)) {
                return true;
            }
        }
        return false;
    }

    // Keypad related

    private void checkCode() {
        if (isCodeValid()) {
            pinBuffer.setLength(0);
            updateCircles();
            submitMode();
        } else {
            onIncorrectCode();
        }
    }

    // Ok button pressed for password
    private void checkPassword() {
        UserData sm = SessionManager.getInstance().getUserData();
        String sPass = m_etPassword.getText().toString();
        String userPass = sm.getPassword();
        if (sPass == null || sPass.length() == 0) {
            onIncorrectCode();
            return;
        }
        if (userPass == null || userPass.length() == 0) {
            onIncorrectCode();
            return;
        }
        if (userPass.equals(sPass)) {
            submitMode();
        } else {
            onIncorrectCode();
        }
    }


    /**
     * Fills circles from the left to match the buffer length: length 2 gives two filled and two
     * outlined. A length outside 0 to 4 leaves the circles as they are.
     */
    private void updateCircles() {
        int iLength = pinBuffer.length();
        switch (iLength) {
            case 0: {
                m_tvCircle1.setBackgroundResource(R.drawable.bg_white_outline_circle);
                m_tvCircle2.setBackgroundResource(R.drawable.bg_white_outline_circle);
                m_tvCircle3.setBackgroundResource(R.drawable.bg_white_outline_circle);
                m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
            }
            break;

            case 1: {
                m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
                m_tvCircle2.setBackgroundResource(R.drawable.bg_white_outline_circle);
                m_tvCircle3.setBackgroundResource(R.drawable.bg_white_outline_circle);
                m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
            }
            break;
            case 2: {
                m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
                m_tvCircle2.setBackgroundResource(R.drawable.bg_white_circle);
                m_tvCircle3.setBackgroundResource(R.drawable.bg_white_outline_circle);
                m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
            }
            break;
            case 3: {
                m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
                m_tvCircle2.setBackgroundResource(R.drawable.bg_white_circle);
                m_tvCircle3.setBackgroundResource(R.drawable.bg_white_circle);
                m_tvCircle4.setBackgroundResource(R.drawable.bg_white_outline_circle);
            }
            break;
            case 4: {
                m_tvCircle1.setBackgroundResource(R.drawable.bg_white_circle);
                m_tvCircle2.setBackgroundResource(R.drawable.bg_white_circle);
                m_tvCircle3.setBackgroundResource(R.drawable.bg_white_circle);
                m_tvCircle4.setBackgroundResource(R.drawable.bg_white_circle);
            }
            break;
        }
    }

    /**
     * Plays a click, then applies the key: '<' drops the last digit, 'X' empties the buffer, and
     * anything else is appended. The circles are then redrawn, and a full buffer is checked. For
     * example, with "123" in the buffer, pressing 4 gives "1234", fills all four circles and calls
     * checkCode.
     */
    private void onKeyPressed(Character key) {
        // Click sound
        soundPlayer.playNow("voices/key_click.mp3");

        switch (key) {
            case '<':
                int iLength = pinBuffer.length();
                // Back on an empty buffer does nothing instead of setting a negative length.
                if (iLength > 0) {
                    pinBuffer.setLength(iLength - 1);
                }
                break;
            case 'X':
                pinBuffer.setLength(0);
                break;
            default:
                // A fifth digit is ignored while the buffer already holds four.
                if (pinBuffer.length() != 4) {
                    pinBuffer.append(key);
                }
                break;
        }

        updateCircles();


        // Reaching four digits triggers the check right away, with no OK button; on a failure,
        // shake empties the buffer again.
        if (pinBuffer.length() == 4) {
            checkCode();
        }
    }

    /**
     * Swaps the mode list for the keypad, showing the code or password layout according to
     * codeMode, and writes the matching prompt.
     */
    private void showKeypad() {
        m_LayoutModes.setVisibility(View.GONE);
        m_tvKeypadToggle.setVisibility(View.VISIBLE);
        if (codeMode) {
            m_KeypadLayoutPassword.setVisibility(View.GONE);
            m_KeypadLayoutCode.setVisibility(View.VISIBLE);
        } else {
            m_KeypadLayoutCode.setVisibility(View.GONE);
            m_KeypadLayoutPassword.setVisibility(View.VISIBLE);
        }
        updateCodeModeMessage();
    }

    /**
     * Flips codeMode, switches the toggle glyph and the visible layout, then rewrites the prompt
     * so it names code or password.
     */
    private void toggleKeypadType() {
        if (codeMode) {
            codeMode = false;
            m_tvKeypadToggle.setText("\uea83");
            m_KeypadLayoutCode.setVisibility(View.GONE);
            m_KeypadLayoutPassword.setVisibility(View.VISIBLE);

        } else {
            codeMode = true;
            m_tvKeypadToggle.setText("\uea82");
            m_KeypadLayoutCode.setVisibility(View.VISIBLE);
            m_KeypadLayoutPassword.setVisibility(View.GONE);
        }
        updateCodeModeMessage();
    }

    /**
     * Builds the prompt from the chosen mode and the input type. For example, modeIndex 3 with
     * codeMode true uses the perimeter-arm text filled with the general code string. Index 0 and
     * any unmatched index get the disarm text.
     */
    private void updateCodeModeMessage() {
        String sType;
        if (codeMode) {
            sType = getString(R.string.general_code);
        } else {
            sType = getString(R.string.general_password);
        }
        switch (modeIndex) {
            case 1:
            case 2:
                m_tvModeMessage.setText(getString(R.string.mode_keypad_arm, sType));
                break;
            case 3:
            case 4:
                m_tvModeMessage.setText(getString(R.string.mode_keypad_perimeter_arm, sType));
                break;
            case 5:
                m_tvModeMessage.setText(getString(R.string.mode_keypad_system_test, sType));
                break;
            default:
                m_tvModeMessage.setText(getString(R.string.mode_keypad_disarm, sType));
                break;
        }

    }

    /**
     * Single dispatcher for every view wired in onCreateDialog. Mode rows update currentMode,
     * modeIndex and modeChanged and open the keypad, but only when the mode differs from
     * currentMode. Keypad keys map to characters for onKeyPressed.
     */
    View.OnClickListener keypadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    // The dialog reference is set in onCreateDialog; the null check covers a click
                    // arriving before that.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
                case R.id.tv_keypad_toggle:
                    toggleKeypadType();
                    break;
                case R.id.rl_home:
                    if (!currentMode.equals("HOME")) {
                        currentMode = "HOME";
                        modeIndex = 0;
                        modeChanged = true;
                        showKeypad();
                    }
                    break;
                case R.id.rl_away:
                    if (!currentMode.equals("AWAY")) {
                        currentMode = "AWAY";
                        modeIndex = 1;
                        modeChanged = true;
                        showKeypad();


                    }
                    break;
                case R.id.rl_vacation:
                    if (!currentMode.equals("VACATION")) {
                        currentMode = "VACATION";
                        modeIndex = 2;
                        modeChanged = true;
                        showKeypad();

                    }
                    break;

                case R.id.rl_stay:
                    if (!currentMode.equals("STAY")) {
                        currentMode = "STAY";
                        modeIndex = 4;
                        modeChanged = true;
                        showKeypad();

                    }
                    break;
                case R.id.rl_sleep:

                    modeChanged = true;
                    if (!currentMode.equals("SLEEP")) {
                        currentMode = "SLEEP";
                        modeIndex = 3;
                        showKeypad();
                    }

                    break;
                case R.id.rl_test:
                    if (!currentMode.equals("TEST")) {
                        currentMode = "TEST";
                        modeIndex = 5;
                        modeChanged = true;
                        showKeypad();
                    }
                    break;
                // Expands or collapses the extra mode rows and flips the arrow image to match the
                // new state.
                case R.id.rl_more:
                    if (m_rlOtherModes.getVisibility() == View.VISIBLE) {
                        m_rlOtherModes.setVisibility(View.GONE);
                        m_ivMore.setImageResource(R.drawable.more_options_down);
                    } else {
                        m_rlOtherModes.setVisibility(View.VISIBLE);
                        m_ivMore.setImageResource(R.drawable.more_options_up);
                    }
                    break;
                // In password mode the OK button is the only way to submit; code mode submits
                // itself on the fourth digit.
                case R.id.tv_okay:
                    checkPassword();
                    break;
                case R.id.keypad_1:
                    onKeyPressed(Character.valueOf('1'));
                    break;
                case R.id.keypad_2:
                    onKeyPressed(Character.valueOf('2'));
                    break;
                case R.id.keypad_3:
                    onKeyPressed(Character.valueOf('3'));
                    break;
                case R.id.keypad_4:
                    onKeyPressed(Character.valueOf('4'));
                    break;
                case R.id.keypad_5:
                    onKeyPressed(Character.valueOf('5'));
                    break;
                case R.id.keypad_6:
                    onKeyPressed(Character.valueOf('6'));
                    break;
                case R.id.keypad_7:
                    onKeyPressed(Character.valueOf('7'));
                    break;
                case R.id.keypad_8:
                    onKeyPressed(Character.valueOf('8'));
                    break;
                case R.id.keypad_9:
                    onKeyPressed(Character.valueOf('9'));
                    break;
                // Clear and back use the special characters 'X' and '<', which onKeyPressed
                // handles instead of appending them.
                case R.id.keypad_clear:
                    onKeyPressed(Character.valueOf('X'));
                    break;
                case R.id.keypad_0:
                    onKeyPressed(Character.valueOf('0'));
                    break;
                case R.id.keypad_back:
                    onKeyPressed(Character.valueOf('<'));
                    break;

            }
        }
    };

    /**
     * Ends a lockout by dismissing the progress dialog that scheduleLockout showed.
     */
    private Runnable lockoutRunnable = new Runnable() {
        @Override
        public void run() {
            CommonDialog.dismissProgressDialog();
        }
    };

    // From the third failed attempt on, block input for a growing delay
    private void scheduleLockout() {
        ++failedAttempts;
        switch (failedAttempts) {
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                // Passes false as the second argument; the third failure blocks input for 5000 ms
                // until lockoutRunnable closes the dialog.
                CommonDialog.showProgressDialog(context, false);
                uiHandler.postDelayed(lockoutRunnable, 5000);
                break;
            default:
                int delay = (((failedAttempts - 3) * 2) + 5) * 1000;
                CommonDialog.showProgressDialog(context, false);
                uiHandler.postDelayed(lockoutRunnable, delay);
                break;

        }
    }

    /**
     * Closes the dialog on a successful mode change; a null check guards calls before
     * onCreateDialog has run.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Plays the shake animation on the given view and vibrates for 500 ms. It then empties
     * pinBuffer through onKeyPressed('X'), which also plays the click sound and resets the
     * circles.
     */
    public void shake(View v) {
        Animation shake = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.shake);
        v.startAnimation(shake);
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(500);
        onKeyPressed(Character.valueOf('X'));
    }
}
