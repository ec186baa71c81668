/*
 * Shows the Pro Video plan screen: users without the subscription get weekly, monthly and yearly
 * prices to buy, and subscribers get a member-since date and a cancel path. onResume registers the
 * shared ResponseHandler with DeviceStore and UserSessionManager and, on first show, requests the
 * software subscriptions. onSuccess then picks the layout from DeviceStore data and fires a
 * login-by-key request, whose answer closes the progress dialog. Tapping an option stores
 * selectedType and opens a confirm dialog whose positive button launches PPIAPWebViewActivity or
 * requests cancellation.
 */
package com.ixrovik.presencepro.views.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceStore;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPServicePlanAmountModel;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.models.PPServicePlanPriceModel;
import com.ixrovik.virtuoso.models.PPServicePlanSubscriptionModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity for subscribing to the Pro Video service plan or managing an existing subscription.
 * Different flows for whether or not the user is a pro one.
 */
public class PPGetProVideoActivity extends Activity implements ResponseListener {

  private static final String logTag = PPGetProVideoActivity.class.getSimpleName();
  private AlertDialog.Builder dialogBuilder;
  private LinearLayout sevenDayLayout = null;
  private LinearLayout monthlyLayout = null;
  private LinearLayout yearlyLayout = null;
  private RelativeLayout btnGroup = null;
  private RelativeLayout loadingLayout = null;
  private Button backButton = null;
  private Button cancelSubscriptionButton = null;
  private Button howToCancelButton = null;
  private TextView proIcon = null;

  private ImageView presenceProLogo = null;
  private TextView gladToHaveText = null;
  private TextView getVideoText = null;

  private TextView choosePlanText = null;
  private TextView memberSinceText = null;

  private TextView weeklyPriceView = null;
  private TextView monthlyPriceView = null;
  private TextView yearlyPriceView = null;
  private TextView noticeIosUserText = null;
  /**
   * Price type codes matched against PPServicePlanPriceModel.getType(); being final ints with
   * constant values, they can serve as case labels in dialogClickListener.
   */
  private final int weeklyType = 1;
  private final int monthlyType = 3;
  private final int yearlyType = 4;
  /**
   * Only a marker stored in selectedType so the dialog callback can tell the cancel dialog from a
   * purchase; it is never looked up as a price type.
   */
  private final int cancelType = 10;
  private final String serviceProVideo = "Pro Video";
  private final String serviceCloudStorage = "Cloud Storage";
  private final String serviceProEnergy = "Pro Energy";
  private final String serviceProCape = "Pro Cape";
  private final String serviceTestPlan = "Test Plan";
  private final String serviceProSecurity = "Pro Security";
  private String weeklyPriceText = null;
  private String monthlyPriceText = null;
  private String yearlyPriceText = null;
  /**
   * Written by clickListener just before a dialog is shown and read by dialogClickListener when a
   * button is pressed; it stays 0 until an option is tapped.
   */
  private int selectedType = 0;

  /* Set once the subscriptions are loaded or requested, so onResume does not request them again */
  private boolean dataLoaded = false;
  /**
   * Starts from the intent extra in bindViews and is replaced when subscriptions arrive; it picks
   * the layout shown while loading and the result code sent by the back button.
   */
  private boolean isProUser = false;
  /**
   * Payment type of the first Pro Video subscription; it must be set before applyProState(true),
   * which reads it to choose between the cancel button and the iOS notice.
   */
  private int paymentType = 0;

  /**
   * Handler that receives the responses of the managers.
   */
  private final ResponseHandler handler = new ResponseHandler(this);

  /**
   * Instance of Manager to handle DeviceStore operations relevant to plan.
   */
  private final DeviceStore planManager = DeviceStore.getInstance();

  /**
   * Instance of Manager to handle UserSessionStore operations.
   */
  private final UserSessionManager userManager = UserSessionManager.getInstance();

