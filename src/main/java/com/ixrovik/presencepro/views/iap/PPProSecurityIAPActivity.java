/*
 * Lets a user view and buy video passes (weekly, monthly, yearly) or a monthly security plan, and
 * shows a subscriber the member-since date and how to cancel. onResume registers one response
 * handler with the DeviceStore and UserSessionManager singletons and, until subscriptionsLoaded is
 * set, requests subscriptions. The reply in onSuccess sets the user type and payment type, picks
 * the tab to render and fills prices, then requests a login key whose reply dismisses the progress
 * dialog and stops the refresh spinner. Tapping a price row or the cancel button stores
 * pendingPurchaseType and opens a confirmation dialog; its positive button starts the web purchase
 * screen with plan ids looked up from the service plan list, or sends a cancel request.
 */
package com.ixrovik.presencepro.views.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.DeviceStore;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.requests.ResponseHandler;
import com.ixrovik.virtuoso.models.PPServicePlanAmountModel;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.models.PPServicePlanPriceModel;
import com.ixrovik.virtuoso.models.PPServicePlanSubscriptionModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows the Pro Video / Pro Security screen
 */

public class PPProSecurityIAPActivity extends Activity implements ResponseListener {

    /**
     * Identifies this screen to both managers: handlers are registered and unregistered under it,
     * and every request passes it.
     */
    private static String TAG = PPProSecurityIAPActivity.class.getSimpleName();


    /**
     * Built in onCreate around ProSecurityFlingListener and fed every touch the scroll view
     * receives.
     */
    private GestureDetector 			gestureDetector;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The visibility of proVideoIcon doubles as the selected-tab flag: VISIBLE means the video
     * tab. onSuccess reads it to decide which tab to render after a subscriptions reply.
     */
    private ImageView 					proVideoIcon 				= null;
    private ImageView 					proSecurityIcon 			= null;
    private ImageView 					presenceProLogo 			= null;
    private ImageView                   proVideoImage               = null;
    private ImageView                   proSecurityBadge            = null;

    private TextView                    getVideoText                = null;
    private TextView                    choosePlanText              = null;
    private TextView                    benefitProText              = null;
    private TextView                    gladToHaveText              = null;
    private TextView                    weeklyPriceText             = null;
    private TextView                    memberSinceText             = null;
    private TextView                    monthlyPriceText            = null;
    private TextView                    yearlyPriceText             = null;
    private TextView                    securityPriceText           = null;

    private Button                      cancelSubscriptionButton    = null;
    private Button                      howToCancelButton           = null;
    private TextView                    iosUserNoticeText           = null;

    /**
     * Matched against PPServicePlanPriceModel.getType() and reused as pendingPurchaseType codes.
     * Being final with constant initializers, these are constant variables, which is what lets
     * dialogClickListener use them as case labels.
     */
    private final int 					weeklyPassType 				= 1;
    private final int 					monthlyPassType 			= 3;
    private final int 					yearlyPassType 				= 4;
    /**
     * Used only as a dialog code; the security price and plan id are looked up with
     * monthlyPassType (3), not with 2.
     */
    private final int 					securityPassType 			= 2;

    /**
     * Marks the open dialog as a cancel confirmation rather than a purchase, so it must differ
     * from all four pass types.
     */
    private final int 					cancelType 					= 10;

    /**
     * Guards the request in onResume. A subscriptions reply or a completed purchase sets it; a
     * failed request leaves it false, so the next resume asks again.
     */
    private boolean                     subscriptionsLoaded         = false;
    /**
     * Payment type of the first subscription found by getPaymentType; setProState compares it with
     * 1 to choose which cancel controls to show.
     */
    private int                         paymentType                 = 0;

    /**
     * Price strings as displayed, cached by loadPrices so the confirmation dialogs can quote them.
     */
    private String 						weeklyPrice 				= null;
    private String 						monthlyPrice 				= null;
    private String 						yearlyPrice 				= null;
    private String 						securityPrice 				= null;

    /**
     * Set just before a dialog is shown and read when its button is pressed. It holds one value,
     * so the dialog opened last decides what the positive button does.
     */
    private int 						pendingPurchaseType 		= 0;
    private AlertDialog.Builder 		dialogBuilder 				= null;

    private LinearLayout 				sevenDayLayout 				= null;
    private LinearLayout 				monthlyLayout 				= null;
    private LinearLayout 				yearlyLayout 				= null;
    private LinearLayout 				securityLayout 				= null;

    private LinearLayout                callCenterLayout            = null;
    private LinearLayout                threeNumberLayout           = null;
    private RelativeLayout              loadingLayout               = null;

    private RelativeLayout              buttonGroupLayout           = null;
    private RelativeLayout              buttonSecurityLayout        = null;

    private FrameLayout                 proVideoFrame               = null;
    private FrameLayout                 proSecurityFrame            = null;

