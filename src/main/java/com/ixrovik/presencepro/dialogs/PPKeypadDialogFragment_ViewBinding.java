/*
 * Binds the views of a keypad dialog's layout to PPKeypadDialogFragment fields and clears them
 * again. The constructor looks up each view by resource id under the given root View and stores it
 * on the target. unbind drops the target reference and then nulls every field the constructor set.
 * The constructor needs the dialog's view to exist already, and unbind may run only once per
 * instance.
 */
package com.ixrovik.presencepro.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixrovik.innogy.R;

/**
 * Implements Butterknife's Unbinder so the fragment can release all of these views with one unbind
 * call.
 */
public class PPKeypadDialogFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; it becomes null after unbind, which is how a second unbind is
   * detected.
   */
  private PPKeypadDialogFragment target;

  /**
   * Butterknife's findRequiredView and findRequiredViewAsType throw IllegalStateException naming
   * the quoted field when an id is absent, and the typed form also throws when the view is not of
   * the given class, so a layout lacking any of these ids fails here rather than on first use.
   */
  public PPKeypadDialogFragment_ViewBinding(PPKeypadDialogFragment target, View source) {
    this.target = target;

    // Containers for the whole keypad and for the row of mode controls.
    target.m_KeypadLayout = Utils.findRequiredViewAsType(source, R.id.layout_keypad, "field 'm_KeypadLayout'", RelativeLayout.class);
    target.m_LayoutModes = Utils.findRequiredViewAsType(source, R.id.ll_modes, "field 'm_LayoutModes'", LinearLayout.class);
    // Each mode (home, away, sleep, vacation, stay, test) has a label view and a separate mask
    // view, both looked up as TextView, so the layout must declare them as TextView or a subclass.
    target.m_ivHome = Utils.findRequiredViewAsType(source, R.id.iv_home, "field 'm_ivHome'", TextView.class);
    target.m_ivHomeMask = Utils.findRequiredViewAsType(source, R.id.iv_home_mask, "field 'm_ivHomeMask'", TextView.class);
    target.m_ivAway = Utils.findRequiredViewAsType(source, R.id.iv_away, "field 'm_ivAway'", TextView.class);
    target.m_ivAwayMask = Utils.findRequiredViewAsType(source, R.id.iv_away_mask, "field 'm_ivAwayMask'", TextView.class);
    target.m_ivSleep = Utils.findRequiredViewAsType(source, R.id.iv_sleep, "field 'm_ivSleep'", TextView.class);
    target.m_ivSleepMask = Utils.findRequiredViewAsType(source, R.id.iv_sleep_mask, "field 'm_ivSleepMask'", TextView.class);
    target.m_ivVacation = Utils.findRequiredViewAsType(source, R.id.iv_vacation, "field 'm_ivVacation'", TextView.class);
    target.m_ivVacationMask = Utils.findRequiredViewAsType(source, R.id.iv_vacation_mask, "field 'm_ivVacationMask'", TextView.class);
    target.m_ivStay = Utils.findRequiredViewAsType(source, R.id.iv_stay, "field 'm_ivStay'", TextView.class);
    target.m_ivStayMask = Utils.findRequiredViewAsType(source, R.id.iv_stay_mask, "field 'm_ivStayMask'", TextView.class);
    target.m_ivTest = Utils.findRequiredViewAsType(source, R.id.iv_test, "field 'm_ivTest'", TextView.class);
    target.m_ivTestMask = Utils.findRequiredViewAsType(source, R.id.iv_test_mask, "field 'm_ivTestMask'", TextView.class);
    // The more-options control is looked up as ImageView, unlike the mode views above.
    target.m_ivMore = Utils.findRequiredViewAsType(source, R.id.iv_more_option, "field 'm_ivMore'", ImageView.class);
    // One container per mode, each looked up as LinearLayout, so the layout must use that class or
    // a subclass for these ids.
    target.m_rlHome = Utils.findRequiredViewAsType(source, R.id.rl_home, "field 'm_rlHome'", LinearLayout.class);
    target.m_rlAway = Utils.findRequiredViewAsType(source, R.id.rl_away, "field 'm_rlAway'", LinearLayout.class);
    target.m_rlSleep = Utils.findRequiredViewAsType(source, R.id.rl_sleep, "field 'm_rlSleep'", LinearLayout.class);
    target.m_rlVacation = Utils.findRequiredViewAsType(source, R.id.rl_vacation, "field 'm_rlVacation'", LinearLayout.class);
    target.m_rlStay = Utils.findRequiredViewAsType(source, R.id.rl_stay, "field 'm_rlStay'", LinearLayout.class);
    target.m_rlTest = Utils.findRequiredViewAsType(source, R.id.rl_test, "field 'm_rlTest'", LinearLayout.class);
    // Bound without a type, so these are plain View references and any view class in the layout is
    // accepted.
    target.m_rlOtherModes = Utils.findRequiredView(source, R.id.rl_other_modes, "field 'm_rlOtherModes'");
    target.m_rlMore = Utils.findRequiredView(source, R.id.rl_more, "field 'm_rlMore'");
    target.m_btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'm_btnBack'", ImageView.class);
    target.m_tvKeypadToggle = Utils.findRequiredViewAsType(source, R.id.tv_keypad_toggle, "field 'm_tvKeypadToggle'", TextView.class);
    target.m_tvModeMessage = Utils.findRequiredViewAsType(source, R.id.tv_keypad_mode_message, "field 'm_tvModeMessage'", TextView.class);
    // Sub-labels for each mode; their order differs from the labels above, which has no effect
    // because each is matched by id.
    target.m_tvHomeSub = Utils.findRequiredViewAsType(source, R.id.tv_home_sub, "field 'm_tvHomeSub'", TextView.class);
    target.m_tvAwaySub = Utils.findRequiredViewAsType(source, R.id.tv_away_sub, "field 'm_tvAwaySub'", TextView.class);
    target.m_tvVacationSub = Utils.findRequiredViewAsType(source, R.id.tv_vacation_sub, "field 'm_tvVacationSub'", TextView.class);
    target.m_tvStaySub = Utils.findRequiredViewAsType(source, R.id.tv_stay_sub, "field 'm_tvStaySub'", TextView.class);
    target.m_tvSleepSub = Utils.findRequiredViewAsType(source, R.id.tv_sleep_sub, "field 'm_tvSleepSub'", TextView.class);
    target.m_tvTestSub = Utils.findRequiredViewAsType(source, R.id.tv_test_sub, "field 'm_tvTestSub'", TextView.class);
    // Two entry panels, one for a code and one for a password, bound as untyped views.
    target.m_KeypadLayoutCode = Utils.findRequiredView(source, R.id.layout_code, "field 'm_KeypadLayoutCode'");
    target.m_KeypadLayoutPassword = Utils.findRequiredView(source, R.id.layout_password, "field 'm_KeypadLayoutPassword'");
    // The password field is looked up as TextView, so an EditText in the layout also satisfies it.
    target.m_tvEmail = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'm_tvEmail'", TextView.class);
    target.m_etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'm_etPassword'", TextView.class);
    target.m_tvOkay = Utils.findRequiredViewAsType(source, R.id.tv_okay, "field 'm_tvOkay'", TextView.class);
    target.m_tvCircle1 = Utils.findRequiredViewAsType(source, R.id.circle_1, "field 'm_tvCircle1'", TextView.class);
    target.m_tvCircle2 = Utils.findRequiredViewAsType(source, R.id.circle_2, "field 'm_tvCircle2'", TextView.class);
    target.m_tvCircle3 = Utils.findRequiredViewAsType(source, R.id.circle_3, "field 'm_tvCircle3'", TextView.class);
    target.m_tvCircle4 = Utils.findRequiredViewAsType(source, R.id.circle_4, "field 'm_tvCircle4'", TextView.class);
    // Digit keys plus clear and back keys, all bound untyped so any view class works; the order is
    // 1 to 9, clear, 0, back.
    target.m_tvKeypad1 = Utils.findRequiredView(source, R.id.keypad_1, "field 'm_tvKeypad1'");
    target.m_tvKeypad2 = Utils.findRequiredView(source, R.id.keypad_2, "field 'm_tvKeypad2'");
    target.m_tvKeypad3 = Utils.findRequiredView(source, R.id.keypad_3, "field 'm_tvKeypad3'");
    target.m_tvKeypad4 = Utils.findRequiredView(source, R.id.keypad_4, "field 'm_tvKeypad4'");
    target.m_tvKeypad5 = Utils.findRequiredView(source, R.id.keypad_5, "field 'm_tvKeypad5'");
    target.m_tvKeypad6 = Utils.findRequiredView(source, R.id.keypad_6, "field 'm_tvKeypad6'");
    target.m_tvKeypad7 = Utils.findRequiredView(source, R.id.keypad_7, "field 'm_tvKeypad7'");
    target.m_tvKeypad8 = Utils.findRequiredView(source, R.id.keypad_8, "field 'm_tvKeypad8'");
    target.m_tvKeypad9 = Utils.findRequiredView(source, R.id.keypad_9, "field 'm_tvKeypad9'");
    target.m_tvKeypadClear = Utils.findRequiredView(source, R.id.keypad_clear, "field 'm_tvKeypadClear'");
    target.m_tvKeypad0 = Utils.findRequiredView(source, R.id.keypad_0, "field 'm_tvKeypad0'");
    target.m_tvKeypadBack = Utils.findRequiredView(source, R.id.keypad_back, "field 'm_tvKeypadBack'");
    // Separate TextViews for the clear and back icons, distinct from the key views bound above.
    target.m_KeypadClearIcon = Utils.findRequiredViewAsType(source, R.id.tv_keypad_clear, "field 'm_KeypadClearIcon'", TextView.class);
    target.m_KeypadBackIcon = Utils.findRequiredViewAsType(source, R.id.tv_keypad_back, "field 'm_KeypadBackIcon'", TextView.class);
  }

  @Override
  public void unbind() {
    // Reads the target into a local first so the field can be nulled before the fragment's fields
    // are cleared.
    PPKeypadDialogFragment target = this.target;
    // A second unbind finds target already null and throws, so callers must unbind exactly once
    // per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every view field the constructor set, in the same order, so the fragment holds no
    // views after unbind; any field added to the constructor needs a matching line here.
    target.m_KeypadLayout = null;
    target.m_LayoutModes = null;
    target.m_ivHome = null;
    target.m_ivHomeMask = null;
    target.m_ivAway = null;
    target.m_ivAwayMask = null;
    target.m_ivSleep = null;
    target.m_ivSleepMask = null;
    target.m_ivVacation = null;
    target.m_ivVacationMask = null;
    target.m_ivStay = null;
    target.m_ivStayMask = null;
    target.m_ivTest = null;
    target.m_ivTestMask = null;
    target.m_ivMore = null;
    target.m_rlHome = null;
    target.m_rlAway = null;
    target.m_rlSleep = null;
    target.m_rlVacation = null;
    target.m_rlStay = null;
    target.m_rlTest = null;
    target.m_rlOtherModes = null;
    target.m_rlMore = null;
    target.m_btnBack = null;
    target.m_tvKeypadToggle = null;
    target.m_tvModeMessage = null;
    target.m_tvHomeSub = null;
    target.m_tvAwaySub = null;
    target.m_tvVacationSub = null;
    target.m_tvStaySub = null;
    target.m_tvSleepSub = null;
    target.m_tvTestSub = null;
    target.m_KeypadLayoutCode = null;
    target.m_KeypadLayoutPassword = null;
    target.m_tvEmail = null;
    target.m_etPassword = null;
    target.m_tvOkay = null;
    target.m_tvCircle1 = null;
    target.m_tvCircle2 = null;
    target.m_tvCircle3 = null;
    target.m_tvCircle4 = null;
    target.m_tvKeypad1 = null;
    target.m_tvKeypad2 = null;
    target.m_tvKeypad3 = null;
    target.m_tvKeypad4 = null;
    target.m_tvKeypad5 = null;
    target.m_tvKeypad6 = null;
    target.m_tvKeypad7 = null;
    target.m_tvKeypad8 = null;
    target.m_tvKeypad9 = null;
    target.m_tvKeypadClear = null;
    target.m_tvKeypad0 = null;
    target.m_tvKeypadBack = null;
    target.m_KeypadClearIcon = null;
    target.m_KeypadBackIcon = null;
  }
}
