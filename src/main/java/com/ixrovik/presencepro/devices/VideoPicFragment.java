/*
 * Pages a device's recorded files from DeviceFileManager into a reversed horizontal carousel and a
 * day-by-day timeline list, keeps the two in step, and plays the centred item in place or as a
 * full-size picture. initViews asks for the first page. Every manager reply reaches onSuccess or
 * onFailure through the ResponseHandler. The first file reply goes to showInitialTimeline, which
 * either starts the getting-started video path or asks for the oldest file; showOldFiles then
 * anchors a TimeLineController and asks for the page again, and later replies go to
 * updateFileList, which builds or refreshes both adapters and may page in older files.
 * currentPosition, pendingAction, mediaType, mediaState, the two player fields and progressBar are
 * shared by the scroll listeners, the response callbacks and the player listeners. Handlers are
 * registered under one tag while the fragment is resumed and unregistered in onPause.
 */
package com.ixrovik.presencepro.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.adapters.VideoListAdapter;
import com.ixrovik.presencepro.alarm.PlayerControl;
import com.ixrovik.presencepro.alarm.VisibilityListener;
import com.ixrovik.presencepro.net.ViewedFileUpdater;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.StorageUnits;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.videos.PPVideoFullScreenActivity;
import com.ixrovik.presencepro.views.videos.PPVideoProgressBar;
import com.ixrovik.presencepro.views.videos.PPVideoSettingsActivity;
import com.ixrovik.presencepro.widget.carousel.CarouselScrollListener;
import com.ixrovik.presencepro.widget.carousel.PPLinearLayoutManager;
import com.ixrovik.presencepro.widget.media.PlaybackTextureView;
import com.ixrovik.presencepro.widget.media.VlcTextureView;
import com.ixrovik.presencepro.widget.timline.DayModel;
import com.ixrovik.presencepro.widget.timline.PPHorizontalListView;
import com.ixrovik.presencepro.widget.timline.PPVideoGroupBarView;
import com.ixrovik.presencepro.widget.timline.TimeLineCallback;
import com.ixrovik.presencepro.widget.timline.TimeLineController;
import com.ixrovik.presencepro.widget.timline.VideoGroupModel;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fragment that shows the list of recorded videos and pictures together with a timeline.
 */
public class VideoPicFragment extends Fragment implements VisibilityListener, PlayerControl, ResponseListener {