    private Button						backButton					= null;

    /**
     * Holds one of the service name constants or FREE_USER, first from the caller's "userType"
     * extra and then from each subscriptions reply. It is read with equals in onResume, the fling
     * handler and the back button, so it must be non-null there.
     */
    private String                      userType                    = null;

    /**
     * Registered with both managers in onResume and removed in onPause.
     */
    private final ResponseHandler 		responseHandler 			= new ResponseHandler(this);

    /**
     * Supplies the service plan list with prices and subscriptions, and sends the subscription and
     * cancel requests.
     */
    private final DeviceStore 			subscriptionManager 			= DeviceStore.getInstance();
    private final UserSessionManager userManager 		= UserSessionManager.getInstance();


    /**
     * Builds the screen and routes scroll-view touches through the fling detector.
     * requestWindowFeature has to run before setContentView or Android throws, and initViews has
     * to follow setContentView because it looks the views up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        gestureDetector = new GestureDetector(this, new ProSecurityFlingListener());

        setContentView(R.layout.activity_pro_security_iap);

        initViews();

        ScrollView scroll = (ScrollView)findViewById(R.id.sv_main);

        // The detector sees each touch first; returning its result tells the scroll view whether
        // the event was consumed.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Dispatches replies by request id; only reqid is read, and ids not listed are ignored.
     */
    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object obj, String tag) {

        switch (reqid) {
            case 111: // REQ_GET_LOGIN_KEY
            {
                if (CommonDialog.isProgressShowing())
                    CommonDialog.dismissProgressDialog();
                // A login key request ends every subscriptions load, so this reply is where the
                // progress dialog and the pull-to-refresh spinner stop on success.
                swipeRefreshLayout.setRefreshing(false);
                Logger.debug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");
            }
            break;

            case 238: // REQ_GET_SOFTWARE_SUBSCRIPTIONS
            {
                // Has to run before setProState below, which reads paymentType to choose the
                // cancel controls.
                paymentType = this.getPaymentType();
                // Pro user type 1 is treated as a video subscriber, 2 as a security subscriber and
                // any other value as a free user.
                if(subscriptionManager.getProUserType() == 1){
                    userType = subscriptionManager.PRO_VIDEO_SERVICE_NAME;

                    // On the video tab a video subscriber sees their own status; on the security
                    // tab the same subscriber is still offered the security plan with its price.
                    if(proVideoIcon.getVisibility() == View.VISIBLE) {

                        this.setProState(true);

                        // The date comes from the first subscription of the video plan.
                        // getStartDateMs must find one, otherwise Long.parseLong receives null and
                        // throws NumberFormatException.
                        memberSinceText.setText(getResources().getString(R.string.member_since) + " " + formatDate(Long.parseLong(getStartDateMs(subscriptionManager.PRO_VIDEO_SERVICE_NAME))));
                    }
                    else{

                        showProSecurityState();
                        loadPrices(subscriptionManager.PRO_SECURITY_SERVICE_NAME);
                    }
                }
                else if(subscriptionManager.getProUserType() == 2){
                    userType = subscriptionManager.PRO_SECURITY_SERVICE_NAME;
                    this.setProState(true);
                    // Same rule as above, reading the first subscription of the security plan.
                    memberSinceText.setText(getResources().getString(R.string.member_since) + " " + formatDate(Long.parseLong(getStartDateMs(subscriptionManager.PRO_SECURITY_SERVICE_NAME))));
                }
                else{
                    // A free user gets the offer for whichever tab is selected, with its prices
                    // filled in.
                    userType = subscriptionManager.FREE_USER;
                    this.setProState(false);

                    if(proVideoIcon.getVisibility() == View.VISIBLE) {
                        showProVideoState();
                        loadPrices(subscriptionManager.PRO_VIDEO_SERVICE_NAME);
                    }
                    else{
                        showProSecurityState();
                        loadPrices(subscriptionManager.PRO_SECURITY_SERVICE_NAME);
                    }
                }

                // Set only here on the reply path, so a failed request is retried by the next
                // onResume.
                subscriptionsLoaded = true;

                // Chains the login key request; both its success and failure branches stop the
                // spinner.
                userManager.requestLoginKey(TAG, null, null, null);

                Logger.debug(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
            }
            break;

            case 242: // REQ_DELETE_CANCEL_SUBSCRIPTION
            {
                if (CommonDialog.isProgressShowing())
                    CommonDialog.dismissProgressDialog();
                Toast.makeText(this, getResources().getString(R.string.cancel_subscription_success), Toast.LENGTH_LONG).show();

                // Hands result code 3202 back to the caller before closing the screen.
                setResult(3202);
                finish();

                Logger.debug(TAG, "REQ_DELETE_CANCEL_SUBSCRIPTION SUCCESS");
            }
            break;
        }
    }

    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object obj, String tag) {

        Message message = responseHandler.obtainMessage(reqid, arg1, arg2, obj);

        switch (reqid) {
            case 111: // REQ_GET_LOGIN_KEY
            {
                if (CommonDialog.isProgressShowing())
                    CommonDialog.dismissProgressDialog();
                // A failed login key reply closes the screen outright.
                finish();
                swipeRefreshLayout.setRefreshing(false);
                Logger.debug(TAG, "REQ_GET_LOGIN_KEY FAILURE");
            }
            break;

            // A failed subscriptions request dismisses the progress dialog, stops the refresh
            // spinner and keeps subscriptionsLoaded false.
            case 238: // REQ_GET_SOFTWARE_SUBSCRIPTIONS
            {
                if (CommonDialog.isProgressShowing())
                    CommonDialog.dismissProgressDialog();
                swipeRefreshLayout.setRefreshing(false);
                Logger.error(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
            }
            break;

            // A failed cancel only removes the progress dialog; the screen stays open with the
            // cancel controls, so the user can try again.
            case 242: // REQ_DELETE_CANCEL_SUBSCRIPTION
            {
                if (CommonDialog.isProgressShowing())
                    CommonDialog.dismissProgressDialog();

                Logger.error(TAG, "REQ_DELETE_CANCEL_SUBSCRIPTION FAILURE");
            }
            break;
        }
        message.recycle();
    }

    /**
     * Switches tabs on a horizontal fling: right-to-left selects security, left-to-right selects
     * video. Each direction sets the icons, shows a toast naming the tab and then renders either
     * the status view or the offer.
     */
    public class ProSecurityFlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Mostly vertical gestures are left alone: a vertical drift over 250 px returns
                // false before any horizontal check.
                if (Math.abs(e1.getY() - e2.getY()) > 250) {
                    return false;
                }

                // Example: a fling starting at x 400 and ending at x 250 travels 150 px, over 120,
                // and with velocityX -900 the speed exceeds 200, so security is selected. A 100 px
                // swipe matches neither branch.
                if((e1.getX() - e2.getX() > 120) && (Math.abs(velocityX) > 200)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pro_security), Toast.LENGTH_SHORT).show();

                    proVideoIcon.setVisibility(View.INVISIBLE);
                    proSecurityIcon.setVisibility(View.VISIBLE);

                    // Only a security subscriber sees the status view here; everyone else, video
                    // subscribers included, sees the security offer and price.
                    if(userType.equals(subscriptionManager.PRO_SECURITY_SERVICE_NAME)){
                        setProState(true);
                    }
                    else{
                        showProSecurityState();
                        loadPrices(subscriptionManager.PRO_SECURITY_SERVICE_NAME);
                    }
                }
                else if (e2.getX() - e1.getX() > 120 && (Math.abs(velocityX) > 200)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.title_activity_get_pro_video), Toast.LENGTH_SHORT).show();

                    proVideoIcon.setVisibility(View.VISIBLE);
                    proSecurityIcon.setVisibility(View.INVISIBLE);
                    // Both subscriber types see the status view on the video tab; only a free user
                    // gets the video offer with its three prices.
                    if(userType.equals(subscriptionManager.PRO_VIDEO_SERVICE_NAME)){
                        setProState(true);
                    }
                    else{
                        if(userType.equals(subscriptionManager.PRO_SECURITY_SERVICE_NAME)){
                            setProState(true);
                        }
                        else{
                            showProVideoState();
                            loadPrices(subscriptionManager.PRO_VIDEO_SERVICE_NAME);
                        }
                    }
                }
            }
            catch (Exception e)
            {

            }

            // Any exception inside is caught and ignored, and the fling is still reported as
            // handled.
            return true;
        }
    }

    /**
     * Looks up every view, wires the shared click listener to frames, rows and buttons, applies an
     * initial pro or free layout from the caller's "userType" extra before any server reply, and
     * installs the refresh listener.
     */
    private void initViews() {

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_pro_iap);
        proVideoIcon 		= (ImageView)findViewById(R.id.iv_pro_video);
        proSecurityIcon 	= (ImageView)findViewById(R.id.iv_pro_security);

        gladToHaveText	    = (TextView)findViewById(R.id.tv_glad_to_have);
        presenceProLogo     = (ImageView)findViewById(R.id.iv_presence_pro_logo);
        loadingLayout       = (RelativeLayout)findViewById(R.id.rl_tv_loading);

        getVideoText	    = (TextView)findViewById(R.id.tv_get_video);
        choosePlanText	    = (TextView)findViewById(R.id.tv_choose_plan);
        benefitProText	    = (TextView)findViewById(R.id.tv_benefit_pro);
        memberSinceText	    = (TextView)findViewById(R.id.tv_member_since);

        buttonGroupLayout	    = (RelativeLayout)findViewById(R.id.rl_btn_group);
        buttonSecurityLayout	= (RelativeLayout)findViewById(R.id.rl_btn_security);

        proVideoFrame = (FrameLayout) findViewById(R.id.fl_pro_video);
        proVideoFrame.setOnClickListener(clickListener);

        proSecurityFrame = (FrameLayout) findViewById(R.id.fl_pro_security);
        proSecurityFrame.setOnClickListener(clickListener);

        proVideoImage = (ImageView)findViewById(R.id.iv_pro_video);
        proSecurityIcon = (ImageView)findViewById(R.id.iv_pro_security);

        backButton				    = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        cancelSubscriptionButton	    = (Button)findViewById(R.id.btn_cancel_subscription);
        cancelSubscriptionButton.setOnClickListener(clickListener);

        howToCancelButton	    = (Button)findViewById(R.id.btn_how_to_cancel);
        howToCancelButton.setOnClickListener(clickListener);



        callCenterLayout	= (LinearLayout)findViewById(R.id.ll_call_center);
        threeNumberLayout	= (LinearLayout)findViewById(R.id.ll_three_number);

        sevenDayLayout	= (LinearLayout)findViewById(R.id.ll_seven_day);
        monthlyLayout	= (LinearLayout)findViewById(R.id.ll_monthly);
        yearlyLayout	= (LinearLayout)findViewById(R.id.ll_yearly);
        securityLayout	= (LinearLayout)findViewById(R.id.ll_security);

        sevenDayLayout.setOnClickListener(clickListener);
        monthlyLayout.setOnClickListener(clickListener);
        yearlyLayout.setOnClickListener(clickListener);
        securityLayout.setOnClickListener(clickListener);

        weeklyPriceText    = (TextView)findViewById(R.id.tv_weekly);
        monthlyPriceText   = (TextView)findViewById(R.id.tv_monthly);
        yearlyPriceText    = (TextView)findViewById(R.id.tv_yearly);
        securityPriceText  = (TextView)findViewById(R.id.tv_security);

        iosUserNoticeText       = (TextView)findViewById(R.id.tv_notice_iosuser);


        // userType is read only when the intent carries extras; without them it stays null until
        // the first subscriptions reply.
        if(getIntent().getExtras() != null){

            userType = getIntent().getStringExtra("userType");

            Logger.debug(TAG, "userType = " + userType);

            // A subscriber of either service starts in the status view; any other value starts in
            // the free layout.
            if(userType.equals(subscriptionManager.PRO_VIDEO_SERVICE_NAME)) {
                setProState(true);
            }
            else{
                if(userType.equals(subscriptionManager.PRO_SECURITY_SERVICE_NAME)){
                    setProState(true);
                }
                else{
                    setProState(false);
                }
            }
        }

        // Pull-to-refresh re-requests subscriptions. The spinner is stopped by the login key
        // reply that follows, or by a failed subscriptions request.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                swipeRefreshLayout.setRefreshing(true);
                subscriptionManager.requestSoftwareSubscriptions(TAG);
            }
        });
    }

    /**
     * Turns the content into the video offer: hides the call-center and number rows, swaps the
     * texts and shows the three-pass button group instead of the single security button. Other
     * views keep the visibility they already had.
     */
    private void showProVideoState(){

        callCenterLayout.setVisibility(View.GONE);
        threeNumberLayout.setVisibility(View.GONE);

        getVideoText.setText(getResources().getString(R.string.get_presence_video));
        choosePlanText.setText(getResources().getString(R.string.choose_plan_pass));

        buttonGroupLayout.setVisibility(View.VISIBLE);
        buttonSecurityLayout.setVisibility(View.GONE);

        benefitProText.setText(getResources().getString(R.string.benefit_of_pro));
    }

    /**
     * Lays out the security offer completely: hides all subscriber controls and the logo and
     * greeting, and shows the offer texts, the single security button and the call-center and
     * number rows.
     */
    private void showProSecurityState(){

        gladToHaveText.setVisibility(View.GONE);
        getVideoText.setVisibility(View.VISIBLE);
        presenceProLogo.setVisibility(View.GONE);

        choosePlanText.setVisibility(View.VISIBLE);

        buttonGroupLayout.setVisibility(View.GONE);
        buttonSecurityLayout.setVisibility(View.VISIBLE);

        memberSinceText.setVisibility(View.GONE);
        cancelSubscriptionButton.setVisibility(View.GONE);
        iosUserNoticeText.setVisibility(View.GONE);
        howToCancelButton.setVisibility(View.GONE);

        callCenterLayout.setVisibility(View.VISIBLE);
        threeNumberLayout.setVisibility(View.VISIBLE);


        getVideoText.setText(getResources().getString(R.string.get_pro_security));
        choosePlanText.setText(getResources().getString(R.string.subscription_us));

        benefitProText.setText(getResources().getString(R.string.benefit_of_pro_security));
    }

    /**
     * Switches between the subscriber status view and the free video offer. Both branches hide the
     * loading layout, so the first call removes the loading indicator.
     */
    private void setProState(boolean isPro){

        if(isPro){

            gladToHaveText.setVisibility(View.VISIBLE);
            getVideoText.setVisibility(View.GONE);
            presenceProLogo.setVisibility(View.VISIBLE);

            buttonGroupLayout.setVisibility(View.GONE);
            buttonSecurityLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            
            choosePlanText.setVisibility(View.GONE);
            
            memberSinceText.setVisibility(View.VISIBLE);
            cancelSubscriptionButton.setVisibility(View.VISIBLE);

            // Payment type 1 hides the direct cancel button and shows the notice with the
            // how-to-cancel button; any other value, including 0 when no subscription was found,
            // shows the cancel button instead.
            if(paymentType == 1){  // In app payment
                cancelSubscriptionButton.setVisibility(View.GONE);
                iosUserNoticeText.setVisibility(View.VISIBLE);
                howToCancelButton.setVisibility(View.VISIBLE);
            }
            else{
                cancelSubscriptionButton.setVisibility(View.VISIBLE);
                iosUserNoticeText.setVisibility(View.GONE);
                howToCancelButton.setVisibility(View.GONE);
            }
        }
        else{
            gladToHaveText.setVisibility(View.GONE);
            getVideoText.setVisibility(View.VISIBLE);
            presenceProLogo.setVisibility(View.GONE);

            choosePlanText.setVisibility(View.VISIBLE);

            memberSinceText.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);

            buttonGroupLayout.setVisibility(View.VISIBLE);
            buttonSecurityLayout.setVisibility(View.GONE);

            cancelSubscriptionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Any type other than the video name is treated as security. Video fills three rows with types
     * 1, 3 and 4; security fills one row with type 3. A price that is not found is null, and
     * TextView shows null as empty text.
     */
    private void loadPrices(String type){

        if(type.equals(subscriptionManager.PRO_VIDEO_SERVICE_NAME)) {
            weeklyPrice = this.getPriceText(subscriptionManager.PRO_VIDEO_SERVICE_NAME, weeklyPassType);
            weeklyPriceText.setText(weeklyPrice);

            monthlyPrice = this.getPriceText(subscriptionManager.PRO_VIDEO_SERVICE_NAME, monthlyPassType);
            monthlyPriceText.setText(monthlyPrice);

            yearlyPrice = this.getPriceText(subscriptionManager.PRO_VIDEO_SERVICE_NAME, yearlyPassType);
            yearlyPriceText.setText(yearlyPrice);
        }
        else{
            securityPrice = this.getPriceText(subscriptionManager.PRO_SECURITY_SERVICE_NAME, monthlyPassType);
            securityPriceText.setText(securityPrice);
        }
    }
    /**
     * Returns the getPaypalId() of the first price entry for the named service whose type matches
     * and whose getAppleStoreId() is null; entries with a store id are skipped. Plans with a null
     * price list are passed over, and null is returned when nothing matches.
     */
    private String getPaypalPlanId(String sTypeCategory, int ntype) {

        String sPayPalId = null;

        List<PPServicePlanModel> servicePlanList = subscriptionManager.getServicePlanList();

        for (PPServicePlanModel currentPlanModel : servicePlanList) {
            if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals(sTypeCategory) && currentPlanModel.getPriceList() !=null) {

                for (PPServicePlanPriceModel currentPriceModel : currentPlanModel.getPriceList()) {
                    if (currentPriceModel.getType() == ntype && currentPriceModel.getAppleStoreId() == null) {
                            sPayPalId = currentPriceModel.getPaypalId();
                            Logger.debug(TAG, "GET Paypal ID = " + sPayPalId);
                        return sPayPalId;
                    }
                }
            }
        }

        return sPayPalId;
    }

    /**
     * Returns the id of the first plan with the given service name, or 0 when none matches; the
     * caller sends it through Integer.toString, so a miss reaches the purchase screen as "0".
     */
    private int getServicePlanId(String sType)
    {
        int nServiceId = 0;
        List<PPServicePlanModel> servicePlanList = subscriptionManager.getServicePlanList();
        for (PPServicePlanModel currentPlanModel : servicePlanList) {

            if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals(sType)) {
                nServiceId = currentPlanModel.getServicePlanId();
                Logger.debug(TAG, "GET Service ID = " + nServiceId);
                break;
            }
        }
        return nServiceId;
    }

    /**
     * Finds the first plan with the given name that has a non-empty subscription list and returns
     * the start-date string of its first subscription; both breaks stop after that first element.
     * Plans with no subscriptions are skipped, and null is returned when none qualify.
     */
    private String getStartDateMs(String sType)
    {
        String sStartDate = null;
        List<PPServicePlanModel> servicePlanList = subscriptionManager.getServicePlanList();
        for (PPServicePlanModel currentPlanModel : servicePlanList) {
            if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals(sType))
            {
                if(currentPlanModel.getSubscriptionList()!=null && (currentPlanModel.getSubscriptionList().size() > 0))
                {
                    for (PPServicePlanSubscriptionModel currentSubscriptionModel : currentPlanModel.getSubscriptionList()) {
                        sStartDate = currentSubscriptionModel.getStartDateMs();
                        Logger.debug(TAG, "GET Start date MS= " + sStartDate);
                        break;
                    }
                    break;
                }
            }
        }
        return sStartDate;
    }

    /**
     * Builds the display price from the first amount of the first matching price entry, as
     * currency symbol followed by value: a symbol "$" with value 4.99 gives "$4.99". Returns null
     * when no plan, type or amount matches.
     */
    private String getPriceText(String sTypeCategory, int ntype) {

        String sPrice = null;

        List<PPServicePlanModel> servicePlanList = subscriptionManager.getServicePlanList();

        for (PPServicePlanModel currentPlanModel : servicePlanList) {
            if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals(sTypeCategory)) {

                if(currentPlanModel.getPriceList() != null && (currentPlanModel.getPriceList().size() > 0)) {

                    for (PPServicePlanPriceModel currentPriceModel : currentPlanModel.getPriceList()) {
                        if (currentPriceModel.getType() == ntype) {

                            // A matching-type entry with no amounts does not end the search; the
                            // loop moves on to the next entry and the next plan.
                            if(currentPriceModel.getamountModelArrayList()!=null && (currentPriceModel.getamountModelArrayList().size() > 0))
                            {
                                for (PPServicePlanAmountModel currentAmountModel : currentPriceModel.getamountModelArrayList()) {
                                    sPrice = currentAmountModel.getCurrencySymbol() + currentAmountModel.getValue();
                                    Logger.debug(TAG, "GET Price = " + sPrice);
                                    return sPrice;
                                }
                            }

                        }
                    }
                }
            }
        }
        return sPrice;
    }

    /**
     * Formats a millisecond timestamp as the full month name, a two-digit day and a four-digit
     * year, so day 5 prints as "05". Each SimpleDateFormat uses the default locale and time zone,
     * so the month name and day follow the device settings.
     */
    private String formatDate(Long ms){

        Date date = new Date(ms);

        SimpleDateFormat dateFormat_month = new SimpleDateFormat("MMMM");
        String sMonth = dateFormat_month.format(date);

        SimpleDateFormat dateFormat_date = new SimpleDateFormat("dd");
        String sDate = dateFormat_date.format(date);

        SimpleDateFormat dateFormat_year = new SimpleDateFormat("yyyy");
        String sYear = dateFormat_year.format(date);

        Logger.debug(TAG, "month = " + sMonth + "sDate = " + sDate +  "sYear = " + sYear );

        return sMonth + " " + sDate + ", " + sYear;
    }

    /**
     * Returns the payment type of the first subscription of whichever video or security plan, in
     * list order, first has a non-empty subscription list. When both services have subscriptions,
     * list order decides; with none, 0 is returned.
     */
    private int getPaymentType()
    {
        int nType = 0;
        List<PPServicePlanModel> servicePlanList = subscriptionManager.getServicePlanList();
        for (PPServicePlanModel currentPlanModel : servicePlanList) {
            if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals(subscriptionManager.PRO_VIDEO_SERVICE_NAME))
            {
                if(currentPlanModel.getSubscriptionList()!=null && (currentPlanModel.getSubscriptionList().size() > 0))
                {
                    for (PPServicePlanSubscriptionModel currentSubscriptionModel : currentPlanModel.getSubscriptionList()) {
                        Logger.debug(TAG, "GET PRO_VIDEO Payment type = " + currentSubscriptionModel.getPaymentType());
                        nType          = currentSubscriptionModel.getPaymentType();
                        return nType;
                    }
                }
            }

            else if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals(subscriptionManager.PRO_SECURITY_SERVICE_NAME))
            {
                if(currentPlanModel.getSubscriptionList()!=null && (currentPlanModel.getSubscriptionList().size() > 0))
                {
                    for (PPServicePlanSubscriptionModel currentSubscriptionModel : currentPlanModel.getSubscriptionList()) {
                        Logger.debug(TAG, "GET PRO_SECURITY Payment type = " + currentSubscriptionModel.getPaymentType());
                        nType          = currentSubscriptionModel.getPaymentType();
                        return nType;
                    }
                }
            }
        }
        return nType;
    }

    /**
     * Pairs with the registration in onResume; both managers are released under the same TAG.
     */
    @Override
    protected void onPause() {

        super.onPause();

        subscriptionManager.unregisterHandler(TAG);
        userManager.unregisterHandler(TAG);
    }

    /**
     * Registers the handler with both managers under TAG, then starts a subscriptions load with a
     * progress dialog unless one already completed. The layout is reset from userType right away,
     * so the screen reflects the last known type until the reply arrives.
     */
    @Override
    protected void onResume() {

        super.onResume();

        subscriptionManager.registerHandler(responseHandler, TAG);
        userManager.registerHandler(responseHandler, TAG);

        if(!subscriptionsLoaded) {
            subscriptionManager.requestSoftwareSubscriptions(TAG);
            CommonDialog.showProgressDialog(this, false);

            if(userType.equals(subscriptionManager.PRO_VIDEO_SERVICE_NAME)) {
                setProState(true);
            }
            else{
                if(userType.equals(subscriptionManager.PRO_SECURITY_SERVICE_NAME)){
                    setProState(true);
                }
                else {
                    setProState(false);
                }
            }
        }
    }

    /**
     * Acts on the button pressed in whichever dialog pendingPurchaseType names. Only the positive
     * button does anything; the negative button just lets the dialog close.
     */
    DialogInterface.OnClickListener dialogClickListener = new  DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int id) {

            if (DialogInterface.BUTTON_POSITIVE == id) {

                Intent intent = new Intent(PPProSecurityIAPActivity.this, PPIAPWebViewActivity.class);

                // Every purchase case sends the plan id as a string plus the paypalPlanId lookup
                // and starts the purchase screen with request code 3116. onActivityResult then
                // checks only the result code.
                switch (pendingPurchaseType) {
                    case weeklyPassType:
                    {

                        intent.putExtra("planId", Integer.toString(getServicePlanId(subscriptionManager.PRO_VIDEO_SERVICE_NAME)));
                        intent.putExtra("paypalPlanId", getPaypalPlanId(subscriptionManager.PRO_VIDEO_SERVICE_NAME,weeklyPassType));
                        startActivityForResult(intent, 3116);
                    }
                    break;

                    case monthlyPassType:
                    {
                        intent.putExtra("planId", Integer.toString(getServicePlanId(subscriptionManager.PRO_VIDEO_SERVICE_NAME)));
                        intent.putExtra("paypalPlanId", getPaypalPlanId(subscriptionManager.PRO_VIDEO_SERVICE_NAME,monthlyPassType));
                        startActivityForResult(intent, 3116);
                    }
                    break;

                    case yearlyPassType:
                    {
                        intent.putExtra("planId", Integer.toString(getServicePlanId(subscriptionManager.PRO_VIDEO_SERVICE_NAME)));
                        intent.putExtra("paypalPlanId", getPaypalPlanId(subscriptionManager.PRO_VIDEO_SERVICE_NAME,yearlyPassType));
                        startActivityForResult(intent, 3116);
                    }
                    break;

                    case securityPassType:
                    {
                        intent.putExtra("planId", Integer.toString(getServicePlanId(subscriptionManager.PRO_SECURITY_SERVICE_NAME)));
                        // The security plan is priced and looked up under monthlyPassType, the
                        // same type loadPrices used for its price row.
                        intent.putExtra("paypalPlanId", getPaypalPlanId(subscriptionManager.PRO_SECURITY_SERVICE_NAME,monthlyPassType));
                        startActivityForResult(intent, 3116);
                    }
                    break;

                    // Cancels the video subscription when userType is the video name and the
                    // security subscription otherwise. The progress dialog stays up until request
                    // 242 replies.
                    case cancelType:
                    {
                        if (DialogInterface.BUTTON_POSITIVE == id) {
                            if(userType.equals(subscriptionManager.PRO_VIDEO_SERVICE_NAME))
                            {
                                subscriptionManager.cancelSubscription(TAG, Integer.toString(subscriptionManager.getSubscriptionId(subscriptionManager.PRO_VIDEO_SERVICE_NAME)));
                            }
                            else
                            {
                                subscriptionManager.cancelSubscription(TAG, Integer.toString(subscriptionManager.getSubscriptionId(subscriptionManager.PRO_SECURITY_SERVICE_NAME)));
                            }
                            CommonDialog.showProgressDialog(PPProSecurityIAPActivity.this, false);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Only result code 3117 triggers a reload. subscriptionsLoaded is set before the request
     * because Android calls onActivityResult just before onResume, and the flag keeps onResume
     * from sending a second request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 3117) {
            subscriptionsLoaded = true;
            subscriptionManager.requestSoftwareSubscriptions(TAG);
            CommonDialog.showProgressDialog(PPProSecurityIAPActivity.this, false);
        }
    }

    /**
     * One listener serves every clickable view and branches on view identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        final public void onClick(View view) {

            // A frame tap only changes icons and layout; it calls neither loadPrices nor
            // setProState, so the rows show whatever prices were last loaded.
            if(view == proVideoFrame) {
                proVideoIcon.setVisibility(View.VISIBLE);
                proSecurityIcon.setVisibility(View.INVISIBLE);
                showProVideoState();
            }
            else if(view == proSecurityFrame){
                proVideoIcon.setVisibility(View.INVISIBLE);
                proSecurityIcon.setVisibility(View.VISIBLE);
                showProSecurityState();
            }
            else if (view == sevenDayLayout) {

                // Each price row stores its pass type, then builds a confirmation quoting the
                // price cached by loadPrices. Both dialog buttons share dialogClickListener, which
                // reads pendingPurchaseType when pressed.
                pendingPurchaseType = weeklyPassType;
                dialogBuilder = new AlertDialog.Builder(PPProSecurityIAPActivity.this);

                dialogBuilder.setTitle(getString(R.string.confirm_iap));

                String message = getString(R.string.buy_pro_video) + " " + getString(R.string.seven_day_pass) + " for " + weeklyPrice + "?";
                dialogBuilder.setMessage(message);

                dialogBuilder.setPositiveButton(R.string.buy_positive, dialogClickListener);
                dialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);

                AlertDialog typeWeeklyDiag = dialogBuilder.create();

                typeWeeklyDiag.show();
            }
            else if (view == monthlyLayout) {

                pendingPurchaseType = monthlyPassType;
                dialogBuilder = new AlertDialog.Builder(PPProSecurityIAPActivity.this);

                dialogBuilder.setTitle(getString(R.string.confirm_iap));

                String message = getString(R.string.buy_pro_video) + " " + getString(R.string.monthly_pass) + " for " + monthlyPrice + "?";
                dialogBuilder.setMessage(message);

                dialogBuilder.setPositiveButton(R.string.buy_positive, dialogClickListener);
                dialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);

                AlertDialog typeMonthlyDiag = dialogBuilder.create();

                typeMonthlyDiag.show();
            }
            else if (view == yearlyLayout) {

                pendingPurchaseType = yearlyPassType;
                dialogBuilder = new AlertDialog.Builder(PPProSecurityIAPActivity.this);

                dialogBuilder.setTitle(getString(R.string.confirm_iap));

                String message = getString(R.string.buy_pro_video) + " " + getString(R.string.yearly_pass) + " for " + yearlyPrice + "?";
                dialogBuilder.setMessage(message);

                dialogBuilder.setPositiveButton(R.string.buy_positive, dialogClickListener);
                dialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);

                AlertDialog typeYearlyDiag = dialogBuilder.create();

                typeYearlyDiag.show();
            }
            else if (view == securityLayout) {

                pendingPurchaseType = securityPassType;
                dialogBuilder = new AlertDialog.Builder(PPProSecurityIAPActivity.this);

                dialogBuilder.setTitle(getString(R.string.confirm_iap));

                // The security confirmation quotes securityPrice, which loadPrices filled from the
                // monthly-type entry of the security plan.
                String message = getString(R.string.pro_security) + " " + getString(R.string.monthly_pass) + " for " + securityPrice + "?";
                dialogBuilder.setMessage(message);

                dialogBuilder.setPositiveButton(R.string.buy_positive, dialogClickListener);
                dialogBuilder.setNegativeButton(R.string.cancel, dialogClickListener);

                AlertDialog typeSecurityDiag = dialogBuilder.create();

                typeSecurityDiag.show();
            }
            else if (view == cancelSubscriptionButton) {

                // Reuses the same dialog flow with cancelType, so the positive button sends a
                // cancel request instead of opening the purchase screen.
                pendingPurchaseType = cancelType;
                dialogBuilder = new AlertDialog.Builder(PPProSecurityIAPActivity.this);

                dialogBuilder.setTitle(getString(R.string.title_activity_ppcancel_subscription_acitivity));

                String message = getString(R.string.cancel_subscription_message);
                dialogBuilder.setMessage(message);

                dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
                dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);

                AlertDialog cancelDiag = dialogBuilder.create();

                cancelDiag.show();
            }
            else if (view == howToCancelButton) {

                // Opens the feedback screen with action "problem" for users whose payment type
                // hides the direct cancel button.
                Intent intent = new Intent(PPProSecurityIAPActivity.this, PPSettingFeedbackActivity.class);
                intent.putExtra("action", "problem");
                startActivity(intent);
            }
            else if(view == backButton){
                // Returns result code 3119 when userType is the video name and 3200 for any other
                // value, then closes the screen.
                if(userType.equals(subscriptionManager.PRO_VIDEO_SERVICE_NAME)) {
                    setResult(3119);
                }
                else{
                    if(userType.equals(subscriptionManager.PRO_VIDEO_SERVICE_NAME)){
                        setResult(3120);
                    }else {
                        setResult(3200);
                    }
                }
                finish();
            }
        }
    };
}