  /**
   * Set cont. view and bind 'onClickListener' with controls.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView, otherwise the framework throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title

    setContentView(R.layout.activity_get_pro_video);
    // Views are bound here, before onResume calls applyProState on them.
    bindViews();
  }

  @Override
  public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
    switch (reqid) {
      case 111:
        // The progress dialog opened when the subscriptions were requested stays up through the
        // 238 branch and is closed here, once the login-by-key request that branch sends has
        // answered.
        if (CommonDialog.isProgressShowing()) {
          CommonDialog.dismissProgressDialog();
        }
        Logger.debug(logTag, "REQ_GET_LOGIN_KEY SUCCESS");
        break;
      case 238:
        if (planManager.hasSubscription(serviceProVideo)) {
          //user is already a pro one;
          isProUser = true;
          // Read before applyProState(true), which uses it to choose the cancel controls.
          paymentType = getPaymentType(serviceProVideo);
          applyProState(true);

          // The start date string is parsed as epoch milliseconds and shown after the member_since
          // string and a space.
          long timeMs = Long.parseLong(getSubscriptionStartDateMs(serviceProVideo));
          Long timeMillis = Long.valueOf(timeMs);
          memberSinceText.setText(getResources().getString(R.string.member_since)
                                      + " " + formatDate(timeMillis));
        } else {
          isProUser = false;
          applyProState(false);
          // The price strings are kept in fields so the confirm dialogs can quote them.
          loadPriceTexts();
        }
        // Set so that a later onResume does not request the subscriptions again; the login-by-key
        // request below leads to the 111 branch that closes the progress dialog.
        dataLoaded = true;
        userManager.requestLoginByKey(logTag, null, null, null);
        Logger.debug(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
        break;
      case 242:
        Logger.debug(logTag, "REQ_DELETE_CANCEL_SUBSCRIPTION SUCCESS");
        if (CommonDialog.isProgressShowing()) {
          CommonDialog.dismissProgressDialog();
        }
        Toast.makeText(this, (getResources().getString(R.string.cancel_subscription_success)),
                       Toast.LENGTH_LONG).show();

        // After a successful cancellation the caller receives result 3202 and the screen closes.
        this.setResult(3202);
        PPGetProVideoActivity.this.finish();
        break;
    }
  }

  @Override
  public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
    Message msg = handler.obtainMessage(reqid, arg1, arg2, result);
    // Every failure closes the progress dialog first, whatever request it belongs to.
    if (CommonDialog.isProgressShowing()) {
      CommonDialog.dismissProgressDialog();
    }

    switch (reqid) {
      case 111:
        Logger.debug(logTag, "REQ_GET_LOGIN_KEY FAILURE");
        break;
      case 238:
        Logger.error(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
        break;
      case 242:
        Logger.error(logTag, "REQ_DELETE_CANCEL_SUBSCRIPTION FAILURE");
        // A failed cancellation also closes the screen, with result 3203 instead of 3202.
        this.setResult(3203);
        PPGetProVideoActivity.this.finish();
        break;

    }
    msg.recycle();
  }

  /**
   * Bind controls in cont. view and init.
   */
  private void bindViews() {
    proIcon = (TextView) findViewById(R.id.iv_pro_icon);
    proIcon.setTypeface(PPApp.iconTypeface);
    // The icon is a glyph drawn with PPApp.iconTypeface, so this text is a character in that font.
    proIcon.setText("\uea2f");

    gladToHaveText = (TextView) findViewById(R.id.tv_glad_to_have);
    presenceProLogo = (ImageView) findViewById(R.id.iv_presence_pro_logo);
    btnGroup = (RelativeLayout) findViewById(R.id.rl_btn_group);
    cancelSubscriptionButton = (Button) findViewById(R.id.btn_cancel_subscription);
    // All clickable views share clickListener, which tells them apart by reference.
    cancelSubscriptionButton.setOnClickListener(clickListener);
    howToCancelButton = (Button) findViewById(R.id.btn_how_to_cancel);
    howToCancelButton.setOnClickListener(clickListener);
    loadingLayout = (RelativeLayout) findViewById(R.id.rl_tv_loading);
    choosePlanText = (TextView) findViewById(R.id.tv_choose_plan);
    getVideoText = (TextView) findViewById(R.id.tv_get_video);
    memberSinceText = (TextView) findViewById(R.id.tv_member_since);
    sevenDayLayout = (LinearLayout) findViewById(R.id.ll_seven_day);
    sevenDayLayout.setOnClickListener(clickListener);
    monthlyLayout = (LinearLayout) findViewById(R.id.ll_monthly);
    monthlyLayout.setOnClickListener(clickListener);
    yearlyLayout = (LinearLayout) findViewById(R.id.ll_yearly);
    yearlyLayout.setOnClickListener(clickListener);
    backButton = (Button) findViewById(R.id.btn_back);
    backButton.setOnClickListener(clickListener);
    weeklyPriceView = (TextView) findViewById(R.id.tv_weekly);
    monthlyPriceView = (TextView) findViewById(R.id.tv_monthly);
    yearlyPriceView = (TextView) findViewById(R.id.tv_yearly);
    noticeIosUserText = (TextView) findViewById(R.id.tv_notice_iosuser);

    // isProUser keeps its false default unless the starting intent carries extras; the extra only
    // picks the first layout, and the 238 response overrides it.
    if (getIntent().getExtras() != null) {
      isProUser = getIntent().getBooleanExtra("isProUser", false);
      Logger.debug(logTag, "isProUser = " + isProUser);
    }
  }

