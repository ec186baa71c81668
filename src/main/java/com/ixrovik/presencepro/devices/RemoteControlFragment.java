/*
 * A fragment that builds the remote-control home screen. It shows navigation rows with totals,
 * rows for remote cameras, rows for friend shares, rows for server-defined screen items, and up to
 * three thumbnails of the newest files. onStart looks up the views and registers one
 * ResponseHandler with six managers under logTag; onPause removes that registration and everything
 * queued on the handler. A silent-refresh runnable requests user info, sync, UI screens, friends
 * and devices, then reposts itself every ten seconds. Each success callback, chosen by request ID,
 * posts a reused runnable that rebuilds its section. Row clicks send message codes to the host
 * activity's handler or start activities directly.
 */
package com.ixrovik.presencepro.devices;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendSharingWithMeActivity;
import com.ixrovik.presencepro.views.videos.PPVideoYoutubeWebViewActivity;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.managers.NotificationService;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceParameterInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPRemoteControlDeviceViewModel;
import com.ixrovik.virtuoso.models.PPUIScreenItemModel;
import com.ixrovik.virtuoso.models.PPUIScreenModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * The remote-control UI fragment. Gives the user a 
 * high-level overview of the system via links,
 * and allows them to navigate to other areas of
 * interest.
 */
public class RemoteControlFragment extends Fragment implements ResponseListener {
	
	/**
	 * Serves as the log tag, as the tag passed with every manager request, and as the key for
	 * registering and unregistering the handler, so registration and removal must use this same
	 * string.
	 */
	private static final String logTag = RemoteControlFragment.class.getSimpleName();

	/**
	 * Set in onStart from getActivity(). It is cast to PresenceActivity for the UI handler and its
	 * intent, so the host must be that type.
	 */
	private Context hostActivity = null;			// Hosting activity
	
	private SwipeRefreshLayout refreshLayout = null;	// Refresh layout
	private LinearLayout sharesContainer = null;		// Scrollable friends layout
	private LinearLayout camerasContainer = null;		// Scrollable cameras layout
	private LinearLayout screensContainer = null;		// Scrollable layout for General Screen
	
	private RelativeLayout remoteOverlayLayout = null;
	private RelativeLayout helpOverlayLayout = null;
	
	private View modeRow = null;						// Mode link row
	private View devicesRow = null;						// Devices link row
	private View videosRow = null;						// Videos link row
	private View rulesRow = null;						// Rules link row
	private View friendsRow = null;						// Friends link row
	private View localCameraRow = null;					// local-camera-activator row
	private View extraRow = null;						// Spare row
	
	private ImageView videoThumbLeft = null;			// Video thumb image (left)
	private ImageView videoThumbMiddle = null;			// Video thumb image (middle)
	private ImageView videoThumbRight = null;			// Video thumb image (right)
	
	private ImageView spareThumbS = null;
	private ImageView spareThumbT = null;
	private ImageView spareThumbU = null;
	
	private ImageView tallThumbLeft = null;				// Tall thumb image (left)
	private ImageView tallThumbMiddle = null;			// Tall thumb image (middle)
	private ImageView tallThumbRight = null;			// Tall thumb image (right)
	
	/**
	 * Filled by the file-list success case and read by openMedia when a thumbnail is tapped. They
	 * stay empty until a file list arrives, and a shorter list later leaves earlier IDs in place.
	 */
	private String leftVideoId = "";					// Left video file ID
	private String middleVideoId = "";					// Middle video file ID
	private String rightVideoId = "";					// Right video file ID
	
	private ImageLoader thumbnailLoader;
	private TextView camerasCountText = null;			// Cameras count text
	private TextView videosCountText = null;			// Videos count text
	private TextView rulesCountText = null;				// Rules count text
	private TextView friendsCountText = null;			// Friends count text
	
	private TextView sectionTitleText = null;
	private TextView headerText = null;
	private TextView subtitleText = null;
	private TextView footerText = null;
	private TextView captionText = null;
	private TextView hintText = null;
	
	
	/**
	 * Rebuilt on every populateCameras call. Toggle clicks look up their row here by device ID, so
	 * only rows from the latest build can be found.
	 */
	private List<PPRemoteControlDeviceViewModel> remoteDeviceModels = null;
	
	private TextView modeTitleText = null;		// Mode option text
	
	private View rootView = null;
	/**
	 * The host activity's handler. Rows send it message codes: 1 from the devices, local-camera
	 * and camera rows, 2 from the videos row and openMedia, 3 from the rules row and 4 from the
	 * friends row. What each code opens is decided by the host.
	 */
	private Handler uiHandler = null;
	/**
	 * Read in onStart and updated in onConfigurationChanged. It picks the thumbnail slot for each
	 * file and the index into youtubeUrls for each free slot.
	 */
	private boolean isPortrait = true;
	
	/**
	 * Each runnable is created on first use and then reused. The silent-refresh runnable relies on
	 * this, because it removes pending copies of itself by identity before it reposts.
	 */
	private Runnable modeLabelRunnable = null;
	private Runnable devicesRefreshRunnable = null;
	private Runnable spareRunnable = null;
	private Runnable friendsRefreshRunnable = null;
	private Runnable screensRefreshRunnable = null;
	private Runnable countsRefreshRunnable = null;
	private Runnable silentRefreshRunnable = null;
		
	// Handler receiving the server responses
	private final ResponseHandler responseHandler = new ResponseHandler(this);

	// Managers
	private final FriendsManager friendsManager = FriendsManager.getInstance();
	private final UserSessionManager serverManager = UserSessionManager.getInstance();
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	private final DeviceFileManager fileListManager = DeviceFileManager.getInstance();
	private final ConfigManager configManager = ConfigManager.getInstance();
	private final NotificationService eventManager = NotificationService.getInstance();
	
	/**
	 * Shared image-loader instance used by loadThumbnail; onPause stops it.
	 */
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	/**
	 * Replaced for each file in the file-list success case, so it only references the last task
	 * started.
	 */
	private BitmapLoadTask thumbnailTask = null;
	private DisplayImageOptions displayOptions = null;
	
	private PPDeviceFileInfoModel latestFileInfo = null;
	/**
	 * Starts empty and is replaced by the comma-split property value. Thumbnail clicks index into
	 * it by position, after checking its size first.
	 */
	private List<String> youtubeUrls = new ArrayList<>();
	private boolean spareFlag = false;
	/**
	 * Set and cleared within a single run of the mode-label runnable, so it is false between runs.
	 */
	private boolean isSharingLabelShown = false;
	/**
	 * Compared in the totals success case so that the file list is requested again only when the
	 * total has changed or is zero.
	 */
	private int lastFilesTotal	= 0;
	private int filesTotal = 0;