	/**
	 * Singleton managers; each gets handler registered under the tag "PPVideoPicFragment", so
	 * their replies come back through onSuccess and onFailure.
	 */
	private ConfigManager configManager = ConfigManager.getInstance();
	private UserSessionManager userManager = UserSessionManager.getInstance();
	private DeviceFileManager fileManager = DeviceFileManager.getInstance();
	/**
	 * Stays null until a file page with items, or the getting-started property reply, creates it.
	 * A settings result code of 1 resets it to null so the next file reply builds a new one.
	 */
	private VideoListAdapter adapter = null;
	private Context context = null;
	private Button editButton = null;
	private ProgressBar progressBar = null;
	private PPHorizontalListView timelineView = null;
	private TimelineAdapter timelineAdapter = null;
	private TimeLineController timelineController = null;
	private RelativeLayout topView = null, backgroundLayout = null;
	private GestureDetector gestureDetector = null;
	private FrameLayout videoContainer = null;
	private ImageView playIcon = null, snapshotView = null, placeholderView = null;
	private RelativeLayout videoLayout = null;
	private PPVideoProgressBar usageProgressBar = null;
	private TextView usageText = null, centerIndicator = null;
	/**
	 * Holds the player for names containing ".mp4", and vlcPlayer holds it for other names.
	 * releasePlayers and the completion listener set the field back to null.
	 */
	private PlaybackTextureView videoPlayer = null;
	private VlcTextureView vlcPlayer = null;
	private PPDeviceFileDetailsModel selectedFile = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Written each time a timeline row is bound, and passed to needsOlderFiles by updateFileList.
	 */
	private DayModel currentDay = null;
	/**
	 * activeList is the RecyclerView whose scroll state last changed; playNextFile and
	 * playSelectedFile play into it.
	 */
	private RecyclerView videoList = null, activeList = null;
	private LinearLayoutManager centerLayoutManager = null;
	private PPLinearLayoutManager carouselLayoutManager = null;
	private CarouselScrollListener carouselDecor = null;
	private RecyclerView.OnScrollListener carouselScrollListener = null;
	/**
	 * Kept so that setupCarousel can remove the previous global-layout listener before adding a
	 * new one.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener carouselLayoutListener = null;
	/**
	 * pendingAction: 12 and 13 mark timeline-driven moves, 5 and 6 a favourite or viewed toggle, 0
	 * idle. mediaState: 1 with files, 2 for the getting-started video. mediaType 2 is a still
	 * image.
	 */
	private int sdkVersion = 0, seekPosition = 0, currentPosition = 0, pendingAction = 0, mediaState = 0, mediaType = 0;
	/**
	 * lastTotal is the file total from the last user-totals reply, where 0 means no reply yet. It
	 * gates both the change message and the first idle-check post.
	 */
	private int lastTotal = 0, lastOrientation = -1, imageHeight = 0;
	/**
	 * swipedRight comes from the gesture listener. skipScroll keeps the next idle scroll state
	 * from releasing a player that autoplay has just started. vlcPausedOnPause lets onResume
	 * restart only a player that onPause paused.
	 */
	private boolean autoPlay = false, portrait = true, swipedRight = false, moreLoaded = false, setViewFlag = false,
			firstLoad = false, loadingOlder = false, skipScroll = false, listenersRegistered = false, vlcPausedOnPause = false;
	/**
	 * Each older page moves pageOffset on by pageSize, so offsets go 0, 500, 1000.
	 */
	public int pageSize = 500, pageOffset = 0;
	private String gettingStartedUrl = null, remoteMediaId = "";
	/**
	 * Filled by parseVideoUrls from the comma-separated property value, and handed to the adapter
	 * through getVideoUrls.
	 */
	private String[] videoUrls;
	/**
	 * Static, so it outlives the fragment instance. updateFileList clears it after its first pass
	 * with files, so the remote media search runs once.
	 */
	public static boolean openFromRemote = false;
	private Context appContext = null;
	/**
	 * Carries the delayed carousel scrolls; onPause drops everything queued on it.
	 */
	private Handler mainHandler = new Handler();
	private Runnable idleCheckRunnable = null;
	/**
	 * Wraps this fragment as the ResponseListener for the managers, and also carries the
	 * idle-check runnable.
	 */
	private final ResponseHandler handler = new ResponseHandler(this);
	private View rootView = null;
	/**
	 * Given to each PlaybackTextureView, so the player can report a play error as message 6.
	 */
	private VideoHandler videoHandler = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates; the views are looked up later in onStart through getView.
		return inflater.inflate(R.layout.video_pic_list, container, false);
	}

	@Override
	public void onStart() {
		// Runs on every start. initViews runs only while neither player exists, so coming back
		// with a player keeps its state and only shows the edit button again, which onStop hid.
		super.onStart();
		setHasOptionsMenu(true);
		rootView = getView();
		appContext = getActivity();
		// Read before initViews because initViews picks the visibility of the usage and timeline
		// views from it.
		portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		autoPlay = PPApp.settings.isAutoPlayEnabled();
		if (videoPlayer == null && vlcPlayer == null) {
			initViews();
		} else {
			editButton.setVisibility(android.view.View.VISIBLE);
		}

	}

	private void initViews() {

		// The flag keeps onResume, which follows this, from registering the same handler a second
		// time.
		if (!listenersRegistered) {
			fileManager.registerHandler(handler, "PPVideoPicFragment");
			userManager.registerHandler(handler, "PPVideoPicFragment");
			configManager.registerHandler(handler, "PPVideoPicFragment");
			listenersRegistered = true;
		}

		context = appContext;

		sdkVersion = android.os.Build.VERSION.SDK_INT;
		currentPosition = 0;
		// The edit button lives in the activity's custom action-bar view, so the host must be an
		// Activity with a custom action-bar view set.
		View abView = ((Activity) appContext).getActionBar().getCustomView();
		videoHandler = new VideoHandler();
		editButton = (Button) abView.findViewById(R.id.btnedit);
		editButton.setText(R.string.setting);
		editButton.setVisibility(android.view.View.VISIBLE);
		usageProgressBar = (PPVideoProgressBar) rootView.findViewById(R.id.pb_video_usage);
		timelineView = (PPHorizontalListView) rootView.findViewById(R.id.timelineView);
		usageText = (TextView) rootView.findViewById(R.id.tv_video_space_used);
		backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.rl_background);
		topView = (RelativeLayout) rootView.findViewById(R.id.topview);
		snapshotView = (ImageView) rootView.findViewById(R.id.iv_snapshot);
		// A tap on the full-size picture closes it and brings back the carousel; in landscape the
		// usage bar and timeline stay hidden.
		snapshotView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				snapshotView.setVisibility(android.view.View.GONE);
				videoList.setVisibility(android.view.View.VISIBLE);
				if (!portrait) {
					usageText.setVisibility(android.view.View.GONE);
					usageProgressBar.setVisibility(android.view.View.GONE);
					timelineView.setVisibility(android.view.View.GONE);
				} else {
					usageText.setVisibility(android.view.View.VISIBLE);
					usageProgressBar.setVisibility(android.view.View.VISIBLE);
					timelineView.setVisibility(android.view.View.VISIBLE);
					videoList.setVisibility(android.view.View.VISIBLE);
				}
			}
		});

		if (PPApp.settings.isDeveloperModeEnabled()) {
			backgroundLayout.setBackgroundResource(R.color.developer_mode);
		}
		// Asks for the newest page first (offset 0, creationTime descending). firstLoad sends that
		// reply to showInitialTimeline instead of updateFileList.
		fileManager.requestFiles("PPVideoPicFragment", pageSize, 0, "files", "creationTime", "desc");
		firstLoad = true;
		CommonDialog.showProgressDialog(context, true);
		gestureDetector = new GestureDetector(context, gestureListener);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent settingsIntent = new Intent(context, PPVideoSettingsActivity.class);
				// Opens settings with request code 1; a result code of 1 is handled in
				// onActivityResult by releasing players and dropping the adapter.
				startActivityForResult(settingsIntent, 1);
				// Pauses whichever player is running so that playback does not go on behind the
				// settings screen.
				if (videoPlayer != null && videoPlayer.isPlaying()) {
					videoPlayer.pause();
				}
				if (vlcPlayer != null && vlcPlayer.isPlaying()) {
					vlcPlayer.pause();
				}
			}
		});
		videoList = (RecyclerView) rootView.findViewById(R.id.list);
		// Horizontal and reversed, so adapter position 0, the newest file of the descending list,
		// sits at the right end.
		carouselLayoutManager = new PPLinearLayoutManager(appContext);
		carouselLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		carouselLayoutManager.setReverseLayout(true);
		videoList.setLayoutManager(carouselLayoutManager);
		// Must come after the layout manager is set, because the carousel decoration it installs
		// takes carouselLayoutManager.
		setupCarousel();
		centerIndicator = (TextView) rootView.findViewById(R.id.centerIndicator);

		// Removes the previous listener so that running initViews again does not stack scroll
		// listeners.
		if (carouselScrollListener != null) {
			videoList.removeOnScrollListener(carouselScrollListener);
		}
		carouselScrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Refreshed on every state change, so currentPosition follows the carousel even
				// while it is only dragging.
				currentPosition = carouselLayoutManager.findLastVisibleItemPosition();

				// When mediaType is 2, the picture covers the carousel, so an idle carousel
				// neither selects a timeline slot nor releases playback.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && mediaType != 2) {

					// pendingAction 12 means a timeline bar tap moved the carousel, so the
					// timeline already shows the right slot.
					if (adapter != null && adapter.fileList != null && pendingAction != 12) {
						if (adapter.fileList.size() > 0) {
							if (currentPosition >= 0) {
								String sID = adapter.fileList.get(currentPosition).sId;
								timelineController.selectFile(sID);
							}
							// Settling on another item stops playback unless autoplay has just
							// advanced and set skipScroll.
							if (!skipScroll)
								releasePlayers();
						}
					}

				} else if (newState == RecyclerView.SCROLL_STATE_DRAGGING && currentPosition == 0) {
					// Dragging at position 0 after the gesture listener saw a leftward finger move
					// reloads the newest page. firstLoad is false by now, so the reply goes to
					// updateFileList.
					if (swipedRight) {
						fileManager.requestFiles("PPVideoPicFragment", pageSize, 0, "files", "creationTime", "desc");
						CommonDialog.showProgressDialog(context, false);
						Logger.debug("PPVideoPicFragment", "Update in the right end");
						swipedRight = false;
					}
				}
				// Snaps the item nearest the centre indicator to it. For example, a pivot of 540
				// and an item centre of 600 give a scroll of 60 px. Running this on every state
				// change repeats the snap until the item sits on the pivot.
				centerLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				int mCenterPivot = (centerIndicator.getLeft() + centerIndicator.getRight()) / 2;
				View view = findViewAtCenter(centerLayoutManager, mCenterPivot);
				if (view != null) {
					int center = centerLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL ? ((view.getLeft() + view.getRight()) / 2) : ((view.getTop() + view.getBottom()) / 2);
					int scrollNeeded = center - mCenterPivot;
					recyclerView.smoothScrollBy(scrollNeeded, 0);
				}
				activeList = recyclerView;
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		};
		videoList.addOnScrollListener(carouselScrollListener);

		if (openFromRemote) {
			currentPosition = 0;
			// Needs the host intent to carry extras; mediaID is the file id that updateFileList
			// searches for.
			remoteMediaId = ((Activity) appContext).getIntent().getExtras().getString("mediaID");
		}

		if (!portrait) {
			usageText.setVisibility(android.view.View.GONE);
			usageProgressBar.setVisibility(android.view.View.GONE);
			timelineView.setVisibility(android.view.View.GONE);
		} else {
			usageText.setVisibility(android.view.View.VISIBLE);
			usageProgressBar.setVisibility(android.view.View.VISIBLE);
			timelineView.setVisibility(android.view.View.VISIBLE);
		}
		// Touches only feed the gesture detector, which sets swipedRight and skipScroll. Returning
		// false leaves the RecyclerView to handle the touch itself.
		videoList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {

				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		// Registers again after onPause, which removed the handlers and cleared the flag.
		super.onResume();

		if (!listenersRegistered) {
			fileManager.registerHandler(handler, "PPVideoPicFragment");
			userManager.registerHandler(handler, "PPVideoPicFragment");
			configManager.registerHandler(handler, "PPVideoPicFragment");
			listenersRegistered = true;
		}

		// Restarts the VLC player only when onPause paused it, and then clears the flag.
		if (vlcPausedOnPause && vlcPlayer != null) {
			vlcPlayer.start();
		}
		vlcPausedOnPause = false;

		// Request code 2 is the full-screen player that attachView starts. Its result is stored on
		// PresenceActivity, replayed here, and then cleared so that it is applied once.
		if (PresenceActivity.lastRequestCode == 2) {
			onActivityResult(PresenceActivity.lastRequestCode, PresenceActivity.lastResultCode, PresenceActivity.lastResultData);
			PresenceActivity.clearLastResult();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Carousel scrolling is turned off while the player is put back, and turned on again at
		// the end of the method.
		setScrollEnabled(false);
		// RESULT_OK puts playback back into videoContainer: the file at currentPosition resumes at
		// the SEEK extra, and in getting-started mode the intro video restarts.
		if (resultCode == Activity.RESULT_OK) {
			if (sdkVersion > 14) {
				PPDeviceFileInfoModel deviceFileInfo = fileManager.getFileInfo();
				if (mediaState != 2) {
					if (deviceFileInfo.fileList != null && !deviceFileInfo.fileList.isEmpty()) {
						// currentPosition indexes the manager's list here, so it has to be inside
						// that list.
						PPDeviceFileDetailsModel fileDetails = deviceFileInfo.fileList.get(currentPosition);
						String url = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + deviceFileInfo.sTempKey + "/" + fileDetails.sId;
						mediaType = 1;
						if (fileDetails.sType != null) {
							// sType is parsed as an int, and a non-numeric value throws
							// NumberFormatException.
							mediaType = Integer.parseInt(fileDetails.sType);
						}
						// preparedListener reads seekPosition once when the new player is
						// prepared, and then resets it.
						this.seekPosition = data.getIntExtra("SEEK", 0);
						attachView(url, mediaType, fileDetails.sName, videoContainer);
					}
				} else {
					mediaState = 2;
					attachView(gettingStartedUrl, 1, ".mp4", videoContainer);
				}
			}
		} else if (resultCode == 1) {
			if (sdkVersion > 14) {
				releasePlayers();
				adapter = null;
			}
		}
		setScrollEnabled(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On a phone in landscape, the usage bar and timeline are hidden; a tablet keeps them and
		// selects the current file in the timeline again.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!AppUtils.isTablet(context)) {
				usageText.setVisibility(android.view.View.GONE);
				usageProgressBar.setVisibility(android.view.View.GONE);
				timelineView.setVisibility(android.view.View.GONE);
			}else{
				scrollToSelectedFile();
			}
			portrait = false;
			lastOrientation = 1;
			// A small delayed carousel scroll (-10 dp here, -30 dp in portrait) starts scroll
			// state changes, and these run the centre snap of the carousel scroll listener.
			scrollCarouselBy(AppUtils.dpToPx(appContext, -10.0), 500);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (!AppUtils.isTablet(context)) {
				// While a picture is open in portrait on a phone, the usage bar and timeline stay
				// hidden under it.
				if (mediaType == 2) {
					usageText.setVisibility(android.view.View.GONE);
					usageProgressBar.setVisibility(android.view.View.GONE);
					timelineView.setVisibility(android.view.View.GONE);
				} else {
					usageText.setVisibility(android.view.View.VISIBLE);
					usageProgressBar.setVisibility(android.view.View.VISIBLE);
					timelineView.setVisibility(android.view.View.VISIBLE);
				}
			}
			portrait = true;
			lastOrientation = 0;
			scrollCarouselBy(AppUtils.dpToPx(appContext, -30.0), 500);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes every delayed carousel scroll and the idle check, so that neither runs while the
		// fragment is paused.
		mainHandler.removeCallbacksAndMessages(null);
		handler.removeCallbacks(idleCheckRunnable);
		
		// While paused, manager replies stop reaching this fragment, and onResume registers again
		// because the flag is cleared.
		fileManager.unregisterHandler("PPVideoPicFragment");
		userManager.unregisterHandler("PPVideoPicFragment");

		configManager.unregisterHandler("PPVideoPicFragment");
		listenersRegistered = false;

		if (videoPlayer != null)
			videoPlayer.pause();
		// Only a VLC player that was playing is marked, so onResume does not start one that the
		// user had stopped.
		if (vlcPlayer != null && vlcPlayer.isPlaying()) {
			vlcPlayer.pause();
			vlcPausedOnPause = true;
		}
		// Closes an open picture and brings the carousel and its info views back.
		if (mediaType == 2) {
			snapshotView.setVisibility(android.view.View.GONE);
			videoList.setVisibility(android.view.View.VISIBLE);
			usageText.setVisibility(android.view.View.VISIBLE);
			usageProgressBar.setVisibility(android.view.View.VISIBLE);
			timelineView.setVisibility(android.view.View.VISIBLE);

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart shows the button again.
		editButton.setVisibility(android.view.View.GONE);
	}

	@Override
	public void onSuccess(int requestId, int firstArg, int secondArg, final Object result, String tag) {
		// The reply is wrapped in a Message so that onFailure-style dialog code can read msg.obj;
		// the message is recycled at the end.
		Message msg = handler.obtainMessage(requestId, firstArg, secondArg, result);

		switch (requestId) {
			case 216:
				// A 50 px nudge makes the carousel snap again after the deletion shifts items.
				scrollCarouselBy(50, 0);
				// The deleted file is the one its request was for.
				removeFile(adapter.fileList.indexOf(adapter.requestedFiles.poll()));
				Logger.debug("PPVideoPicFragment", "REQ_DELETE_FILE SUCCESS");
				break;

			case 211:
				// The first file reply starts the timeline setup; every later one refreshes the
				// lists.
				if (firstLoad) {
					showInitialTimeline();
					firstLoad = false;
					Logger.debug("PPVideoPicFragment", "REQ_GET_FILES EXIST CHECK");
				} else {
					updateFileList();
					Logger.debug("PPVideoPicFragment", "REQ_GET_FILES");
				}
				Logger.debug("PPVideoPicFragment", "REQ_GET_FILES SUCCESS");
				break;
			case 226:
				showOldFiles();
				Logger.debug("PPVideoPicFragment", "REQ_GET_OLD_FILES SUCCESS");
				break;
			case 215:
				// pendingAction 5 goes to applyFileToggle, and any other value goes to
				// playSelectedFile. Scrolling is turned back on either way.
				if (pendingAction == 5) {
					applyFileToggle();
				} else {
					playSelectedFile();
				}
				setScrollEnabled(true);
				Logger.debug("PPVideoPicFragment", "REQ_PUT_UPDATE_FILE_ATTRIBUTES SUCCESS");
				break;

			case 246:
				// A change in the total, with no video playing, sends message 2 to the activity
				// handler. For example, a last total of 40 and a new total of 41 send it, while
				// the first reply (lastTotal 0) only records the total.
				int iFileTotal = userManager.getUserTotals().getFilesTotal();

				if (lastTotal > 0 && iFileTotal != lastTotal) {
					if (videoPlayer == null || !videoPlayer.isPlaying()) {
						Message activityMsg = ((PresenceActivity) appContext).getHandler().obtainMessage();
						activityMsg.what = 2;
						activityMsg.sendToTarget();
					}
				}

				lastTotal = iFileTotal;
				Logger.debug("PPVideoPicFragment", "REQ_GET_USER_TOTALS SUCCESS");

				break;

			case 200:
				// A value containing "mp4" is the getting-started URL, and it is followed by a
				// request for the URL array. Any other value is taken as that comma-separated
				// array.
				String sUrl = (String) msg.obj;
				if (sUrl != null) {
					if (sUrl.contains("mp4")) {
						gettingStartedUrl = (String) msg.obj;
						String defaultVideoUrl = "http://videos.example/setup/intro.mp4";
						if (gettingStartedUrl == null) {
							gettingStartedUrl = defaultVideoUrl;
						} else if (!gettingStartedUrl.contains("mp4")) {
							gettingStartedUrl = defaultVideoUrl;
						}
						configManager.requestProperty("PPVideoPicFragment", "getting-started-video-array");
					} else {
						// Switching mediaState to 2 and building the adapter with only this
						// fragment puts the carousel into getting-started mode, which reads
						// getVideoUrl and getVideoUrls.
						parseVideoUrls(msg.obj);
						mediaState = 2;
						adapter = new VideoListAdapter(context, this);
						videoList.setAdapter(adapter);
						// The nudge also dismisses any progress dialog, through scrollCarouselBy.
						scrollCarouselBy(50, 0);
						Logger.debug("PPVideoPicFragment", "REQ_GET_SYSTEM_OR_USER_PROPERTY getting-started-video-array SUCCESS");
						if (CommonDialog.isProgressShowing()) {
							CommonDialog.dismissProgressDialog();
						}
					}
				}
				break;

		}
		msg.recycle();
	}

	@Override
	public void onFailure(int requestId, int firstArg, int secondArg, final Object result, String tag) {
		Message msg = handler.obtainMessage(requestId, firstArg, secondArg, result);
		// Any failure ends the loading dialog first.
		if (CommonDialog.isProgressShowing()) {
			CommonDialog.dismissProgressDialog();
		}
		Intent loginIntent = null;
		switch (requestId) {

			case 216:
				// secondArg 2 on delete, property and attribute requests sends the user to sign-in
				// and finishes the host activity.
				if (secondArg == 2) {
					loginIntent = new Intent(context, PPRegisterOrSigninActivity.class);
					getActivity().startActivity(loginIntent);
					getActivity().finish();
				}
				// Removes the queued file even on failure, so the head of the queue matches the
				// next reply.
				adapter.requestedFiles.poll();
				Logger.error("PPVideoPicFragment", "REQ_DELETE_FILE FAILURE");
				break;

			case 226:
				Logger.error("PPVideoPicFragment", "REQ_GET_OLD_FILES SUCCESS");
				break;

			case 211:
				Logger.error("PPVideoPicFragment", "REQ_GET_FILES FAILURE");
				break;

			case 246:
				Logger.error("PPVideoPicFragment", "REQ_GET_USER_TOTALS FAILURE");
				break;

			case 200:
				if (secondArg == 2) {
					loginIntent = new Intent(context, PPRegisterOrSigninActivity.class);
					getActivity().startActivity(loginIntent);
					getActivity().finish();
				}
				Logger.error("PPVideoPicFragment", "REQ_GET_SYSTEM_OR_USER_PROPERTY FAILURE");
				break;

			case 215:
				if (secondArg == 2) {
					loginIntent = new Intent(context, PPRegisterOrSigninActivity.class);
					getActivity().startActivity(loginIntent);
					getActivity().finish();
				} else {
					// Attribute-update failures that are not a sign-in case show the generic video
					// error dialog, built from msg.
					msg.obj = getString(R.string.video_error);
					CommonDialog.showMessageDialog(context, msg);
				}
				if (pendingAction == 5) {
					// As on success, a favourite request removes its queued file, so the queue
					// stays in step with the replies.
					adapter.requestedFiles.poll();
				}
				setScrollEnabled(true);
				Logger.error("PPVideoPicFragment", "REQ_PUT_UPDATE_FILE_ATTRIBUTES FAILURE");
				break;
		}

		msg.recycle();
	}

	private void parseVideoUrls(Object result) {
		// A null or empty value leaves the previous array in place. For example, "a.mp4,b.mp4"
		// gives two entries with no trimming.
		if (result != null) {
			String sUrl = result.toString();
			if (!sUrl.equals("")) {
				videoUrls = sUrl.split(",");
			}
		}
	}

	private void showInitialTimeline() {
		PPDeviceFileInfoModel deviceFileInfo = fileManager.getFileInfo();
		// A null file list means the device has no recordings: the timeline is built with no
		// anchor file, and the getting-started URL property is requested, whose reply arrives in
		// onSuccess.
		if (deviceFileInfo.fileList == null) {
			mediaState = 2;
			updateStorageUsage(0);
			timelineController = new TimeLineController(context, timelineView, null);
			timelineAdapter = new TimelineAdapter(context, timelineController.getDayList());
			timelineView.setAdapter(timelineAdapter);
			if (portrait)
				timelineView.setVisibility(android.view.View.VISIBLE);
			// The last row is labelled as tomorrow in getView, so this selects the row before it.
			timelineView.setSelection(timelineAdapter.getCount() - 2);
			configManager.requestProperty("PPVideoPicFragment", "android-getting-started-video-url");
			if (!CommonDialog.isProgressShowing())
				CommonDialog.showProgressDialog(context, false);
			Logger.debug("PPVideoPicFragment", "First time video");
		} else {
			// With files present, the oldest file is fetched first so that the timeline can be
			// anchored; that reply goes to showOldFiles.
			fileManager.requestOldestFiles("PPVideoPicFragment", "files", "creationTime");
			if (!CommonDialog.isProgressShowing())
				CommonDialog.showProgressDialog(context, true);
		}
	}

	private void showOldFiles() {

		PPDeviceFileInfoModel oldestFileInfo = fileManager.getOldestFileInfo();
		// The oldest file anchors the timeline's first day. If that list is empty,
		// timelineController keeps its earlier value.
		mediaState = 1;
		if (oldestFileInfo.fileList != null && oldestFileInfo.fileList.size() > 0) {
			timelineController = new TimeLineController(context, timelineView, oldestFileInfo.fileList.get(0));
		}
		// The reply comes back with firstLoad already false, so it goes to updateFileList.
		fileManager.requestFiles("PPVideoPicFragment", pageSize, pageOffset, "files", "creationTime", "desc");

	}

	private void updateFileList() {
		PPDeviceFileInfoModel oldestFileInfo = fileManager.getOldestFileInfo();
		PPDeviceFileInfoModel deviceFileInfo = fileManager.getFileInfo();

		if (deviceFileInfo.fileList != null) {
			if (deviceFileInfo.fileList.size() > 0) {
				// The first page with items builds the timeline adapter, attaches the timeline
				// scroll listener, and creates the carousel adapter with the temp key used in
				// media URLs.
				if (adapter == null) {
					timelineController.addFiles(deviceFileInfo.fileList);
					timelineAdapter = new TimelineAdapter(context, timelineController.getDayList());
					timelineView.setAdapter(timelineAdapter);

					timelineView.setVisibility(android.view.View.VISIBLE);
					timelineView.setOnScrollListener(scrollListener);
					timelineView.setSelection(timelineAdapter.getCount() - 2);
					updateStorageUsage(0);
					adapter = new VideoListAdapter(context, deviceFileInfo.fileList, deviceFileInfo.sTempKey, pendingAction, mediaState, this, fileManager, "PPVideoPicFragment");
					videoList.setAdapter(adapter);
				} else {
					// Later pages merge into the timeline and replace the adapter's list with a
					// copy of the manager's list.
					timelineController.addFiles(deviceFileInfo.fileList);
					timelineController.refreshViews();
					updateStorageUsage(0);
					reloadFileAdapter();
					// The list is newest first, so the last element is the oldest loaded file.
					// needsOlderFiles compares it with the oldest file overall and the last bound
					// day to decide whether to fetch the next page.
					PPDeviceFileDetailsModel lastFile = deviceFileInfo.fileList.get(deviceFileInfo.fileList.size() - 1);
					if (lastFile != null && !oldestFileInfo.fileList.isEmpty()) {
						if (timelineController.needsOlderFiles(oldestFileInfo.fileList.get(0), lastFile, currentDay)) {
							loadingOlder = true;
							pageOffset += pageSize;
							loadFiles();
							// moreLoaded skips the closing carousel nudge while another page is on
							// its way.
							moreLoaded = true;
						} else {
							loadingOlder = false;
							moreLoaded = false;
							if (timelineView.getVisibility() == View.VISIBLE) {
								// No more pages are needed and the timeline is visible, so
								// pendingAction 13 keeps the selection below from overriding the
								// timeline's position.
								pendingAction = 13;
							}
						}
					}
				}
				if (openFromRemote) {
					// Linear search for the remote media id; if it is not found, currentPosition
					// stays where it was (0 after initViews).
					int i = 0;
					for (PPDeviceFileDetailsModel dfdm : adapter.fileList) {
						if (dfdm.sId.equals(remoteMediaId)) {
							currentPosition = i;
							Logger.debug("PPVideoPicFragment", "Go to video selected from remote page  " + currentPosition);
							break;
						}
						i++;
					}
					videoList.getLayoutManager().scrollToPosition(currentPosition);
					scrollCarouselBy(50, 0);
				}
				// A remote open that lands past the first item turns autoplay on.
				if (currentPosition != 0 && adapter.getItemCount() >= currentPosition) {
					if (openFromRemote) {
						autoPlay = true;
					}
				}
				openFromRemote = false;

				// The idle check starts only on the first page, and only before any user totals
				// have been recorded. It first runs after 20000 ms.
				if (lastTotal == 0) {
					if (pageOffset == 0){
						int delay = 20000;
						postIdleCheck(delay);
					}
				}
				// Selects the carousel's current file in the timeline, unless the move came from
				// the timeline (12 or 13).
				if (adapter.fileList != null && pendingAction != 12 && pendingAction != 13) {
					if (adapter.fileList.size() > 0) {
						String sID = adapter.fileList.get(currentPosition).sId;
						timelineController.selectFile(sID);
					}
				}
			} else {
				// An empty list falls back to the getting-started mode used by
				// showInitialTimeline, but here the timeline is always visible and the carousel
				// gets a delayed 500 ms nudge.
				mediaState = 2;
				updateStorageUsage(0);
				timelineController = new TimeLineController(context, timelineView, null);
				timelineAdapter = new TimelineAdapter(context, timelineController.getDayList());
				timelineView.setAdapter(timelineAdapter);
				timelineView.setVisibility(android.view.View.VISIBLE);
				timelineView.setSelection(timelineAdapter.getCount() - 2);
				configManager.requestProperty("PPVideoPicFragment", "android-getting-started-video-url");
				scrollCarouselBy(50, 500);
				Logger.debug("PPVideoPicFragment", "VIEW DEFAULT VIDEO");
			}
		}

		// On a phone in landscape, the usage bar and timeline are hidden whichever branch ran
		// above.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!AppUtils.isTablet(context)) {
				usageText.setVisibility(android.view.View.GONE);
				usageProgressBar.setVisibility(android.view.View.GONE);
				timelineView.setVisibility(android.view.View.GONE);
			} else {
				usageText.setVisibility(android.view.View.VISIBLE);
				usageProgressBar.setVisibility(android.view.View.VISIBLE);
				timelineView.setVisibility(android.view.View.VISIBLE);
			}
		}

		// The final nudge snaps the carousel and closes the loading dialog, except while an older
		// page is still loading.
		if (!this.moreLoaded) {
			scrollCarouselBy(50, 500);
		}
	}

	private void applyFileToggle() {
		// pendingAction 5 toggles the favourite flag of the file its request was for, and 6 the
		// viewed flag of the row tapped.
		if (pendingAction == 5) {
			toggleFavourite(adapter.fileList.indexOf(adapter.requestedFiles.poll()));
		} else if (pendingAction == 6) {
			toggleViewed(adapter.selectedPosition);
		}
	}

	private void playSelectedFile() {
		// setViewFlag comes from setPlaySelectedFile and plays the tapped file in the
		// adapter's frame. Otherwise the next newer file is played in the active list.
		if (setViewFlag) {
			// The tapped row's frame comes from the adapter's video view, not from activeList.
			PPDeviceFileDetailsModel fileDetails = adapter.fileList.get(adapter.selectedPosition);
			mediaType = Integer.parseInt(fileDetails.sType);
			String url = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + adapter.tempKey + "/" + fileDetails.sId;
			attachView(url, mediaType, fileDetails.sName, adapter.getVideoView());
			setViewFlag = false;
		} else if (currentPosition > 0) {
			// Scroll to the previous file so that it is visible
			videoList.getLayoutManager().scrollToPosition(currentPosition - 1);
			PPDeviceFileDetailsModel fileDetails = adapter.fileList.get(currentPosition - 1);
			mediaType = Integer.parseInt(fileDetails.sType);
			String url = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + adapter.tempKey + "/" + fileDetails.sId;
			playMediaInView(url, mediaType, fileDetails.sName, activeList);
		}
	}

	// Re-posts itself every 20 seconds and requests a sync when the second file is selected.
	public void postIdleCheck(int delay) {
		// idleCheckRunnable is built once and reused, so later calls only repost it. onPause removes it
		// from handler.
		if (idleCheckRunnable == null) {

			// The runnable reposts itself every 20000 ms. For example, currentPosition 1 gives
			// currentPos 0 and triggers a full sync, while any other position only reposts.
			idleCheckRunnable = new Runnable() {
				@Override
				public void run() {
					int currentPos = currentPosition - 1;
					if (currentPos == 0) {
						userManager.requestFullSync("PPVideoPicFragment");
					}
					postIdleCheck(20000);
				}
			};
		}
		// Removing before posting keeps only one copy queued, so repeated calls from
		// updateFileList do not stack timers.
		handler.removeCallbacks(idleCheckRunnable);
		handler.postDelayed(idleCheckRunnable, delay);
	}

	private void scrollToSelectedFile() {
		// After a 200 ms delay, selects the current carousel file in the timeline. Without a
		// controller, the timeline is hidden instead.
		if (timelineController != null) {
			timelineView.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (adapter != null && adapter.fileList != null) {
						if (adapter.fileList.size() > 0) {
							String sID = adapter.fileList.get(currentPosition).sId;
							timelineController.selectFile(sID);
						}
					}
				}
			}, 200);
		} else {
			timelineView.setVisibility(android.view.View.GONE);
		}
	}

	// Returns the visible child whose center is closest to the pivot.
	private View findViewAtCenter(LinearLayoutManager lm, int pivot) {
		View returnView = null;
		int center;
		int minDistance = 0;
		boolean notFound = true;
		// The loop stops at the first item whose distance grows, assuming distances fall and then
		// rise across the row. For example, a pivot of 500 and centres 100, 400, 700 give
		// distances 400, 100, 200, and the loop returns the item at 400. The first visible item is
		// always accepted, ties go to the later item, and null comes back when no view is found.
		for (int i = lm.findFirstVisibleItemPosition(); i <= lm.findLastVisibleItemPosition() && notFound; i++) {
			View view = lm.findViewByPosition(i);
			if (view != null) {
				if (lm.getOrientation() == LinearLayoutManager.HORIZONTAL) {
					center = ((view.getLeft() + view.getRight()) / 2);
				} else {
					center = ((view.getTop() + view.getBottom()) / 2);
				}

				int leastDifference = Math.abs(pivot - center);
				if (leastDifference > minDistance && i != lm.findFirstVisibleItemPosition()) {
					notFound = false;
				} else {
					returnView = view;
					minDistance = leastDifference;
				}
			}
		}
		return returnView;
	}

	private void releasePlayers() {
		// Each player is hidden, paused and released, and its progress bar is dropped; the bar is
		// created together with the player in attachView and playMediaInView. pendingAction goes
		// back to 0.
		if (videoPlayer != null) {
			videoPlayer.setVisibility(android.view.View.GONE);
			progressBar.setVisibility(android.view.View.GONE);
			pendingAction = 0;
			videoPlayer.pause();
			videoPlayer.release();
			videoPlayer = null;
			progressBar = null;
		}
		if (vlcPlayer != null) {
			vlcPlayer.setVisibility(android.view.View.GONE);
			progressBar.setVisibility(android.view.View.GONE);
			pendingAction = 0;
			vlcPlayer.pause();
			vlcPlayer.release();
			vlcPlayer = null;
			progressBar = null;
		}
	}

	/**
	 * Handles messages from PlaybackTextureView: message 6 shows the play error, and every other
	 * message is ignored.
	 */
	private class VideoHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

				case 6:
					showPlayError();
					Logger.debug("PPVideoPicFragment", "VIDEO_PLAY VIDEO_PLAY_ERROR");
					break;
			}
		}
	}

	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@SuppressLint("NewApi")
		@Override
		public void onCompletion(MediaPlayer mp) {
			Logger.debug("PPVideoPicFragment", ">>onCompletion(MediaPlayer mp)!!!!!");
			// A null player argument is taken as completion of the VLC player.
			if (mp != null) {
				if (videoPlayer != null) {
					videoPlayer.setVisibility(android.view.View.GONE);
					progressBar.setVisibility(android.view.View.GONE);
					pendingAction = 0;
					videoPlayer.pause();
					videoPlayer.release();
					videoPlayer = null;
					progressBar = null;
					// With autoplay on, an unviewed current file only gets a ViewedFileUpdater. A
					// viewed file scrolls to the next newer position and plays it, and skipScroll
					// keeps the next idle scroll state from releasing that player. At position 0,
					// autoplay is turned off.
					if (currentPosition >= 0 && autoPlay) {
						if (!adapter.fileList.get(currentPosition).isViewed)
							new ViewedFileUpdater("PPVideoPicFragment", currentPosition, adapter.fileList.get(currentPosition));
						else if (currentPosition > 0) {
							videoList.getLayoutManager().scrollToPosition(currentPosition - 1);
							playNextFile(autoPlay);
							skipScroll = true;
						} else {
							autoPlay = false;
						}
					}else if(currentPosition == 0){
						autoPlay = false;
						playNextFile(autoPlay);
					}
				}
			} else {
				if (vlcPlayer != null) {
					vlcPlayer.setVisibility(android.view.View.GONE);
					progressBar.setVisibility(android.view.View.GONE);
					pendingAction = 0;
					vlcPlayer.pause();
					vlcPlayer.release();
					vlcPlayer = null;
					progressBar = null;
					// The VLC branch only scrolls to the next newer item and does not start it; at
					// position 0 it ends autoplay.
					if (currentPosition > 0) {
						videoList.getLayoutManager().scrollToPosition(currentPosition - 1);
					}else if(currentPosition == 0){
						autoPlay = false;
						playNextFile(autoPlay);
						skipScroll = true;
					}
				}
			}

			Logger.debug("PPVideoPicFragment", "<<onCompletion(MediaPlayer mp)!!!!");
		}
	};

	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer arg0) {
			// Applies the seek that a full-screen result stored, once, and then resets it, so the
			// next file starts from the beginning.
			if (seekPosition > 0) {
				arg0.seekTo(seekPosition);
				seekPosition = 0;
			}
			// Only the texture player is started here, because attachView starts the VLC player
			// right away.
			if (videoPlayer != null)
				videoPlayer.start();
		}
	};

	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			showPlayError();
			return false;
		}
	};

	public void showPlayError() {
		// Hides the spinner and releases players when the texture player is set, then shows the
		// generic video error dialog.
		if (progressBar != null) {
			progressBar.setVisibility(android.view.View.GONE);
		}
		if (videoPlayer != null) {
			releasePlayers();
		}
		// Cleared so that the next idle scroll state can release players again.
		skipScroll = false;
		Message errorMsg = Message.obtain();
		errorMsg.obj = getString(R.string.video_error);
		CommonDialog.showMessageDialog(context, errorMsg);
	}

	GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (e1 != null && e2 != null) {
				// swipedRight is true when the finger ended left of where it started. For example,
				// a start x of 400 and an end x of 250 give 150, which sets swipedRight and
				// returns true.
				float scrolldistanceX = e1.getX() - e2.getX();
				if (scrolldistanceX > 0) {
					swipedRight = true;
				} else {
					swipedRight = false;
				}
				if (Math.abs(scrolldistanceX) > 120) {
					return true;
				}
			}
			// skipScroll is cleared for short moves, or when either event is missing.
			skipScroll = false;
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// The touch listener ignores this return value, so the 100 px threshold has no effect
			// on the carousel.
			if (e1 != null && e2 != null) {
				float distanceX = e1.getX() - e2.getX();
				if (Math.abs(distanceX) > 100) {
					return true;
				}
			}
			return false;
		}
	};

	TimeLineCallback barClickListener = new TimeLineCallback() {

		@Override
		public void onSlotSelected(int cords, String sID) {
			// pendingAction 12 keeps the carousel's idle handler from selecting the timeline slot
			// again.
			pendingAction = 12;
			timelineView.scrollToCoordinate(cords);
			// The position comes from the manager's list, and -1 (id not loaded) leaves the
			// carousel where it is.
			int pos = findFilePosition(sID);
			if (pos != -1) {
				videoList.getLayoutManager().scrollToPosition(pos);
				// The nudge after the jump makes the carousel snap, and closes any loading dialog.
				scrollCarouselBy(50, 0);
			}
		}
	};

	PPHorizontalListView.OnScrollListener scrollListener = new PPHorizontalListView.OnScrollListener() {

		// The last direction reported by the timeline list, used to pick the nearest file id.
		private int direction = -1;

		@Override
		public void onScrollStateChanged(AdapterView<?> view, int status) {
			// Once the timeline comes to rest, the nearest file is looked up after layout, through
			// post, and the carousel jumps to it.
			if (((PPHorizontalListView) view).isScrollIdle()) {
				// pendingAction 13 keeps updateFileList and the carousel from moving the timeline
				// back.
				pendingAction = 13;
				timelineView.post(new Runnable() {

					@Override
					public void run() {
						String winFileID = timelineController.findNearestSid(view, direction);
						int carouselPosition = findFilePosition(winFileID);
						if (carouselPosition != -1) {
							videoList.getLayoutManager().scrollToPosition(carouselPosition);
						}
					}
				});

			}

		}

		@Override
		public void onScrolled(AdapterView<?> view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Empty implementation

		}

		@Override
		public void onScrollDirection(int mDirection) {
			this.direction = mDirection;

		}

		@Override
		public void onScrollStarted(AdapterView<?> view) {
			// Also jumps the carousel as soon as a timeline scroll starts, using the direction
			// seen last.
			pendingAction = 13;
			String winFileID = timelineController.findNearestSid(view, direction);
			int carouselPosition = findFilePosition(winFileID);
			if (carouselPosition != -1) {
				videoList.getLayoutManager().scrollToPosition(carouselPosition);
			}
		}

	};

	/**
	 * Binds one row per DayModel; getItem and getItemId carry no data.
	 */
	private class TimelineAdapter extends BaseAdapter {

		private class TimelineViewHolder {

			public LinearLayout timeslotContainer = null;
			public TextView dateText = null;
			public TextView summaryText = null;

		}

		private LayoutInflater inflater = null;
		ArrayList<DayModel> dayList = null;

		public TimelineAdapter(Context context, ArrayList<DayModel> dayList) {
			inflater = LayoutInflater.from(context);
			this.dayList = dayList;
		}

		@Override
		public int getCount() {
			return dayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			TimelineViewHolder holder;

			if (itemView == null) {
				holder = new TimelineViewHolder();
				// Inflated without a parent, so the row layout's root layout parameters are not
				// applied.
				itemView = inflater.inflate(R.layout.layout_list_timeline, null);

				holder.dateText = (TextView) itemView.findViewById(R.id.tv_Date);
				holder.summaryText = (TextView) itemView.findViewById(R.id.tv_videoSummary);
				holder.timeslotContainer = (LinearLayout) itemView.findViewById(R.id.timeslotContainer);
				itemView.setTag(holder);
			} else {
				holder = (TimelineViewHolder) itemView.getTag();
			}
			// Binding a row also stores currentDay, which updateFileList passes to needsOlderFiles.
			currentDay = dayList.get(position);

			PPDeviceFileInfoModel deviceFileInfo = fileManager.getFileInfo();
			PPDeviceFileInfoModel oldestFileInfo = fileManager.getOldestFileInfo();
			if (deviceFileInfo != null && deviceFileInfo.fileList != null && deviceFileInfo.fileList.size() > 0) {
				// loadingOlder stops every further bound row from asking for the same next page
				// while one is in flight; updateFileList clears it when no more pages are needed.
				if (!loadingOlder) {
					PPDeviceFileDetailsModel lastFile = deviceFileInfo.fileList.get(deviceFileInfo.fileList.size() - 1);

					// oldestFileInfo.fileList must be non-null here, because isEmpty is called on
					// it directly.
					if (!oldestFileInfo.fileList.isEmpty() && timelineController.needsOlderFiles(oldestFileInfo.fileList.get(0), lastFile, dayList.get(position))) {
						loadingOlder = true;
						pageOffset += pageSize;
						VideoPicFragment.this.loadFiles();
					}
				}
			}
			// The last row is always labelled as tomorrow, and the other rows show their DayModel
			// title.
			if (position == dayList.size() - 1) {
				holder.dateText.setText(getString(R.string.time_tomorrow));
			} else {
				holder.dateText.setText(dayList.get(position).title);
			}
			// A day with no files uses the total-only string; otherwise the row shows the total
			// and the unviewed count.
			if (dayList.get(position).totalCount == 0) {
				holder.summaryText.setText(String.format(getString(R.string.label_video_tocal), dayList.get(position).totalCount));
			} else {
				holder.summaryText.setText(String.format(getString(R.string.label_video_number), dayList.get(position).totalCount, dayList.get(position).unviewedCount));
			}
			// Rows are recycled, so old bars are removed before one bar is added per group, with
			// its index and row position.
			holder.timeslotContainer.removeAllViews();
			ArrayList<VideoGroupModel> timeSlots = dayList.get(position).groups;
			for (int i = 0; i < timeSlots.size(); i++) {
				PPVideoGroupBarView videoBar = new PPVideoGroupBarView(appContext);
				videoBar.setVideoGroupModel(timeSlots.get(i));
				videoBar.setPosition(i);
				videoBar.setParentPosition(position);
				videoBar.setVideoBarClickListener(barClickListener);
				holder.timeslotContainer.addView(videoBar);
			}
			return itemView;
		}

	}

	private void scrollCarouselBy(int dis, long delay) {
		// The scroll runs on mainHandler after the delay, so onPause can cancel it. For example,
		// (50, 0) moves the carousel 50 px on the next loop.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				videoList.smoothScrollBy(dis, 0);
			}
		}, delay);

		// The dialog is dismissed right away, not after the delay; many reply paths rely on this
		// to end loading.
		if (CommonDialog.isProgressShowing()) {
			CommonDialog.dismissProgressDialog();
		}
	}

	private void setupCarousel() {

		centerIndicator = (TextView) rootView.findViewById(R.id.centerIndicator);
		// Half of this dimension is taken as the distance from an item's centre to its edge when
		// the padding is worked out.
		imageHeight = (int) getResources().getDimension(R.dimen.flexible_space_image_height);
		if (carouselLayoutListener != null) {
			centerIndicator.getViewTreeObserver().removeGlobalOnLayoutListener(carouselLayoutListener);
		}
		// On every layout, the padding is recomputed so that the first and last items can reach
		// the indicator's centre. For example, a centre of 540 and an imageHeight of 300 give 390
		// px on each side. The carousel decoration is also replaced so that it uses the new
		// centre.
		carouselLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int center = (centerIndicator.getLeft() + centerIndicator.getRight()) / 2;
				int padding = center - (imageHeight / 2);
				if (carouselDecor != null) {
					videoList.removeOnScrollListener(carouselDecor);
				}
				carouselDecor = new CarouselScrollListener(appContext, center, carouselLayoutManager, videoList);
				videoList.setPadding(padding, 0, padding, 0);
				videoList.addOnScrollListener(carouselDecor);
			}
		};
		centerIndicator.getViewTreeObserver().addOnGlobalLayoutListener(carouselLayoutListener);

	}

	private void updateStorageUsage(int value) {

		PPDeviceFileInfoModel deviceFileInfo = fileManager.getFileInfo();
		// Storage figures are stored as strings in the shared model, and non-numeric text throws
		// NumberFormatException.
		double totalSpace = Long.parseLong(deviceFileInfo.sTotalFilesSpace);
		// Subtracts value from the used space and writes the result back into the manager's model,
		// so later calls see the reduced figure.
		deviceFileInfo.sUsedFilesSpace = String.valueOf(Long.valueOf(deviceFileInfo.sUsedFilesSpace) - value);
		long usedSpace = Long.parseLong(deviceFileInfo.sUsedFilesSpace);
		// Above capacity, the bar is full and both figures come from the total.
		if (usedSpace > totalSpace) {
			usageProgressBar.setProgress(100);
			// Totals of at least 2^30 use the GB label, and smaller totals use the MB label.
			if (totalSpace >= 1.073741824E9) {
				usageText.setText(String.format(getString(R.string.label_storage_usage_gb), (int) StorageUnits.convertUsed(totalSpace), (int) StorageUnits.convertTotal(totalSpace)));
			} else {
				usageText.setText(String.format(getString(R.string.label_storage_usage_mb), (int) StorageUnits.convertUsed(totalSpace), (int) StorageUnits.convertTotal(totalSpace)));
			}
		} else {

			// For example, 500,000,000 used of 1,000,000,000 gives 50.
			int progress = (int) ((usedSpace * 100) / totalSpace);
			usageProgressBar.setProgress(progress);
			if (totalSpace >= 1.073741824E9) {
				usageText.setText(String.format(getString(R.string.label_storage_usage_gb), (int) StorageUnits.convertUsed(usedSpace), (int) StorageUnits.convertTotal(totalSpace)));
			} else {
				usageText.setText(String.format(getString(R.string.label_storage_usage_mb), (int) StorageUnits.convertUsed(usedSpace), (int) StorageUnits.convertTotal(totalSpace)));
			}

		}
	}

	@Override
	public void attachLayoutManager() {
		// Puts the carousel layout manager back on the list, for callers through PlayerControl.
		videoList.setLayoutManager(carouselLayoutManager);
	}

	@Override
	public void setScrollEnabled(boolean isEnable) {
		// Scrolling is switched off during a full-screen result and during an attribute request,
		// and switched back on when they finish.
		carouselLayoutManager.setScrollEnabled(isEnable);
	}

	@Override
	public void stopPlayback() {
		releasePlayers();
	}

	public void playNextFile(boolean isAutoPlay) {
		// The list is newest first, so currentPosition - 1 is the next newer file. It plays in
		// activeList, which is set only after the carousel has scrolled.
		if (isAutoPlay && currentPosition > 0) {
			PPDeviceFileInfoModel deviceFileInfo = fileManager.getFileInfo();
			PPDeviceFileDetailsModel fileDetails = deviceFileInfo.fileList.get(currentPosition - 1);
			String url = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + deviceFileInfo.sTempKey + "/" + fileDetails.sId;
			mediaType = 1;
			if (fileDetails.sType != null) {
				mediaType = Integer.parseInt(fileDetails.sType);
			}
			playMediaInView(url, mediaType, fileDetails.sName, activeList);
			Logger.debug("PPVideoPicFragment", "Play next video ");
		}
	}

	public void toggleFavourite(int position) {

		// Unfavouriting also marks the file viewed, and an unviewed file has its new indicator
		// hidden.
		selectedFile = adapter.fileList.get(position);
		boolean isFavourite= selectedFile.isFavourite;
		if (!(selectedFile.isViewed)) {
			adapter.hideNewIndicator(false);
		}
		if (isFavourite) {
			selectedFile.isFavourite = false;
			if (!selectedFile.isViewed) {
				selectedFile.isViewed = true;
			}
		} else {
			selectedFile.isFavourite = true;
		}
		timelineController.updateFile(selectedFile);
		// The timeline is updated first, then the carousel is redrawn.
		notifyAdapterChanged();
	}

	@Override
	public void loadFiles() {
		// Asks for the page at the current pageOffset; the reply reaches updateFileList.
		fileManager.requestFiles("PPVideoPicFragment", pageSize, pageOffset, "files", "creationTime", "desc");
		if (!CommonDialog.isProgressShowing()) {
			CommonDialog.showProgressDialog(context, false);
		}
	}

	public void toggleViewed(int position) {
		// Flips the viewed flag and updates the timeline only; the carousel is not notified here.
		selectedFile = adapter.fileList.get(position);
		if (selectedFile.isViewed) {
			selectedFile.isViewed = false;
		} else {
			selectedFile.isViewed = true;
		}
		timelineController.updateFile(selectedFile);
	}

	@Override
	public void attachView(String url, int type, String fileName, FrameLayout currentFrame) {
		// The frame and mediaType are remembered so that onActivityResult can reopen the same item
		// after a full-screen return.
		videoContainer = currentFrame;
		mediaType = type;
		skipScroll = false;
		// Type 2 downloads the picture into snapshotView and hides the carousel, the usage bar and
		// the timeline until the picture is tapped.
		if (type == 2) {
			new ThumbnailLoadTask(url, snapshotView).execute();
			snapshotView.setVisibility(android.view.View.VISIBLE);
			usageText.setVisibility(android.view.View.GONE);
			usageProgressBar.setVisibility(android.view.View.GONE);
			timelineView.setVisibility(android.view.View.GONE);
			videoList.setVisibility(android.view.View.GONE);
		} else {
			// Below API 14, playback moves to the full-screen activity with request code 2, and
			// mediaState goes along as ACTION.
			if (sdkVersion < 14) {
				Intent fullScreenIntent = new Intent(context, PPVideoFullScreenActivity.class);
				fullScreenIntent.putExtra("URI", url);
				fullScreenIntent.putExtra("SEEK", 0);
				fullScreenIntent.putExtra("ACTION", mediaState);
				startActivityForResult(fullScreenIntent, 2);
			} else {
				if (fileName.contains(".mp4")) {
					videoPlayer = new PlaybackTextureView(context, this, videoHandler);
					videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
					videoPlayer.setUri(url);
					// Looping is the inverse of autoPlay, so that with autoplay on the completion
					// listener can move to the next file.
					videoPlayer.looping = autoPlay ? false : true;
					videoPlayer.setOnCompletionListener(completionListener);
					videoPlayer.setOnPreparedListener(preparedListener);
					videoPlayer.setOnErrorListener(errorListener);
					progressBar = new ProgressBar(context);
					FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					progressParams.gravity = Gravity.CENTER;
					progressBar.setLayoutParams(progressParams);
					// The frame is cleared before the new player is set, and the views are added
					// on the UI thread.
					videoContainer.removeAllViews();
					videoPlayer.setContainerLayout(videoContainer);
					videoPlayer.setPortrait(portrait);
					((Activity) appContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							videoContainer.addView(videoPlayer);
							videoContainer.addView(progressBar);
						}
					});

				} else {
					vlcPlayer = new VlcTextureView(context, this);
					vlcPlayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
					vlcPlayer.setUri(url);
					// The VLC player is started before it is added to the frame, and
					// autoFullScreen is on when autoplay is off.
					vlcPlayer.autoFullScreen = autoPlay ? false : true;
					vlcPlayer.setOnCompletionListener(completionListener);
					vlcPlayer.setOnPreparedListener(preparedListener);
					vlcPlayer.setOnErrorListener(errorListener);
					progressBar = new ProgressBar(context);
					FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					progressParams.gravity = Gravity.CENTER;
					progressBar.setLayoutParams(progressParams);
					videoContainer.removeAllViews();
					vlcPlayer.setVideoContainer(videoContainer);
					vlcPlayer.start();
					((Activity) appContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							videoContainer.addView(vlcPlayer);
							videoContainer.addView(progressBar);
						}
					});
				}
			}
		}
	}

	public void playMediaInView(String url, int type, String fileName, View v) {

		// Unlike attachView, the frame is looked up inside the given carousel item view, and that
		// item's play icon is hidden.
		videoContainer = (FrameLayout) v.findViewById(R.id.rl_video_view);
		playIcon = (ImageView) v.findViewById(R.id.iv_video_play);
		mediaType = type;
		if (playIcon != null) {
			playIcon.setVisibility(android.view.View.INVISIBLE);
		}
		if (type == 2) {
			new ThumbnailLoadTask(url, snapshotView).execute();
			snapshotView.setVisibility(android.view.View.VISIBLE);
			usageText.setVisibility(android.view.View.GONE);
			usageProgressBar.setVisibility(android.view.View.GONE);
			timelineView.setVisibility(android.view.View.GONE);
			videoList.setVisibility(android.view.View.GONE);
		} else {
			if (sdkVersion < 14) {
				Intent fullScreenIntent = new Intent(context, PPVideoFullScreenActivity.class);
				fullScreenIntent.putExtra("URI", url);
				fullScreenIntent.putExtra("SEEK", 0);
				fullScreenIntent.putExtra("ACTION", mediaState);
				startActivityForResult(fullScreenIntent, 2);
			} else {
				if (fileName.contains(".mp4")) {
					videoPlayer = new PlaybackTextureView(context, this, videoHandler);
					videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
					videoPlayer.setUri(url);
					videoPlayer.looping = autoPlay ? false : true;
					videoPlayer.setOnCompletionListener(completionListener);
					videoPlayer.setOnPreparedListener(preparedListener);
					videoPlayer.setOnErrorListener(errorListener);
					progressBar = new ProgressBar(context);
					FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					progressParams.gravity = Gravity.CENTER;
					videoContainer.removeAllViews();
					videoPlayer.setContainerLayout(videoContainer);
					progressBar.setLayoutParams(progressParams);
					Logger.debug("PPVideoPicFragment", "Play next video start");
					((Activity) appContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							videoContainer.addView(videoPlayer);
							videoContainer.addView(progressBar);
						}
					});

				} else {
					vlcPlayer = new VlcTextureView(context, this);
					vlcPlayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
					vlcPlayer.setUri(url);
					vlcPlayer.autoFullScreen = autoPlay ? false : true;
					vlcPlayer.setOnCompletionListener(completionListener);
					vlcPlayer.setOnPreparedListener(preparedListener);
					vlcPlayer.setOnErrorListener(errorListener);
					progressBar = new ProgressBar(context);
					FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					progressParams.gravity = Gravity.CENTER;
					progressBar.setLayoutParams(progressParams);
					videoContainer.removeAllViews();
					vlcPlayer.setVideoContainer(videoContainer);
					vlcPlayer.start();
					((Activity) appContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							videoContainer.addView(vlcPlayer);
							videoContainer.addView(progressBar);
						}
					});
				}
			}
		}
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public int getPageOffset() {
		return pageOffset;
	}

	@Override
	public int getCurrentPosition() {
		return currentPosition;
	}

	@Override
	public String getVideoUrl() {
		return gettingStartedUrl;
	}

	@Override
	public String[] getVideoUrls() {
		return videoUrls;
	}

	@Override
	public void setMediaState(int actionType) {
		mediaState = actionType;
	}

	@Override
	public void setPendingAction(int actionType) {
		pendingAction = actionType;
	}

	@Override
	public int getMediaState() {
		return mediaState;
	}

	/**
	 * Downloads the image at url off the UI thread and sets it on the given view; any failure is
	 * printed and gives a null bitmap.
	 */
	public class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

		private String url;
		private ImageView imageView;

		public ThumbnailLoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			HttpURLConnection connection = null;
			try {
				URL urlConnection = new URL(url);
				connection = (HttpURLConnection) urlConnection.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();

				// decodeStream returns null for data it cannot decode, and that null clears the
				// view.
				bitmap = BitmapFactory.decodeStream(input);
				input.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			imageView.setImageBitmap(result);
		}
	}

	public void notifyAdapterChanged() {
		// Needs the carousel adapter to exist.
		adapter.notifyDataSetChanged();
	}

	public void reloadFileAdapter() {
		PPDeviceFileInfoModel deviceFileInfo = fileManager.getFileInfo();
		if (deviceFileInfo.fileList != null) {
			// The adapter gets its own copy of the list, so removeFile changes the copy and leaves
			// the manager's list alone; findFilePosition still searches the manager's list.
			adapter.fileList = new ArrayList<PPDeviceFileDetailsModel>(deviceFileInfo.fileList);
		}
		notifyAdapterChanged();
	}

	public void removeFile(int position) {

		// The timeline entry is removed while the item is still in the list, and then the item
		// itself is removed.
		timelineController.removeFile(adapter.fileList.get(position));
		PPDeviceFileDetailsModel removedFile = adapter.fileList.remove(position);
		notifyAdapterChanged();
		// The freed size is subtracted from the used storage.
		updateStorageUsage(removedFile.size);
		if (adapter.getItemCount() == 0) {
			// With nothing left, the oldest files are asked for again, and that reply goes back
			// through showOldFiles.
			fileManager.requestOldestFiles("PPVideoPicFragment", "files", "creationTime");
		}
	}

	@Override
	public void onVisibilityChanged(boolean isEnable) {
		// Scrolling follows the player's visibility.
		carouselLayoutManager.setScrollEnabled(isEnable);
	}

	@Override
	public void setPlaySelectedFile(boolean bSetView) {
		// playSelectedFile reads this flag on the next successful attribute update.
		setViewFlag = bSetView;
	}

	/**
	 * Returns the index of the first file with that id in the manager's list, or -1 when there is
	 * no match or the list is null.
	 */
	private synchronized int findFilePosition(String sID) {
		PPDeviceFileInfoModel deviceFileInfo = fileManager.getFileInfo();
		if (deviceFileInfo.fileList != null) {
			for (int i = 0; i < deviceFileInfo.fileList.size(); i++) {
				if (deviceFileInfo.fileList.get(i).sId.equals(sID)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses progressDialog if it is still showing when the fragment is destroyed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