  /**
   * Apply UI stuff according to whether or not the current user is a pro one.
   *
   * @param isProVideo If is a pro user.
   */
  private void applyProState(boolean isProVideo) {
    // Both branches hide the loading layout; the pro branch hides the purchase buttons and shows
    // the member-since line, and the other branch does the reverse and hides the cancel button.
    if (isProVideo) {
      proIcon.setVisibility(View.GONE);
      gladToHaveText.setVisibility(View.VISIBLE);
      getVideoText.setVisibility(View.GONE);
      presenceProLogo.setVisibility(View.VISIBLE);
      btnGroup.setVisibility(View.GONE);
      loadingLayout.setVisibility(View.GONE);
      choosePlanText.setVisibility(View.GONE);
      memberSinceText.setVisibility(View.VISIBLE);
      // Made visible first, then the payment-type check below sets its final visibility.
      cancelSubscriptionButton.setVisibility(View.VISIBLE);
      if (paymentType == 1) {   // user payed by iOS.
        cancelSubscriptionButton.setVisibility(View.GONE);
        noticeIosUserText.setVisibility(View.VISIBLE);
        howToCancelButton.setVisibility(View.VISIBLE);
      } else {
        cancelSubscriptionButton.setVisibility(View.VISIBLE);
        noticeIosUserText.setVisibility(View.GONE);
        howToCancelButton.setVisibility(View.GONE);
      }

    } else {
      proIcon.setVisibility(View.VISIBLE);
      gladToHaveText.setVisibility(View.GONE);
      getVideoText.setVisibility(View.VISIBLE);
      presenceProLogo.setVisibility(View.GONE);
      choosePlanText.setVisibility(View.VISIBLE);
      memberSinceText.setVisibility(View.GONE);
      loadingLayout.setVisibility(View.GONE);
      btnGroup.setVisibility(View.VISIBLE);
      cancelSubscriptionButton.setVisibility(View.GONE);
    }
  }

  /**
   * Get prices of each service plan and show them respectively in the layout of each way of payments.
   */
  private void loadPriceTexts() {
    // Each lookup returns null when no matching price exists, and the field then holds null.
    weeklyPriceText = getPlanPriceText(serviceProVideo, weeklyType);
    weeklyPriceView.setText(weeklyPriceText);
    monthlyPriceText = getPlanPriceText(serviceProVideo, monthlyType);
    monthlyPriceView.setText(monthlyPriceText);
    yearlyPriceText = getPlanPriceText(serviceProVideo, yearlyType);
    yearlyPriceView.setText(yearlyPriceText);
  }

  /**
   * Shows the confirmation dialogs for the plans and the cancellation, and handles the
   * how-to-cancel and back buttons.
   */
  View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (view == sevenDayLayout) {
        // The choice is stored before the dialog is shown because dialogClickListener reads this
        // field instead of receiving the choice.
        selectedType = weeklyType;

        dialogBuilder = new AlertDialog.Builder(PPGetProVideoActivity.this);
        dialogBuilder.setTitle(getString(R.string.confirm_iap));

        // With weeklyPriceText "$1.99", the message is the buy_pro_video string, a space, the
        // seven_day_pass string, then " for $1.99?".
        dialogBuilder.setMessage(getString(R.string.buy_pro_video)
                                     + " " + getString(R.string.seven_day_pass)
                                     + " for " + weeklyPriceText + "?");
        dialogBuilder.setPositiveButton(R.string.buy_positive, dialogClickListener);

        dialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);
        AlertDialog typeWeeklyDiag = dialogBuilder.create();