	private Dialog helpDialog = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.remote_control_fragment, container, false);
    }
	
	@Override
	public void onStart () {
		super.onStart();
		setHasOptionsMenu(false);
		
		// View lookups happen here rather than in onCreateView, so each start re-runs initViews:
		// it rewires listeners, shows the progress dialog and may show the help overlay.
		this.rootView = getView();
		
		hostActivity = getActivity();
		// Throws ClassCastException if the host activity is not a PresenceActivity.
		uiHandler = ((PresenceActivity)hostActivity).getHandler();
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;	
		// The order matters. Listeners are registered first so responses to requests made in
		// refreshAll reach this fragment. initViews must come before refreshAll because
		// updateModeTitle and the posted runnables write into views found there.
		registerListeners();
		initViews();
		refreshAll();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Any orientation other than landscape, including undefined, counts as portrait.
		if (newConfig.orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
		} else {
			isPortrait = true;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code used when the mode row opens PPModesActivity. On return the
		// share rows are cleared and refilled by the next friends refresh; resultCode and data are
		// ignored.
		if (requestCode == 1001) {
			sharesContainer.removeAllViews();
			sharesContainer.invalidate();
		}
	}
	
	private void showHelpOverlay() {
		// A full-screen translucent dialog. Both its background layout and its OK button route to
		// clickListener, which dismisses it and turns the setting off so the overlay is shown only
		// until acknowledged.
		this.helpDialog = new Dialog(hostActivity,android.R.style.Theme_Translucent_NoTitleBar);
		this.helpDialog.setContentView(R.layout.help_overlay_remote_control);
		RelativeLayout layout = (RelativeLayout)this.helpDialog.findViewById(R.id.rl_remote_control_overlayLayout);
		ImageView ivArrowUp	= (ImageView)this.helpDialog.findViewById(R.id.iv_arrow_up);
				
		TextView tvHelpOverLay = (TextView) this.helpDialog.findViewById(R.id.tv_help_text);
		Button btnOkay = (Button)this.helpDialog.findViewById(R.id.btn_okay);
		// Inserts the app name into the help text's format string.
		tvHelpOverLay.setText(String.format(hostActivity.getString(R.string.remote_control_helpoverlay), hostActivity.getString(R.string.app_name)));
        tvHelpOverLay.setTypeface(PPApp.iconTypeface);
		
        // Flips the arrow image horizontally.
        ivArrowUp.setScaleX(-1f);

        layout.setOnClickListener(clickListener);
        btnOkay.setOnClickListener(clickListener);
        
		helpDialog.show();
	}
	
	/**
	 * Refreshes the sections whose data is available and schedules the silent refresh.
	 */
	public void refreshAll() {
		
		// The first silent refresh runs after 1000 ms. When the file manager already holds files
		// it runs after 10000 ms instead, because cached data can be shown first.
		int delay = 1000;
		
		// If user info is not loaded yet, the mode label stays at "loading" until the friends
		// response runs the mode-label runnable, since the user-info success case only logs.
		if (!serverManager.isUserInfoLoaded())
			serverManager.requestUserInfo(logTag, null, null);
		else
			updateModeTitle();
			
		// Each section is scheduled here only when its manager already holds data, so cached data
		// shows at once. Sections without data are filled later by onSuccess.
		if (serverManager.isSyncCompleted())
		{
			scheduleCountsUpdate();
		}
			
		if (friendsManager.getFriendsCount() > 0) {
			scheduleModeLabelUpdate();
			scheduleFriendsRefresh();
		}
		
		if(serverManager.getUiScreens().size() > 0){
			scheduleScreensRefresh();
		}
		if (fileListManager.getFileCount() > 0) {
			delay = 10000;
		}
		
		// Cameras are rebuilt only when the totals report at least one device; the runnable checks
		// the same total again when it runs.
		if (serverManager.getUserTotals().getDevicesTotal() > 0) {
			scheduleCamerasRefresh();
		}
			
		
		// Schedule UI refresh slightly into the future
		scheduleSilentRefresh(delay);
	}
	
	/**
	 * Invoked when the fragment is paused.
	 * Clean up any handlers and dialogs.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// This also removes the pending silent-refresh post, so polling stops while paused;
		// onResume restarts it with no delay.
		responseHandler.removeCallbacksAndMessages(null);
		unregisterListeners();
		// Stops the image loader so downloads stop while paused.
		imageLoader.stop();
		
		if (CommonDialog.isProgressShowing())
			CommonDialog.dismissProgressDialog();
		
		if((this.helpDialog !=null) && this.helpDialog.isShowing()){
			this.helpDialog.cancel();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers again under the same tag. On a fresh start, onStart has already registered
		// just before this runs.
		registerListeners();
		// On a fresh start the silent refresh is now posted twice, once from refreshAll and once
		// here. The first run removes the other pending post before it reposts, so afterwards only
		// one ten-second loop remains.
		scheduleSilentRefresh(0);
	}
	
	/**
	 * Register the server event listeners
	 */
	private void registerListeners() {
		
		// All six managers deliver into the same handler, and each registration is keyed by
		// logTag.
		this.friendsManager.registerHandler(this.responseHandler, logTag);		
		this.serverManager.registerHandler(this.responseHandler, logTag);
		this.fileListManager.registerHandler(this.responseHandler, logTag);
		this.deviceManager.registerHandler(this.responseHandler, logTag);
		this.configManager.registerHandler(this.responseHandler, logTag);
		this.eventManager.registerHandler(this.responseHandler, logTag);
	}
	
	/**
	 * Unregister the server event listeners
	 */
	private void unregisterListeners() {
		
		this.fileListManager.unregisterHandler(logTag);
		this.friendsManager.unregisterHandler(logTag);
		this.serverManager.unregisterHandler(logTag);
		this.deviceManager.unregisterHandler(logTag);
		this.configManager.unregisterHandler(logTag);
		this.eventManager.unregisterHandler(logTag);		
	}
	
	/**
	 * Looks up the views, wires the click listeners and shows the progress dialog.
	 */
	public void initViews()
	{
		// An app-local image loader used only for the screen-item icons in populateScreenList.
		this.thumbnailLoader = new ImageLoader(hostActivity);
		this.refreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.sr_remote_layout);
		// Pull-to-refresh requests fresh data after 500 ms. The spinner is stopped by the
		// device-list success or failure case.
		this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			/**
			 * Refresh action.
			 */
			@Override
			public void onRefresh() {
				scheduleSilentRefresh(500);
			}
		});
		this.modeRow = rootView.findViewById(R.id.rl_remote_mode);
		// Top/bottom background variants group the rows visually. populateFriends switches the
		// friends row to the top variant when it adds share rows below it.
		this.modeRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
		this.devicesRow = rootView.findViewById(R.id.rl_remote_devices);
		this.devicesRow.setBackgroundResource(R.drawable.list_bg_top);
		this.videosRow = rootView.findViewById(R.id.rl_remote_videos);
		this.videosRow.setBackgroundResource(R.drawable.list_bg_top);
		this.rulesRow = rootView.findViewById(R.id.rl_remote_rules);
		this.rulesRow.setBackgroundResource(R.drawable.list_bg_top_bottom);		
		this.friendsRow = rootView.findViewById(R.id.rl_remote_friends);
		this.friendsRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
		
		// Each row icon is a glyph from PPApp.iconTypeface; the text has to be set together with
		// that typeface.
		TextView iconMode = (TextView)this.rootView.findViewById(R.id.iv_mode_icon);
		iconMode.setTypeface(PPApp.iconTypeface);
		iconMode.setText("\uea40");
		
		TextView iconDevices = (TextView)this.rootView.findViewById(R.id.iv_cameras_icon);
		iconDevices.setTypeface(PPApp.iconTypeface);
		iconDevices.setText("\uea6a");
		
		TextView iconLocalCamera = (TextView)this.rootView.findViewById(R.id.iv_local_camera_icon);
		iconLocalCamera.setTypeface(PPApp.iconTypeface);
		iconLocalCamera.setText("\uea16");
		
		
		TextView iconVideo = (TextView)this.rootView.findViewById(R.id.iv_videos_icon);
		iconVideo.setTypeface(PPApp.iconTypeface);
		iconVideo.setText("\uea6d");
		
		TextView iconRules = (TextView)this.rootView.findViewById(R.id.iv_rules_icon);
		iconRules.setTypeface(PPApp.iconTypeface);
		iconRules.setText("\uea55");
		
		TextView iconFriends = (TextView)this.rootView.findViewById(R.id.iv_friends_icon);
		iconFriends.setTypeface(PPApp.iconTypeface);
		iconFriends.setText("\uea2c");
		
		this.localCameraRow	= this.rootView.findViewById(R.id.rl_local_camera);
		
		this.camerasCountText = (TextView)this.rootView.findViewById(R.id.tv_cameras_count);
		this.videosCountText = (TextView)this.rootView.findViewById(R.id.tv_videos_count);
		this.rulesCountText = (TextView)this.rootView.findViewById(R.id.tv_rules_count);
		this.friendsCountText = (TextView)this.rootView.findViewById(R.id.tv_friends_count);
		this.localCameraRow.setBackgroundResource(R.drawable.list_bg_bottom);
		
		this.modeTitleText = (TextView)modeRow.findViewById(R.id.tv_mode_title);		
		// Placeholder text until updateModeTitle or the mode-label runnable replaces it.
		this.modeTitleText.setText(PPApp.appContext.getString(R.string.loading));
		
		this.modeRow.setOnClickListener(clickListener);
		
		this.devicesRow.setOnClickListener(clickListener);
		this.localCameraRow.setOnClickListener(clickListener);
		this.videosRow.setOnClickListener(clickListener);
		this.rulesRow.setOnClickListener(clickListener);
		this.friendsRow.setOnClickListener(clickListener);		

		this.sharesContainer = (LinearLayout)this.rootView.findViewById(R.id.lv_shares);
		this.camerasContainer = (LinearLayout)this.rootView.findViewById(R.id.ll_remote_cameras);
		this.screensContainer = (LinearLayout)this.rootView.findViewById(R.id.ll_remote_screens);
		
		this.videoThumbLeft = (ImageView)this.rootView.findViewById(R.id.iv_video_left_port);
		this.videoThumbMiddle = (ImageView)this.rootView.findViewById(R.id.iv_video_middle_land);
		this.videoThumbRight = (ImageView)this.rootView.findViewById(R.id.iv_video_right_port);
		this.tallThumbLeft = (ImageView)this.rootView.findViewById(R.id.iv_video_left_port_space);
		this.tallThumbMiddle = (ImageView)this.rootView.findViewById(R.id.iv_video_middle_land_space);
		this.tallThumbRight = (ImageView)this.rootView.findViewById(R.id.iv_video_right_port_space);
		// All six thumbnail views share clickListener. The tall and regular views of the same
		// position map to the same case, so the tap result does not depend on which of the two is
		// visible.
		for (View thumb : new View[] {videoThumbLeft, videoThumbMiddle, videoThumbRight, tallThumbLeft, tallThumbMiddle, tallThumbRight})
			thumb.setOnClickListener(clickListener);
		
		// Dismissing first ensures only one progress dialog is shown. The new one is dismissed by
		// the device-list success, the video-property success, or any failure.
		if(CommonDialog.isProgressShowing()){
			CommonDialog.dismissProgressDialog();
		}
		
		CommonDialog.showProgressDialog(hostActivity, false);
		
		// Shown on each start until the user dismisses it, which clears this setting.
		if(PPApp.settings.isShowRemoteHelpOverlay()){
			showHelpOverlay();
		}
	}
	
	/**
	 * Rebuilds the screen-items section from the server's UI screens. Each section gets a
	 * separator row titled with its name, followed by one row per item; the item's icon is loaded
	 * from the server and a tap opens a web view for that item.
	 */
	public void populateScreenList() {
		
		LayoutInflater li = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The container is emptied first, so repeated refreshes replace the rows instead of
		// appending to them.
		screensContainer.removeAllViews();// Remove all the all views here
		if(serverManager.getUiScreens().size() > 0){
			for(final PPUIScreenModel sectionModel : serverManager.getUiScreens()){
				View v = li.inflate(R.layout.common_list_seperator, null);
				TextView tvListTitle =(TextView) v.findViewById(R.id.tv_separator_title);
				tvListTitle.setText(sectionModel.sSectionName);
				
				screensContainer.addView(v);
				Logger.debug("UIScreenParsing","separator = "+sectionModel.sSectionName);

				if(sectionModel.getUIScreenItemModel().size() > 0){
					int i = 0;
					for(final PPUIScreenItemModel itemModel : sectionModel.getUIScreenItemModel()){

						v = li.inflate(R.layout.device_list_row, null);
						View layout = v.findViewById(R.id.rl_row_layout);
						TextView tvTitle = (TextView)v.findViewById(R.id.tv_location);
						TextView tvStatus = (TextView)v.findViewById(R.id.tv_status);
						TextView ivImage = (TextView)v.findViewById(R.id.iv_cam_thumbnail);
						ivImage.setVisibility(View.GONE);
						ImageView ivImageLoader = (ImageView)v.findViewById(R.id.iv_image_loader);
						ivImageLoader.setVisibility(View.VISIBLE);
						
						tvTitle.setText(itemModel.getItemName());
						tvStatus.setText(itemModel.getItemDetails());
						
						// The icon URL is the server URL, then the path "/img/enterprise/", then
						// the item's icon value, for example <server>/img/enterprise/<icon>.
						StringBuilder sbURL = new StringBuilder();
						sbURL.append(PPApp.settings.getServerUrl());
						sbURL.append("/img/enterprise/");
						sbURL.append(itemModel.getItemIcons());
						
						this.thumbnailLoader.displayImage(sbURL.toString(), ivImageLoader);
						
						Logger.debug(logTag, "ThumbNailUrl = "+sbURL.toString());

						// The web-view activity receives the server URL, location ID, item
						// product, item name and section organisation ID. It also receives a fixed
						// device type and the device ID "0", because an item is not tied to a
						// device.
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(hostActivity, PPDeviceWebViewActivity.class);
								
								Bundle urlBundleInfoLocal = new Bundle();
								urlBundleInfoLocal.putString("baseUrl", PPApp.settings.getServerUrl());
								urlBundleInfoLocal.putString("deviceType", Integer.toString(99999));
								urlBundleInfoLocal.putString("locationId", PPApp.settings.getLocationId());
								urlBundleInfoLocal.putString("deviceId", "0");
								urlBundleInfoLocal.putString("product", itemModel.getItemProduct());
								urlBundleInfoLocal.putString("deviceTitle", itemModel.getItemName());
								urlBundleInfoLocal.putString("orgId",sectionModel.sOrganizationId);
								intent.putExtras(urlBundleInfoLocal);
								startActivity(intent);
							}
						});
						
						// i counts the rows within the current section. With three items, rows 0
						// and 1 get list_bg and row 2 gets list_bg_bottom.
						if (i == (sectionModel.getUIScreenItemModel().size() -1)) {
							layout.setBackgroundResource(R.drawable.list_bg_bottom);
						} else
							layout.setBackgroundResource(R.drawable.list_bg);
						++i;
						

						screensContainer.addView(v);
						
						// Separator below each row
						View divider = new View(hostActivity);
						// Layout params are in pixels, so the divider is one pixel high.
						ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1); 
						divider.setLayoutParams(vlp);
						divider.setBackgroundColor(getResources().getColor(R.color.presence_blue));
						screensContainer.addView(divider);
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the row glyph according to iRobotType. Types 1 and 4 share a glyph; any other type,
	 * or a null device or view, leaves the text unchanged.
	 */
	private void setDeviceIcon(PPDeviceInfoModel device, TextView tv)
	{
		if ((device != null) && (tv != null))
		{
			switch (device.iRobotType)
			{
			case 1:
			case 4:
				tv.setText("\uea12");
				break;
			case 2:
				tv.setText("\uea14");
				break;
			case 5:
				tv.setText("\uea7c");
				break;
			}
		}
	}
	
	/**
	 * Builds a row for each connected remote camera other than this device.
	 */
	public void populateCameras() {
		
		// Holds the row inflated in the current iteration; it stays null for devices that are
		// skipped, so nothing is added for them.
		View currentView = null;
		
		// A fresh list on each call, so toggle lookups only see models for rows built in this
		// pass.
		this.remoteDeviceModels = new ArrayList<PPRemoteControlDeviceViewModel>();
		
		LayoutInflater li = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The local device ID is looked up for the current user, so this device never gets a row
		// of its own.
		String localdeviceID = PPApp.settings.getLocalDeviceId(PPApp.settings.getUserId());
		this.camerasContainer.removeAllViews();
		
		if(this.remoteDeviceModels != null){
			this.remoteDeviceModels.clear();
		}
		for (final PPDeviceInfoModel device : deviceManager.getDevices()) {			
			
			currentView = null;
			
			if (device == null)
				continue;

			// A device gets a row only when it is connected, has category 6, and is not this
			// device. All other devices are skipped.
			if(device.bConnected && (device.nDeviceCategory == 6) && !localdeviceID.equals(device.sDeviceId)){
				currentView = li.inflate(R.layout.layout_remote_control_devices_row, null);
				final RelativeLayout rlRemoteCamera = (RelativeLayout)currentView.findViewById(R.id.rl_remote_camera);
				rlRemoteCamera.setBackgroundResource(R.drawable.list_bg);
				// Drawable alpha ranges from 0 to 255, so 128 makes the background about half
				// transparent.
				rlRemoteCamera.getBackground().setAlpha(128);
				
				final ToggleButton tbMotionSwitch = (ToggleButton)currentView.findViewById(R.id.tb_motion_detection_on_off);
				TextView tvRemoteCameraName = (TextView) currentView.findViewById(R.id.tv_camera_description);
				TextView tvCameraStatus = (TextView) currentView.findViewById(R.id.tv_camera_status);
				TextView ivRemoteCameraIcon = (TextView)currentView.findViewById(R.id.iv_remote_camera_icon);
				ivRemoteCameraIcon.setTypeface(PPApp.iconTypeface);
				
				// Only types 23 and 24 get a view model and a configured motion toggle. Other
				// types get the default glyph and no model, so their toggle keeps its inflated
				// state and a tap on it finds no model and does nothing.
				switch (device.nDeviceType)
				{
				case 23:
				{
					PPRemoteControlDeviceViewModel androidDeviceViewModel = new PPRemoteControlDeviceViewModel();
					
					rlRemoteCamera.setVisibility(View.VISIBLE);
					ivRemoteCameraIcon.setText("\uea11");
					
					// The initial toggle state and status text come from the device's motionStatus
					// parameter.
					if(isMotionRecordingOn(device.getDeviceParameters())){
						tbMotionSwitch.setChecked(true);
						tvRemoteCameraName.setText(device.sDescription);
						tvCameraStatus.setText(hostActivity.getString(R.string.status_motion_recording_on));
						androidDeviceViewModel.setDeviceId(device.sDeviceId);
						androidDeviceViewModel.setTbMotionDetection(tbMotionSwitch);
						androidDeviceViewModel.setsRemoteCameraStatus(tvCameraStatus);
					}else{
						tbMotionSwitch.setChecked(false);
						tvRemoteCameraName.setText(device.sDescription);
						tvCameraStatus.setText(hostActivity.getString(R.string.status_motion_recording_off));
						androidDeviceViewModel.setDeviceId(device.sDeviceId);
						androidDeviceViewModel.setTbMotionDetection(tbMotionSwitch);
						androidDeviceViewModel.setsRemoteCameraStatus(tvCameraStatus);
					}
					
					// Add the current device to the list
					setDeviceIcon(device, ivRemoteCameraIcon);
					this.remoteDeviceModels.add(androidDeviceViewModel);
					 
					// INVISIBLE hides the toggle but keeps its space, so rows stay aligned.
					if (!deviceManager.isMotionDetectionSupported(device.getDeviceParameters()))
					{
						tbMotionSwitch.setVisibility(View.INVISIBLE);
					}
					else
						tbMotionSwitch.setVisibility(View.VISIBLE);
					break;
				}
				case 24:
				{
					PPRemoteControlDeviceViewModel iOSDeviceViewModel = new PPRemoteControlDeviceViewModel();
					
					rlRemoteCamera.setVisibility(View.VISIBLE);
					ivRemoteCameraIcon.setText("\uea13");
					
					if(isMotionRecordingOn(device.getDeviceParameters())){
						tbMotionSwitch.setChecked(true);
						tvRemoteCameraName.setText(device.sDescription);
						tvCameraStatus.setText(hostActivity.getString(R.string.status_motion_recording_on));
						iOSDeviceViewModel.setDeviceId(device.sDeviceId);
						iOSDeviceViewModel.setTbMotionDetection(tbMotionSwitch);
						iOSDeviceViewModel.setsRemoteCameraStatus(tvCameraStatus);
					}else{
						tbMotionSwitch.setChecked(false);
						tvRemoteCameraName.setText(device.sDescription);
						tvCameraStatus.setText(hostActivity.getString(R.string.status_motion_recording_off));
						iOSDeviceViewModel.setDeviceId(device.sDeviceId);
						iOSDeviceViewModel.setTbMotionDetection(tbMotionSwitch);
						iOSDeviceViewModel.setsRemoteCameraStatus(tvCameraStatus);
					}
					
					// Add the current device to the list
					setDeviceIcon(device, ivRemoteCameraIcon);
					this.remoteDeviceModels.add(iOSDeviceViewModel);
					
					if (! deviceManager.isMotionDetectionSupported(device.getDeviceParameters()))
					{
						tbMotionSwitch.setVisibility(View.INVISIBLE);
					}
					else{
						tbMotionSwitch.setVisibility(View.VISIBLE);
					}
					break;
				}
				default:
				{
					ivRemoteCameraIcon.setText("\uea16");
				}
				}	
				
				// Wire the click action
				currentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						PPApp.settings.setSelectedDeviceId(device.sDeviceId);
						PPApp.settings.setSelectedDeviceDescription(device.sDescription);
						PPApp.settings.setSelectedDeviceType(device.nDeviceType);
						PPApp.settings.setRemoteDeviceSelected(true);
						
						Message msg = uiHandler.obtainMessage();
						msg.what = 1;
						msg.sendToTarget();
					}
				});
				
				//motion on/off button
				tbMotionSwitch.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						
						PPRemoteControlDeviceViewModel selectedDeviceModel = findModelById(device.sDeviceId, remoteDeviceModels); 
						
						if(selectedDeviceModel != null){
							if(selectedDeviceModel.getTbMotionDetection().isChecked()){
								selectedDeviceModel.getsRemoteCameraStatus().setText(R.string.status_switch_recording_on);
								deviceManager.setDeviceParameter(logTag, "motionStatus", "1", device.sDeviceId);
							}else{
								selectedDeviceModel.getsRemoteCameraStatus().setText(hostActivity.getString(R.string.status_switch_recording_off));
								deviceManager.setDeviceParameter(logTag, "motionStatus", "0", device.sDeviceId);
							}
						}
					}
				});

			}
			
			if (currentView != null)
				this.camerasContainer.addView(currentView);
		}
	}
	
	
	/**
	 * Linear search that returns the first model with a matching ID. It returns null for a null or
	 * empty list, a null ID, or no match.
	 */
	private PPRemoteControlDeviceViewModel findModelById(String deviceId, List<PPRemoteControlDeviceViewModel> deviceViewModelList){
		
		if(deviceViewModelList == null || deviceViewModelList.isEmpty()){
			return null;
		}
		
		for(PPRemoteControlDeviceViewModel currDeviceModel : deviceViewModelList){
			if(deviceId != null && currDeviceModel.getDeviceId().equals(deviceId)){
				return currDeviceModel;
			}
		}
		
		return null;
	}
	
	/**
	 * The first motionStatus parameter with a decisive value wins: "1" or "2" mean on, "0" or "-1"
	 * mean off. Null or other values keep the scan going, and no decisive value means off. For
	 * example, [motionStatus=null, motionStatus="2"] gives true.
	 */
	private boolean isMotionRecordingOn(List<PPDeviceParameterInfoModel> deviceParamModeList){
				
		if(deviceParamModeList == null || deviceParamModeList.isEmpty()){
			return false;
		}
		
		for(PPDeviceParameterInfoModel currDPIModel : deviceParamModeList){
			Logger.debug(logTag, "currDPIModel.getName() = " + currDPIModel.getName());
			if(currDPIModel.getName().equals("motionStatus")){
					
					String sValue = currDPIModel.getValue();
					
					if(sValue == null){
						continue;
					}
					
					if(sValue.equals("1") || sValue.equals("2")){
						// Motion Recording On
						return true;
					}
					else if(sValue.equals("0") || sValue.equals("-1")){
						// Motion Recording Off
						return false;
					}
			}
		}
		
		return false;
	}
	
	/**
	 * Builds a row for each friend this user shares with or who shares with this user.
	 */
	public void populateFriends() {
		View currentView = null;
		LayoutInflater li = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.sharesContainer.removeAllViews();
		
		for (final PPFriendsInfoModel friend : friendsManager.getFriends()) {
			
			// Blocked friends, and friends whose email contains "+", produce no row.
			if(friend.isBlocked())
				continue;
			
			if(friend.getEmail().contains("+"))
				continue;
			
			// Determine if this is a sharing item or a shared-to item and
			// populate the row-type appropriately
			if (friend.isCurrentlySharedTo()){
				
				currentView = li.inflate(R.layout.layout_remote_control_friends_row, null);
				currentView.setBackgroundResource(R.drawable.bg_rect_light_blue);
				currentView.getBackground().setAlpha(128);
				
				TextView tvName = (TextView) currentView.findViewById(R.id.tv_friend_name);
				String sharingStr = String.format(PPApp.appContext.getString(R.string.label_sharing_with), friend.getFullName());
				tvName.setText(sharingStr);
				
				currentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						friendsManager.setCurrentFriendshipId(friend.getFriendshipID());
						Intent i = new Intent(hostActivity, PPFriendInfoActivity.class);
						hostActivity.startActivity(i);						
					}
				});
				
				// The friends row returns to its top-and-bottom background only when initViews
				// runs again.
				friendsRow.setBackgroundResource(R.drawable.list_bg_top);
				sharesContainer.addView(currentView);
			}
			
			if (friend.isCurrentlySharing()) {
				currentView = li.inflate(R.layout.layout_remote_control_friends_row, null);
				currentView.setBackgroundResource(R.drawable.bg_rect_light_blue);
				currentView.getBackground().setAlpha(128);
				
				TextView tvName = (TextView) currentView.findViewById(R.id.tv_friend_name);
				tvName.setText(friend.getFullName() + " " + hostActivity.getResources().getString(R.string.sharing_with_you));
				
				currentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						friendsManager.setCurrentFriendshipId(friend.getFriendshipID());
						Intent i = new Intent(hostActivity, PPFriendSharingWithMeActivity.class);
						hostActivity.startActivity(i);					}
				});
				
				friendsRow.setBackgroundResource(R.drawable.list_bg_top);
				sharesContainer.addView(currentView);
				
			}			
		}
		

		// currentView is assigned only when a row is inflated, so here it is the last row added,
		// or null when no rows were added. Only that last row gets the rounded bottom.
		if (currentView != null)
		{
			currentView.setBackgroundResource(R.drawable.bg_round_light_rect_bottom_s);
			currentView.getBackground().setAlpha(128);
		}
	}
	
	/**
	 * Opens the media with the given ID in the videos screen.
	 * @param mediaID		
	 */
	private void openMedia(String mediaID) {	
		// Sets a static flag on VideoPicFragment and puts the media ID in the host intent, then
		// sends the same code 2 as the videos row. The receiving screen can tell the two apart by
		// the flag and extra.
		VideoPicFragment.openFromRemote = true;
		((PresenceActivity)hostActivity).getIntent().putExtra("mediaID", mediaID);
		Message msg = uiHandler.obtainMessage();
		msg.what = 2;
		msg.sendToTarget();
	}
	
	
	/**
	 * The mode label is followed by the plain suffix. The mode-label runnable chooses between this
	 * suffix and the sharing suffix.
	 */
	public void updateModeTitle(){
		
		String s = serverManager.getCurrentModeLabel();
		String string = PPApp.appContext.getString(R.string.label_model);
		
		modeTitleText.setText(s + " " + string);
	}

	/**
	 * Uses the sharing suffix if any friend is currently shared to, and the plain suffix
	 * otherwise. The flag is cleared at the end so the next run starts fresh.
	 */
	public void scheduleModeLabelUpdate(){
		
		if(this.modeLabelRunnable == null){
			this.modeLabelRunnable = new Runnable() {
				
				@Override
				public void run() {
					for (PPFriendsInfoModel friend : friendsManager.getFriends()) {
						if (!friend.isCurrentlySharedTo())
							continue;
						
						String s = serverManager.getCurrentModeLabel();
						String string = PPApp.appContext.getString(R.string.label_model_sharing);
						isSharingLabelShown = true;
						modeTitleText.setText(s + " " + string);
						break;								
					}
					
					if(! isSharingLabelShown){
						String s = serverManager.getCurrentModeLabel();
						String string = PPApp.appContext.getString(R.string.label_model);
						modeTitleText.setText(s + " " + string);
					}
					
					isSharingLabelShown = false;
				}
			};
		}
		
		this.responseHandler.post(this.modeLabelRunnable);
		
	}
	
	/**
	 * The runnable rebuilds the whole screens section on the handler's thread.
	 */
	public void scheduleScreensRefresh(){
		if (this.screensRefreshRunnable == null) 
		{
			this.screensRefreshRunnable = new Runnable() {
				@Override
				public void run() {
					populateScreenList();
				}
			};
		}
		
		responseHandler.post(this.screensRefreshRunnable);
	}
	
	/**
	 * Requests fresh data from the server after the given delay and repeats every ten seconds.
	 * @param delay
	 */
	public void scheduleSilentRefresh(int delay) {		
		
		if (this.silentRefreshRunnable == null) {
			
			this.silentRefreshRunnable = new Runnable() {
				
				@Override
				public void run() {
					try {
						serverManager.requestUserInfo(logTag, null, null);
						serverManager.requestFullSync(logTag);
						serverManager.requestUiScreens(logTag, "presence-web", null);
						
						// Get friends
						friendsManager.requestFriends(logTag, "true");						
						
						// Get devices
						deviceManager.requestDevices(logTag);
						
						// Removing pending posts of this same instance first means duplicate
						// schedules collapse into a single ten-second loop.
						responseHandler.removeCallbacks(this);
						scheduleSilentRefresh(10000);
					}
					catch (Exception e)
					{
						Logger.error("PPRemoteControl", "UNABLE TO RUN SILENT REFRESH...");
					}
				}				
			};
		}
		
		responseHandler.postDelayed(this.silentRefreshRunnable, delay);		
	}
	
	/**
	 * Schedules a refresh of the totals labels behind each navigation link
	 */
	public void scheduleCountsUpdate()
	{
		if (this.countsRefreshRunnable == null) {
			
			this.countsRefreshRunnable = new Runnable() {
				
				@Override
				public void run() {
					
					// The shown camera count is one less than the device total. A total of 3 shows
					// "2", and a total of 1 shows a visible "0" because the check happens before
					// the decrement.
					int iDevices = serverManager.getUserTotals().getDevicesTotal();					
					
					if (iDevices > 0) {
						iDevices--;
						camerasCountText.setText(Integer.toString(iDevices));
						camerasCountText.setVisibility(View.VISIBLE);
					}
					else
						camerasCountText.setVisibility(View.GONE);
					
					int iVideos = serverManager.getUserTotals().getFilesTotal();
					if (iVideos > 0) {
						videosCountText.setText(Integer.toString(iVideos));
						videosCountText.setVisibility(View.VISIBLE);
					}
					else
						videosCountText.setVisibility(View.GONE);
					
					int iRules = serverManager.getUserTotals().getRulesTotal();
					if (iRules > 0) {
						rulesCountText.setText(Integer.toString(iRules));
						rulesCountText.setVisibility(View.VISIBLE);
					}
					else
						rulesCountText.setVisibility(View.GONE);
					
					int iFriends = serverManager.getUserTotals().getFriendsTotal();
					if (iFriends > 0) {
						friendsCountText.setText(Integer.toString(iFriends));
						friendsCountText.setVisibility(View.VISIBLE);
					}
					else
						friendsCountText.setVisibility(View.GONE);
				}
			};
		}
			
		responseHandler.post(this.countsRefreshRunnable);
	}	
	
	/**
	 * Schedules a refresh event for the friends views
	 */
	public void scheduleFriendsRefresh() {
		if (this.friendsRefreshRunnable == null) 
		{
			this.friendsRefreshRunnable = new Runnable() {
				@Override
				public void run() {
					// With a zero friends total, existing share rows are left as they are.
					int iFriends = serverManager.getUserTotals().getFriendsTotal();
					
					if (iFriends > 0)
						populateFriends();
				}
			};
		}

		responseHandler.post(this.friendsRefreshRunnable);
	}
	
	/**
	 * Schedules a refresh event for the camera views
	 */
	public void scheduleCamerasRefresh() {
		if (this.devicesRefreshRunnable == null) 
		{
			this.devicesRefreshRunnable = new Runnable() {
				@Override
				public void run() {
					int iDevices = serverManager.getUserTotals().getDevicesTotal();
					
					if (iDevices > 0) {
						populateCameras();
					}
				}
			};
		}

		responseHandler.post(this.devicesRefreshRunnable);
	}
	
	/**
	 * Registers a listener that only logs the load stages, then loads the same URL into the view
	 * with displayOptions.
	 */
	private void loadThumbnail(String url, ImageView ivVideothumb) {
		this.imageLoader.loadImage(url, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				Logger.debug(logTag, "onLoadingStarted");
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				Logger.debug(logTag, "onLoadingFailed");
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Logger.debug(logTag, "onLoadingComplete");
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				Logger.debug(logTag, "onLoadingCancelled");
			}
		});
		this.imageLoader.displayImage(url, ivVideothumb, displayOptions);
	}
	
	
	/*********************************
	 * Async thumbnail loader class
	 *********************************/
	public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
		
		private String url;
		private int index;
		private int bitmapWidth;
		private int bitmapHeight;
		@Override
		protected Bitmap doInBackground(Void... params) {
			
			Bitmap bitmap = null;
			HttpURLConnection connection = null;
			InputStream input = null;
			try{
				URL urlConnection = new URL(url);
				connection = (HttpURLConnection) urlConnection.openConnection();
				connection.setDoInput(true);
				connection.connect();
				input = connection.getInputStream();
				// Any exception, or data that cannot be decoded, yields null. In that case
				// onPostExecute changes nothing and the slot keeps its previous views.
				bitmap = BitmapFactory.decodeStream(input);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				bitmap = null;
			}
			finally
			{
				if (input != null) {
					try { input.close(); } catch (Exception e) { e.printStackTrace(); }
				}
				if (connection != null)
					connection.disconnect();
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			if (result != null) {
			
				bitmapWidth = result.getWidth();
				bitmapHeight = result.getHeight();
				
				Logger.debug(logTag,"mBitMapWidth = "+bitmapWidth + " mBitMapHeight = " +bitmapHeight);
				
				// Tall images go into the tall thumbs, the others into the regular ones
				if (bitmapHeight > bitmapWidth){
					// Portrait has two slots, index 0 on the right and index 1 on the left, so
					// index 2 is ignored. Landscape uses 0 for right, 1 for middle and 2 for left.
					if (isPortrait){//portrait
						if (index == 0){// right
							tallThumbRight.setVisibility(View.VISIBLE);
							videoThumbRight.setVisibility(View.GONE);
							loadThumbnail(url, tallThumbRight);
						}else if (index == 1){// left
							tallThumbLeft.setVisibility(View.VISIBLE);
							videoThumbLeft.setVisibility(View.GONE);
							loadThumbnail(url, tallThumbLeft);
						}
					}
					else{
						if (index == 0){// right
							tallThumbRight.setVisibility(View.VISIBLE);
							videoThumbRight.setVisibility(View.GONE);
							loadThumbnail(url, tallThumbRight);
						}else if (index == 1){// middle
							tallThumbMiddle.setVisibility(View.VISIBLE);
							videoThumbMiddle.setVisibility(View.GONE);
							loadThumbnail(url, tallThumbMiddle);
						}else if (index == 2){// left
							tallThumbLeft.setVisibility(View.VISIBLE);
							videoThumbLeft.setVisibility(View.GONE);
							loadThumbnail(url, tallThumbLeft);
						}
					}
				}else{
					if (isPortrait){//portrait
						if (index == 0){// right
							tallThumbRight.setVisibility(View.GONE);
							videoThumbRight.setVisibility(View.VISIBLE);
							loadThumbnail(url, videoThumbRight);
						}else if (index == 1){// left
							tallThumbLeft.setVisibility(View.GONE);
							videoThumbLeft.setVisibility(View.VISIBLE);
							loadThumbnail(url, videoThumbLeft);
						}
					}
					else{
						if (index == 0){// right
							videoThumbRight.setVisibility(View.VISIBLE);
							tallThumbRight.setVisibility(View.GONE);
							loadThumbnail(url, videoThumbRight);
						}else if (index == 1){// middle
							videoThumbMiddle.setVisibility(View.VISIBLE);
							tallThumbMiddle.setVisibility(View.GONE);
							loadThumbnail(url, videoThumbMiddle);
						}else if (index == 2){// left
							videoThumbLeft.setVisibility(View.VISIBLE);
							tallThumbLeft.setVisibility(View.GONE);
							loadThumbnail(url, videoThumbLeft);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Dispatches clicks by view ID for the navigation rows, the thumbnails and the help overlay.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Request code 1001 is the one onActivityResult checks when this screen returns.
			case R.id.rl_remote_mode:
				Intent i = new Intent(hostActivity, PPModesActivity.class);
				startActivityForResult(i, 1001);
				break;
			case R.id.rl_remote_devices:
				Message msg = uiHandler.obtainMessage();
				msg.what = 1;
				msg.sendToTarget();
				break;
			case R.id.rl_local_camera:
				// The local-camera flag is set before sending the same code 1 as the devices row,
				// so the host can tell the two apart.
				PPApp.settings.setLocalCameraRequested(true);
				Message msg2 = uiHandler.obtainMessage();
				msg2.what = 1;
				msg2.sendToTarget();
				break;	
			case R.id.rl_remote_videos:
				Message msgv = uiHandler.obtainMessage();
				msgv.what = 2;
				msgv.sendToTarget();
				break;
			case R.id.rl_remote_rules:
				Message msg3 = uiHandler.obtainMessage();
				msg3.what = 3;// Goto the rules
				msg3.sendToTarget();
				break;
			case R.id.rl_remote_friends:
				Message msg4 = uiHandler.obtainMessage();
				msg4.what = 4;
				msg4.sendToTarget();
				break;
				// Portrait mode
			case R.id.iv_video_left_port:
			// Files take slots from the right, and free slots play getting-started videos from
			// youtubeUrls starting at index 0 for the right-most free slot. Portrait, 0 files:
			// right uses URL 0 and left uses URL 1; 1 file: left uses URL 0. Landscape, 0 files:
			// right 0, middle 1, left 2; 1 file: middle 0, left 1.
			case R.id.iv_video_left_port_space:
				//left
				if (fileListManager.getFileCount() == 0){
					// The size must exceed the index about to be read, which is 1 in portrait and
					// 2 in landscape.
					if (youtubeUrls != null && youtubeUrls.size() > (isPortrait ? 1 : 2)){
						Intent it = new Intent(hostActivity, PPVideoYoutubeWebViewActivity.class);
						if (isPortrait)
						{
							it.putExtra("Youtube", youtubeUrls.get(1));
						}
						else
						{
							it.putExtra("Youtube", youtubeUrls.get(2));
						}
						
						startActivity(it);
					}
				}else if (fileListManager.getFileCount() == 1){
					if (youtubeUrls != null && youtubeUrls.size() > (isPortrait ? 0 : 1)){
						Intent it = new Intent(hostActivity, PPVideoYoutubeWebViewActivity.class);
						if (isPortrait)
						{
							it.putExtra("Youtube", youtubeUrls.get(0));
						}
						else
						{
							it.putExtra("Youtube", youtubeUrls.get(1));
						}
						
						startActivity(it);
					}
				}
				else if (fileListManager.getFileCount() == 2){
					// With two files, the portrait left slot holds the second file, whose ID
					// leftVideoId got when i was 1. In landscape the left slot is free, so it
					// plays URL 0.
					if (isPortrait) // open the video
						openMedia(leftVideoId);
					else// Open youtube
					{
						if (youtubeUrls != null && !youtubeUrls.isEmpty()){
							Intent it = new Intent(hostActivity, PPVideoYoutubeWebViewActivity.class);
							it.putExtra("Youtube", youtubeUrls.get(0));
							startActivity(it);
						}
					}
				}
				else{
					// With three or more files, every slot holds a file.
					openMedia(leftVideoId);
				}
				break;
			case R.id.iv_video_middle_land:
			case R.id.iv_video_middle_land_space:
				//Middle
				if (fileListManager.getFileCount() == 0){
					if (youtubeUrls != null && youtubeUrls.size() > 1){
						Intent it = new Intent(hostActivity, PPVideoYoutubeWebViewActivity.class);
						it.putExtra("Youtube", youtubeUrls.get(1));
						startActivity(it);
					}
				}else if (fileListManager.getFileCount() == 1){
					if (youtubeUrls != null && !youtubeUrls.isEmpty()){
						Intent it = new Intent(hostActivity, PPVideoYoutubeWebViewActivity.class);
						it.putExtra("Youtube", youtubeUrls.get(0));
						startActivity(it);
					}
				}
				else{
					openMedia(middleVideoId);
				}
				break;
			case R.id.iv_video_right_port:
			case R.id.iv_video_right_port_space:
				//Right
				if (fileListManager.getFileCount() == 0){
					if (youtubeUrls != null && !youtubeUrls.isEmpty()){
						Intent it = new Intent(hostActivity, PPVideoYoutubeWebViewActivity.class);
						it.putExtra("Youtube", youtubeUrls.get(0));
						startActivity(it);
					}
				}else{
					openMedia(rightVideoId);
				}
				break;
				// Landscape mode
			case R.id.iv_video_right_land:
			case R.id.iv_video_right_land_space:
				//Right
				if (fileListManager.getFileCount() == 0){
					if (youtubeUrls != null && !youtubeUrls.isEmpty()){
						Intent it = new Intent(hostActivity, PPVideoYoutubeWebViewActivity.class);
						it.putExtra("Youtube", youtubeUrls.get(0));
						startActivity(it);
					}
				}else{
					openMedia(rightVideoId);
				}
				break;
			case R.id.iv_video_left_land:
			case R.id.iv_video_left_land_space:
				// Follows the same rules as the left-slot case above.
				if (fileListManager.getFileCount() == 0){
					if (youtubeUrls != null && youtubeUrls.size() > (isPortrait ? 1 : 2)){
						Intent it = new Intent(hostActivity, PPVideoYoutubeWebViewActivity.class);
						if (isPortrait)
						{
							it.putExtra("Youtube", youtubeUrls.get(1));
						}
						else
						{
							it.putExtra("Youtube", youtubeUrls.get(2));
						}
						
						startActivity(it);
					}
				}else if (fileListManager.getFileCount() == 1){
					if (youtubeUrls != null && youtubeUrls.size() > (isPortrait ? 0 : 1)){
						Intent it = new Intent(hostActivity, PPVideoYoutubeWebViewActivity.class);
						if (isPortrait)
						{
							it.putExtra("Youtube", youtubeUrls.get(0));
						}
						else
						{
							it.putExtra("Youtube", youtubeUrls.get(1));
						}
						
						startActivity(it);
					}
				}
				else if (fileListManager.getFileCount() == 2){
					if (isPortrait) // open the video
						openMedia(leftVideoId);
					else// Open youtube
					{
						if (youtubeUrls != null && !youtubeUrls.isEmpty()){
							Intent it = new Intent(hostActivity, PPVideoYoutubeWebViewActivity.class);
							it.putExtra("Youtube", youtubeUrls.get(0));
							startActivity(it);
						}
					}
				}
				else{
					openMedia(leftVideoId);
				}
				break;
			case R.id.rl_remote_control_overlayLayout:
			case R.id.btn_okay:
				// Clearing the setting stops the overlay from showing on later starts. The case
				// then falls through to default, which only breaks.
				helpDialog.dismiss();
				PPApp.settings.setShowRemoteHelpOverlay(false);
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Dispatches on request ID. A chain runs through the cases here: totals lead to a file-list
	 * request when the total changes, and the file list leads to thumbnail tasks plus a request
	 * for the getting-started video property. Exceptions are caught and logged so none escape to
	 * the handler.
	 */
	@Override
	public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		
		try
		{
		switch(reqid)
		{
			case 121:
				Logger.debug(logTag, "REQ_USER_INFO SUCCESS");
			break;
			
			case 151:
				// Dismisses the progress dialog shown by initViews.
				if(CommonDialog.isProgressShowing())
					CommonDialog.dismissProgressDialog();
				Logger.debug(logTag, "REQ_GET_DEVICE SUCCESS");
				
				
				scheduleCamerasRefresh();
				
				// Stops the pull-to-refresh spinner started by the user.
				if (this.refreshLayout.isRefreshing())
					this.refreshLayout.setRefreshing(false);
				
				scheduleCountsUpdate();
				break;
				
			case 291:
			Logger.debug(logTag, "REQ_GET_FRIENDS_REMOTE SUCCESS");
				
				scheduleModeLabelUpdate();
				
				scheduleFriendsRefresh();
				
				scheduleCountsUpdate();
				break;
				
			case 200:
				// The "getting-started-video-array" property: the videos of the thumbs no file takes.
				this.youtubeUrls = Arrays.asList(String.valueOf(result).split(","));
				
				if(CommonDialog.isProgressShowing())
					CommonDialog.dismissProgressDialog();
				Logger.debug(logTag, "REQ_GET_SYSTEM_OR_USER_PROPERTY SUCCESS");
				break;
			case 203:
				
				Logger.debug(logTag, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
				break;
			case 211:
				// Requested on every file-list response, so the free-slot videos are kept up to
				// date alongside the files.
				this.configManager.requestProperty(logTag, "getting-started-video-array");
				
				// The latest files take the thumbs from the right: 0 right, 1 middle (left in
				// portrait), 2 left. The IDs are what openMedia takes.
				this.latestFileInfo = fileListManager.getFileInfo();
				// At most three files are handled, limited by the file count. In portrait, i == 1
				// sets both middleVideoId and leftVideoId; in landscape, the left ID comes from i
				// == 2.
				for (int i = 0; i < fileListManager.getFileCount() && i < 3; i++) {
					String sId = this.latestFileInfo.fileList.get(i).sId;
					if (i == 0) this.rightVideoId = sId;
					if (i == 1) this.middleVideoId = sId;
					if (i == (isPortrait ? 1 : 2)) this.leftVideoId = sId;
					this.thumbnailTask = new BitmapLoadTask();
					// The URL is built from the server URL, the files path, the list's temporary
					// key, the file ID, and the file's thumbnail flag as a query value.
					this.thumbnailTask.url = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + this.latestFileInfo.sTempKey + "/" + sId + "?thumbnail=" + this.latestFileInfo.fileList.get(i).isThumbnail;
					this.thumbnailTask.index = i;
					// Each task runs separately, so slots may fill in any order.
					this.thumbnailTask.execute();
				}
				
				Logger.debug(logTag, "REQ_GET_DEVICE_FILE_LIST SUCCESS");
				scheduleCountsUpdate();
				break;

			case 246:

				scheduleCountsUpdate();
				
				// For example, starting from 0 with a total of 5, the list is requested and 5 is
				// stored; another 5 skips the request. A total of 0 requests the list on every
				// totals response.
				this.filesTotal = serverManager.getUserTotals().getFilesTotal();
				
				// Request the latest files when the total changed or is still empty
				if(this.filesTotal != this.lastFilesTotal || this.filesTotal == 0)
				{
					this.lastFilesTotal = this.filesTotal;
					// Its success arrives in the file-list case above, which fills at most three
					// slots.
					this.fileListManager.requestFileList(logTag, 3, 0, "files", "creationTime", "desc");
				}
				
				Logger.debug(logTag, "REQ_GET_USER_TOTALS SUCCESS");
				break;
				
			case 245:
				Logger.debug(logTag, "REQ_GET_UISCREEN SUCCESS");
				this.scheduleScreensRefresh();
				
				scheduleCountsUpdate();
					
				break;
				
			default:
				Logger.error(logTag, "Unknown message in REMOTE server communications handler. #" + reqid);				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.error(logTag, "ERROR ON RESULT SUCCESS HANDLING!");
		}
	}
	
	@Override
	public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		
		try
		{
			// Every failure dismisses the progress dialog first, so a failed request never leaves
			// it showing.
			if(CommonDialog.isProgressShowing())
				CommonDialog.dismissProgressDialog();
				
			switch(reqid)
			{
				case 121:
					Logger.error(logTag, "REQ_USER_INFO ERROR");
					break;
				
				case 151:
					Logger.error(logTag, "REQ_GET_DEVICE ERROR");
					
					// Only the device-list failure stops the pull-to-refresh spinner; after any
					// other failure it keeps spinning until a device response arrives.
					if(this.refreshLayout.isRefreshing())
						this.refreshLayout.setRefreshing(false);
					break;
	
				case 246:
					Logger.error(logTag, "REQ_GET_USER_TOTALS ERROR");
					break;			
					
				case 291:
					Logger.error(logTag, "REQ_GET_FRIENDS_REMOTE ERROR");
					break;
					
				case 211:
					Logger.error(logTag, "REQ_GET_DEVICE_FILE_LIST ERROR");
					break;
					
				case 200:
					Logger.error(logTag, "REQ_GET_SYSTEM_OR_USER_PROPERTY ERROR");
					break;
				case 203:
					Logger.error(logTag, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
					break;
				case 245:
					Logger.error(logTag, "REQ_GET_UISCREEN ERROR");
					break;
				default:
					Logger.error(logTag, "Unknown message in REMOTE server communications handler. #" + reqid);				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.error(logTag, "ERROR ON RESULT FAILURE HANDLING!");
		}
	}
	
}