        typeWeeklyDiag.show();
      } else if (view == monthlyLayout) {
        selectedType = monthlyType;

        dialogBuilder = new AlertDialog.Builder(PPGetProVideoActivity.this);
        dialogBuilder.setTitle(getString(R.string.confirm_iap));

        dialogBuilder.setMessage(getString(R.string.buy_pro_video)
                                     + " " + getString(R.string.monthly_pass)
                                     + " for " + monthlyPriceText + "?");
        dialogBuilder.setPositiveButton(R.string.buy_positive, dialogClickListener);

        dialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);
        AlertDialog typeMonthlyDiag = dialogBuilder.create();

        typeMonthlyDiag.show();
      } else if (view == yearlyLayout) {
        selectedType = yearlyType;

        dialogBuilder = new AlertDialog.Builder(PPGetProVideoActivity.this);
        dialogBuilder.setTitle(getString(R.string.confirm_iap));

        dialogBuilder.setMessage(getString(R.string.buy_pro_video)
                                     + " " + getString(R.string.yearly_pass)
                                     + " for " + yearlyPriceText + "?");
        dialogBuilder.setPositiveButton(R.string.buy_positive, dialogClickListener);

        dialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);
        AlertDialog typeYearlyDiag = dialogBuilder.create();

        typeYearlyDiag.show();
      } else if (view == cancelSubscriptionButton) {
        // The cancel dialog uses the same dialogClickListener as the purchases; cancelType routes
        // it to the cancellation request.
        selectedType = cancelType;
        dialogBuilder = new AlertDialog.Builder(PPGetProVideoActivity.this);
        dialogBuilder.setTitle(getString(R.string.title_activity_ppcancel_subscription_acitivity));

        dialogBuilder.setMessage(getString(R.string.cancel_subscription_message));
        dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);

        dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);
        AlertDialog cancelDiag = dialogBuilder.create();

        cancelDiag.show();
      } else if (view == howToCancelButton) {
        // Opens the feedback screen with action "problem"; applyProState shows this button only
        // for subscriptions with payment type 1.
        Intent it = new Intent(PPGetProVideoActivity.this, PPSettingFeedbackActivity.class);
        it.putExtra("action", "problem");
        startActivity(it);
      } else if (view == backButton) {
        // The result code tells the caller whether the user is a subscriber, using the latest
        // isProUser, which the subscriptions response may have changed.
        if (isProUser) {
          setResult(3119);
        } else {
          setResult(3200);
        }

        PPGetProVideoActivity.this.finish();
      }
    }
  };

  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Only the positive button acts; the negative button just lets the dialog close.
      if (DialogInterface.BUTTON_POSITIVE == which) {
        Intent it = new Intent(PPGetProVideoActivity.this, PPIAPWebViewActivity.class);
        switch (selectedType) {
          case weeklyType: {
            // The web view gets the Pro Video service plan id as a string (0 when the plan is
            // missing) and the PayPal plan id for the chosen price type; its result returns
            // through onActivityResult.
            it.putExtra("planId", Integer.toString(getServicePlanId(serviceProVideo)));
            String paypalPlanId = getPaypalPlanId(weeklyType);
            it.putExtra("paypalPlanId", paypalPlanId);

            startActivityForResult(it, 3116);
          }

          break;
          case monthlyType: {
            it.putExtra("planId", Integer.toString(getServicePlanId(serviceProVideo)));
            String paypalPlanId = getPaypalPlanId(monthlyType);
            it.putExtra("paypalPlanId", paypalPlanId);

            startActivityForResult(it, 3116);
          }

          break;
          case yearlyType: {
            it.putExtra("planId", Integer.toString(getServicePlanId(serviceProVideo)));
            String paypalPlanId = getPaypalPlanId(yearlyType);
            it.putExtra("paypalPlanId", paypalPlanId);

            startActivityForResult(it, 3116);
          }
          break;
          case cancelType: {
            if (DialogInterface.BUTTON_POSITIVE == which) {

              //cancel the subscription
              planManager.requestCancelSubscription(logTag,
                  Integer.toString(planManager.getSubscriptionId(serviceProVideo)));
              CommonDialog.showProgressDialog(PPGetProVideoActivity.this, false);
            }
            break;

          }
          default:
            break;
        }

      }
    }
  };

  /**
   * Get the Paypal plan ID of the first price of the given type that has no Apple Store ID.
   *
   * @param type Price select type that user choose.
   *
   * @return Paypal plan ID relevant to this price type chosen by user.
   */
  private String getPaypalPlanId(int type) {
    String paypalId = null;

    // Plans are not filtered by service name, so the first matching price across all plans wins;
    // prices with an Apple Store id are skipped, and null comes back when nothing matches.
    for (PPServicePlanModel currentPlanModel : planManager.getServicePlans()) {
      if (currentPlanModel.getPriceList() == null) {
        continue;
      } else {
        for (PPServicePlanPriceModel currentPriceModel : currentPlanModel.getPriceList()) {
          if (currentPriceModel.getType() == type && currentPriceModel.getAppleStoreId() == null) {
            paypalId = currentPriceModel.getPaypalId();
            Logger.debug(logTag, "GET Paypal ID = " + currentPriceModel.getPaypalId());
            return paypalId;
          }
        }

      }
    }
    return null;
  }

  /**
   * Get the service plan ID of the given service plan name.
   *
   * @param pType Service plan name.
   *
   * @return Service plan ID.
   */
  private int getServicePlanId(String pType) {
    int servicePlanId = 0;

    // The first plan whose name equals pType wins; plans without a name are skipped, and 0 comes
    // back when no plan matches.
    for (PPServicePlanModel currentPlanModel : planManager.getServicePlans()) {
      if (currentPlanModel.getServiceName() == null) {
        continue;
      } else if (currentPlanModel.getServiceName().equals(pType)) {
        servicePlanId = currentPlanModel.getServicePlanId();
        Logger.debug(logTag, "GET Service ID = " + currentPlanModel.getServicePlanId());
        return servicePlanId;
      }

    }
    return servicePlanId;
  }

  /**
   * Get the start date that is needed to display on current activity.
   *
   * @param pType Service plan name.
   *
   * @return Start date of this service plan.
   */
  private String getSubscriptionStartDateMs(String pType) {
    String startDateMs = null;

    // Only the first subscription of the first plan with this name and a non-empty list is used;
    // null comes back when no such subscription exists.
    for (PPServicePlanModel currentPlanModel : planManager.getServicePlans()) {
      if (currentPlanModel.getServiceName() == null) {
        continue;
      } else if (currentPlanModel.getServiceName().equals(pType)) {
        if (currentPlanModel.getSubscriptionList() == null
            || currentPlanModel.getSubscriptionList().size() <= 0) {
          continue;
        } else {
          for (PPServicePlanSubscriptionModel currentSubscriptionModel :
              currentPlanModel.getSubscriptionList()) {
            startDateMs = currentSubscriptionModel.getStartDateMs();
            Logger.debug(logTag, "GET Start date MS= " + currentSubscriptionModel.getStartDateMs());
            return startDateMs;
          }
        }
      }
    }
    return startDateMs;
  }

  /**
   * Get the price of specific type to show on layouts of each way of payments.
   *
   * @param pType         Service plan name.
   * @param pType_price   Priced type chosen by user.
   *
   * @return Price of this service plan.
   */
  private String getPlanPriceText(String pType, int pType_price) {
    // Walks the plans named pType and their prices of type pType_price, and returns the first
    // amount as symbol followed by value; for example, symbol "€" and value 9.99 give "€9.99".
    for (PPServicePlanModel currentPlanModel : planManager.getServicePlans()) {
      if (currentPlanModel.getServiceName() == null) {
        continue;
      } else if (currentPlanModel.getServiceName().equals(pType)) {
        if (currentPlanModel.getPriceList() == null || currentPlanModel.getPriceList().size() <= 0) {
          continue;
        } else {
          for (PPServicePlanPriceModel currentPriceModel : currentPlanModel.getPriceList()) {
            if (currentPriceModel.getType() == pType_price) {
              if (currentPriceModel.getamountModelArrayList() == null
                  || currentPriceModel.getamountModelArrayList().size() <= 0) {
                // A matching price with no amounts does not end the search; the next price, then
                // the next plan with the same name, is tried.
                continue;
              } else {
                for (PPServicePlanAmountModel currentAmountModel :
                    currentPriceModel.getamountModelArrayList()) {
                  Logger.debug(logTag,
                                  "GET Price = " + currentAmountModel.getCurrencySymbol() + currentAmountModel
                                      .getValue());
                  return currentAmountModel.getCurrencySymbol() + currentAmountModel.getValue();
                }
              }
            } else {
              continue;
            }

          }
          continue;
        }
      }
    }
    // Reached when no plan, price or amount matches.
    return null;
  }

  /**
   * Format the date as the format that app wants to show.
   *
   * @param timeMillis Date value in milliseconds.
   *
   * @return Formatted date value in string.
   */
  private String formatDate(Long timeMillis) {
    // Three SimpleDateFormat patterns in the default locale and time zone give the full month
    // name, a two-digit day and a four-digit year, joined as "<month> <dd>, <yyyy>".
    Date date = new Date(timeMillis.longValue());
    String monthWordFormat = "MMMM";
    String monthNumFormat = "dd";
    String yearFormat = "yyyy";
    String sMonth = new SimpleDateFormat(monthWordFormat).format(date);
    String sDate = new SimpleDateFormat(monthNumFormat).format(date);
    String sYear = new SimpleDateFormat(yearFormat).format(date);
    Logger.debug(logTag, "month = " + sMonth + "sDate = " + sDate + "sYear = " + sYear);

    return sMonth + " " + sDate + ", " + sYear;
  }

  /**
   * Get the payment way of specific service plan.
   *
   * @param pType  Service plan name.
   *
   * @return Payment way of the first subscription, or 0 if there is none.
   */
  private int getPaymentType(String pType) {
    int paymentType = 0;
    // Same search as getSubscriptionStartDateMs, returning the first subscription's payment type,
    // or 0 when there is none.
    for (PPServicePlanModel currentPlanModel : planManager.getServicePlans()) {
      if (currentPlanModel.getServiceName() == null) {
        continue;
      } else if (currentPlanModel.getServiceName().equals(pType)) {
        if (currentPlanModel.getSubscriptionList() == null
            || currentPlanModel.getSubscriptionList().size() <= 0) {
          continue;
        } else {
          for (PPServicePlanSubscriptionModel currentSubscriptionModel :
              currentPlanModel.getSubscriptionList()) {
            paymentType = currentSubscriptionModel.getPaymentType();
            Logger.debug(logTag, "GET Payment type = " + currentSubscriptionModel.getPaymentType());
            return paymentType;
          }
        }
      }
    }
    return paymentType;
  }

  @Override
  protected void onPause() {
    super.onPause();

    /* UNREGISTER listener */
    planManager.removeListener(logTag);
    userManager.removeListener(logTag);
  }

  @Override
  protected void onResume() {
    super.onResume();

    /* REGISTER listener */
    planManager.addListener(handler, logTag);
    userManager.addListener(handler, logTag);

    // Until a subscriptions response sets dataLoaded, each resume sends the request again and
    // shows a layout based on isProUser.
    if (!dataLoaded) {
      planManager.requestSoftwareSubscriptions(logTag);
      CommonDialog.showProgressDialog(this, false);
      if (isProUser) {
        applyProState(true);
      } else {
        applyProState(false);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // onActivityResult runs before onResume on return, so setting dataLoaded here keeps onResume
    // from sending a second request; any launched activity that returns 3117 triggers the reload.
    if (resultCode == 3117) {
      dataLoaded = true;
      planManager.requestSoftwareSubscriptions(logTag);
      CommonDialog.showProgressDialog(this, false);
    }
  }

}
