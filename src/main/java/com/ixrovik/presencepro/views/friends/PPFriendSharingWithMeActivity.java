/*
 * Shows one friend, taken from FriendsManager's current friend, with the devices they share in a
 * ListView and their shared files in a horizontal, reversed carousel RecyclerView. onResume
 * registers one ResponseHandler with three managers and asks for a file count; onSuccess uses
 * actionType to turn that reply into a request for the friend's file list, then builds the
 * carousel adapter from the list. Playback goes through attachView or playVideoInView. These show
 * a downloaded bitmap for type 2, open a full-screen activity on old SDKs, or play inline in a
 * PlaybackTextureView (names containing ".mp4") or a VlcTextureView. When a scroll comes to rest,
 * the item nearest the center indicator is snapped under it and any playing video is released. The
 * Done buttons send the friend's mute settings, and block or delete run after a confirmation
 * dialog; their success replies close the screen.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapters.FriendSharedDeviceAdapter;
import com.ixrovik.presencepro.adapters.FriendSharedVideoAdapter;
import com.ixrovik.presencepro.alarm.PlayerControl;
import com.ixrovik.presencepro.alarm.VisibilityListener;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.videos.PPVideoFullScreenActivity;
import com.ixrovik.presencepro.widget.carousel.CarouselScrollListener;
import com.ixrovik.presencepro.widget.carousel.PPLinearLayoutManager;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.presencepro.widget.media.PlaybackTextureView;
import com.ixrovik.presencepro.widget.media.VlcTextureView;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.ConfigManager;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Screen showing the devices and files a friend shares with the user.
 */
public class PPFriendSharingWithMeActivity extends Activity implements VisibilityListener, PlayerControl, ResponseListener {
    /**
     * Used both as the key under which responseHandler is registered with each manager and as the
     * tag passed with every manager request, so replies come back to this screen.
     */
    private static final String TAG = PPFriendSharingWithMeActivity.class.getSimpleName();

    private static final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
    /**
     * Shown or hidden by the file count in both onSuccess and onFailure, swapping with
     * nothingSharedView.
     */
    private RelativeLayout carouselContainer = null;

    /*
     * Stores the action passed in through setPendingAction.
     */
    private int pendingAction = 0;
    /**
     * Set to 4 by onResume while the file count request is outstanding; the count response
     * switches it to 1 before asking for the friend's file list. A value of 2 makes
     * onActivityResult reattach videoUrl instead of a list item. setMediaState overwrites it.
     */
    private int actionType = 0;
    /**
     * Paging arguments passed with requestFileList and requestFriendFileList, and returned through
     * getPageSize and getPageOffset.
     */
    public int pageSize = 50;
    public int pageOffset = 0;
    /**
     * Filled from the "SEEK" extra when full screen returns RESULT_OK, and consumed then reset to
     * 0 by preparedListener.
     */
    private int seekPosition = 0;
    /**
     * Read from preferences in initViews. When true, the mp4 player does not loop, the VLC player
     * has autoFullScreen off, and completionListener moves on to the item at index currentPosition
     * - 1.
     */
    private boolean autoPlay = false;

    /*
     * Url stores the video url to be used
     */
    private String videoUrl = null;

    /*
     * These are the media players.
     * There are two of them, one for mp4 files and one for other formats
     */
    private PlaybackTextureView videoView = null;
    /**
     * The non-mp4 player. releaseVideo sets it to null, so a non-null value means a VLC player is
     * attached.
     */
    private VlcTextureView mediaView = null;
    /**
     * Covers the screen while a type 2 item is shown; the list, carousel, header and footer are
     * hidden meanwhile and come back when it is tapped.
     */
    private ImageView snapshotView = null;
    /**
     * Created with each player and overlaid centered in videoFrame; releaseVideo and
     * completionListener set it to null together with videoView.
     */
    private ProgressBar progressBar = null;

    /**
     * Fed every touch on the carousel, but the touch listener discards its return value.
     */
    private GestureDetector gestureDetector = null;
    /*
     * Handles the list of videos
     */
    private RecyclerView carouselList = null;
    /**
     * The RecyclerView of the last scroll state change. playNextVideo and playSelectedVideo search
     * it for the player frame, so it stays null until the carousel has been scrolled once.
     */
    private RecyclerView lastScrolledList = null;
    /**
     * Header and footer are inflated in initViews and added to the device list only when the list
     * has none yet.
     */
    private View headerView = null;
    private View footerView = null;
    /**
     * The midpoint of its left and right edges is the pivot both for snapping and for the carousel
     * padding.
     */
    private TextView centerIndicator = null;

    /**
     * Horizontal with reverse layout, so position 0 sits at the end edge. It also carries the
     * scroll-enable switch used by setScrollEnabled and onVisibilityChanged.
     */
    private PPLinearLayoutManager carouselLayoutManager = null;
    /**
     * Reassigned from the RecyclerView on every scroll state change; only findCenterView and the
     * snap distance read it.
     */
    private LinearLayoutManager linearLayoutManager = null;
    /**
     * Half of this is taken off the indicator center to get the side padding. For example, center
     * 540 and height 300 give padding 540 - 150 = 390 on both sides.
     */
    private int flexibleSpaceHeight = 0;
    /**
     * Posts the delayed carousel scroll from scrollByDelayed.
     */
    private Handler handler = new Handler();
    /**
     * Kept so the previous instance can be removed before a new one is added on each layout pass.
     */
    private CarouselScrollListener carouselListener = null;
    /**
     * Built by initSimpleAdapter when the video url arrives, or once by initFileAdapter when the
     * first non-empty file list arrives.
     */
    private FriendSharedVideoAdapter videoAdapter = null;
    /**
     * Static, so it is shared by every instance of this activity. It is set to the last visible
     * carousel position on each scroll state change and indexes the file list in playback, toggles
     * and removal.
     */
    private static int currentPosition = 0;

    /**
     * The item most recently passed to toggleFavourite or toggleViewed; the flags change on this
     * shared model object.
     */
    private PPDeviceFileDetailsModel selectedFile;

    /*
     * Frame holding the current media player
     */
    private FrameLayout videoFrame = null;
    /**
     * Looked up in the view given to playVideoInView and hidden once playback starts there.
     */
    private ImageView playButtonView = null;

    /**
     * Set through setPlaySelectedFile. playSelectedVideo reads it to choose between the current
     * item and the one before it, and clears it after use.
     */
    private boolean viewUpdatePending = false;
    /**
     * Written only by playSelectedVideo; the other playback paths use their own local mediaType.
     */
    private int mediaType = 0;

    private Context context;
    /**
     * Request code for the full-screen activity. onActivityResult acts on resultCode alone.
     */
    private static final int	INTENT_FULL_SCREEN_REQUEST			= 2;

    /**
     * Compared with ICE_CREAM_SANDWICH. Below that level media opens full screen, while results
     * from full screen reattach inline only above it.
     */
    private int sdkLevel;

    /**
     * Stays null when there is no current friend, and the device list then receives a null
     * adapter.
     */
    private FriendSharedDeviceAdapter friendDevicesAdapter;
    /**
     * 1 means block and 2 means delete. It is set by the button that opens the dialog and read by
     * dialogClickListener when the positive button is pressed.
     */
    private int pendingFriendAction = 0;

    PPFriendsInfoModel friendInfo = null;

    /**
     * Handed only to the mp4 player that attachView creates; its handleMessage turns message 6
     * into the video error dialog.
     */
    private PlaybackHandler playbackHandler = null;

    /**
     * Routes manager replies to onSuccess and onFailure on this activity. It also serves to obtain
     * failure messages and to post the delayed finish after a friend update.
     */
    private final ResponseHandler responseHandler = new ResponseHandler(this);
    private final FriendsManager friendsManager = FriendsManager.getInstance();
    private final ConfigManager configManager = ConfigManager.getInstance();
    private final DeviceFileManager fileManager = DeviceFileManager.getInstance();

    private ListView sharedDevicesList;
    private Button doneButton, doneButton2;
    private TextView friendNameView, friendEmailView;
    private TextView nothingSharedView;
    private Button blockFriendButton, deleteFriendButton;
    /**
     * A new builder is created for each block or delete click.
     */
    AlertDialog.Builder friendActionDialog;
    public ImageLoader imageLoader;
    /**
     * Null until saveFriendSharing builds the update body; sendFriendUpdate finishes instead of
     * sending when it is still null.
     */
    private JSONObject requestJson = null;
    /**
     * saveFriendSharing sends an update only when this is true and otherwise just closes the
     * screen.
     */
    public boolean friendDataChanged = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.friends_sharing_with_me);
        context = this;

        initViews();
    }

    /**
     * Binds every view, loads the current friend, and sets up the device list, the carousel and
     * its scroll snapping. Because of the checks below, the header and footer are added only once
     * even if this runs again.
     */
    public void initViews() {
        sharedDevicesList = (ListView) findViewById(R.id.lv_share_devices_sharing);
        headerView = getLayoutInflater().inflate(R.layout.friends_sharing_header, null);
        footerView = getLayoutInflater().inflate(R.layout.friends_sharing_footer, null);

        if (sharedDevicesList.getHeaderViewsCount() == 0) {
            sharedDevicesList.addHeaderView(headerView);
        }

        if (sharedDevicesList.getFooterViewsCount() == 0) {
            sharedDevicesList.addFooterView(footerView);
        }

        snapshotView = (ImageView) findViewById(R.id.iv_snapshot);
        // Undoes the full-area snapshot state that a type 2 item sets up in attachView or
        // playVideoInView.
        snapshotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snapshotView.setVisibility(View.GONE);
                sharedDevicesList.setVisibility(View.VISIBLE);
                carouselList.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
            }
        });

        friendNameView = (TextView) findViewById(R.id.tv_friend_name);
        friendEmailView = (TextView) findViewById(R.id.tv_friend_email);
        nothingSharedView = (TextView) findViewById(R.id.tv_nothing_shared);

        doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(clickListener);
        doneButton2 = (Button) findViewById(R.id.btn_done2);
        doneButton2.setOnClickListener(clickListener);
        blockFriendButton = (Button) findViewById(R.id.btn_block_friend);
        blockFriendButton.setOnClickListener(clickListener);
        deleteFriendButton = (Button) findViewById(R.id.btn_delete_friend);
        deleteFriendButton.setOnClickListener(clickListener);

        // With no current friend, the name and email keep their layout text and no device adapter
        // is built.
        friendInfo = friendsManager.getCurrentFriend();
        if (friendInfo != null) {
            friendNameView.setText(friendInfo.getFullName());
            friendEmailView.setText(friendInfo.getEmail());
        }

        imageLoader = new ImageLoader(this);
        playbackHandler = new PlaybackHandler();
        if (friendInfo != null) {
            friendDevicesAdapter = new FriendSharedDeviceAdapter(context, R.layout.friends_sharing_row, friendInfo.m_FriendDevices, friendInfo);
        }
        sharedDevicesList.setAdapter(friendDevicesAdapter);

        carouselContainer = (RelativeLayout) findViewById(R.id.sharing_carouselView);
        sdkLevel = android.os.Build.VERSION.SDK_INT;
        carouselList = (RecyclerView) findViewById(R.id.list);

        // Reverse layout lays the items out from the end edge, so lower indices sit to the right
        // in a left-to-right layout.
        carouselLayoutManager = new PPLinearLayoutManager(context);
        carouselLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        carouselLayoutManager.setReverseLayout(true);
        carouselList.setLayoutManager(carouselLayoutManager);
        // Must run after the carousel and its layout manager exist, because its layout callback
        // captures both.
        setupCarousel();

        centerIndicator = (TextView) findViewById(R.id.centerIndicator);
        gestureDetector = new GestureDetector(this, gestureListener);
        autoPlay = PPApp.preferences.isAutoPlayEnabled();

        carouselList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Refreshed on every state change, including the start of a drag, before any
                // playback decision reads it.
                currentPosition = carouselLayoutManager.findLastVisibleItemPosition();
                if (newState == RecyclerView.SCROLL_STATE_IDLE && videoAdapter != null && videoAdapter.items != null) {
                    // While pendingAction is 12 the player is left running through scrolls.
                    if (pendingAction != 12) {
                        if (videoAdapter.items.size() > 0) {
                            // The player is released when either player reports state 2, 3 or 4,
                            // so scrolling away stops the current item.
                            if (PlaybackTextureView.currentState == 3 ||
                                    PlaybackTextureView.currentState == 2 || PlaybackTextureView.currentState == 4 ||
                                    VlcTextureView.playState == 3 || VlcTextureView.playState == 2 || VlcTextureView.playState == 4) {
                                releaseVideo();
                            }
                        }
                    }
                }

                linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // For example, an indicator with left 500 and right 580 gives a pivot of 540.
                int mCenterPivot = (centerIndicator.getLeft() + centerIndicator.getRight()) / 2;
                View view = findCenterView(linearLayoutManager, mCenterPivot);
                if (view != null) {
                    int left_distance = 0;
                    // The offset is the view's center minus the pivot. A view spanning 600 to 800
                    // with pivot 540 gives 700 - 540 = 160, and the carousel is scrolled by 160
                    // pixels. The scroll call always uses the x axis, even for the vertical
                    // offset.
                    if (linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL)
                        left_distance = ((view.getLeft() + view.getRight()) / 2) - mCenterPivot;
                    else
                        left_distance = ((view.getTop() + view.getBottom()) / 2) - mCenterPivot;

                    // No snapping happens while the mp4 player reports state 1.
                    if (PlaybackTextureView.currentState != 1)
                        recyclerView.smoothScrollBy(left_distance, 0);
                }
                // Remembered so that the next automatic or selected playback can find its player
                // frame in this list.
                lastScrolledList = recyclerView;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        carouselList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // Feed the gesture detector; the event is never consumed here
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scrolling stays off while the result is handled and is turned back on at the end,
        // whatever the outcome.
        setScrollEnabled(false);

        if (resultCode == RESULT_OK) {
            /*
             * Returning from the full screen video
             */
            if ((sdkLevel > Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {

                PPDeviceFileInfoModel m_DeviceFileInfoModel = fileManager.getCurrentFileInfo();

                // Except for action 2, the file at currentPosition in the current file info is
                // rebuilt into a server url from the temp key and file id and played again from
                // the returned seek point.
                if (actionType != 2) {
                    if ((m_DeviceFileInfoModel.fileList != null) && (!m_DeviceFileInfoModel.fileList.isEmpty())) {
                        PPDeviceFileDetailsModel fileDetails = m_DeviceFileInfoModel.fileList.get(currentPosition);
                        String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + m_DeviceFileInfoModel.sTempKey + "/" + fileDetails.sId;
                        int mediaType = 1;

                        if (fileDetails.sType != null) {
                            // A non-numeric sType throws NumberFormatException here; a missing one
                            // keeps type 1.
                            mediaType = Integer.parseInt(fileDetails.sType);
                        }

                        seekPosition = data.getIntExtra("SEEK", 0);
                        attachView(m_sUrl, mediaType, fileDetails.sName, videoFrame);
                    }
                } else {
                    // Action 2 replays videoUrl with type 1 and the name ".mp4", which forces the
                    // mp4 player branch.
                    actionType = 2;
                    attachView(videoUrl, 1, ".mp4", videoFrame);
                }
            }
        } else if (resultCode == RESULT_FIRST_USER) {
            // RESULT_FIRST_USER only resumes the existing mp4 player; no new player is created.
            if ((sdkLevel > Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (videoView != null)) {
                videoView.start();
            }
        }

        setScrollEnabled(true);
    }

    /**
     * Shows error dialogue when video fails to play
     */
    public void showVideoError() {
        // Hides the spinner and tears down any mp4 player before showing the dialog. A VLC player
        // is not released by this method.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (videoView != null) {
            releaseVideo();
        }
        // The dialog takes its text from the message's obj.
        Message m_ErrorMsg = Message.obtain();
        m_ErrorMsg.obj = getString(R.string.video_error);

        CommonDialog.showMessageDialog(context, m_ErrorMsg);
    }

    /**
     * Waits one second before scrolling so the freshly set adapter has laid out. After a file list
     * reply it is called with 50 pixels.
     */
    private void scrollByDelayed(final int dis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                carouselList.smoothScrollBy(dis, 0);
            }
        }, 1000);
    }

    /**
     * Setup the RecyclerView work in a carousel fashion
     */
    private void setupCarousel() {
        centerIndicator = (TextView) findViewById(R.id.centerIndicator);
        flexibleSpaceHeight = (int) getResources().getDimension(R.dimen.flexible_space_image_height);

        centerIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // With the values above, a center of 540 and a space height of 300 give 390 pixels
                // of padding on each side.
                int center = (centerIndicator.getLeft() + centerIndicator.getRight()) / 2;
                int padding = center - flexibleSpaceHeight / 2;

                // A new listener is created on every global layout pass and replaces the previous one.
                if (carouselListener != null) {
                    carouselList.removeOnScrollListener(carouselListener);
                }
                carouselListener = new CarouselScrollListener(context, center, carouselLayoutManager, carouselList);

                carouselList.setPadding(padding, 0, padding, 0);
                carouselList.addOnScrollListener(carouselListener);
            }
        });
    }

    /**
     * Release a video from frame
     */
    private void releaseVideo() {
        // Both players are torn down here. progressBar is assumed to be non-null whenever
        // videoView is, because both are created together in attachView and playVideoInView. The
        // controller is detached before release, and both fields are nulled afterwards so the
        // null checks elsewhere see that no player is attached.
        if (videoView != null) {
            videoView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // Clearing pendingAction also ends the value 12 that keeps the scroll listener from
            // releasing.
            pendingAction = 0;
            videoView.detachController();
            videoView.release();
            videoView = null;
            progressBar = null;
        }
        if (mediaView != null) {
            mediaView.setVisibility(View.GONE);
            mediaView.release();
            mediaView = null;
        }
    }

    /**
     * Find out the center view of the RecyclerView
     * @param lm The Linear layout manager
     * @param pivot the center point
     * @return the view at the center point
     */
    private View findCenterView(LinearLayoutManager lm, int pivot) {

        int mCenter = pivot;
        int leastDifference = 0;
        int minDistance = 0;
        View returnView = null;

        boolean notFound = true;

        for (int i = lm.findFirstVisibleItemPosition(); i <= lm.findLastVisibleItemPosition() && notFound; i++) {
            View view = lm.findViewByPosition(i);
            if (view != null) {
                if (lm.getOrientation() == LinearLayoutManager.HORIZONTAL)
                    leastDifference = (mCenter - ((view.getRight() + view.getLeft()) / 2));
                else
                    leastDifference = (mCenter - ((view.getBottom() + view.getTop()) / 2));

                // The first visible position is exempt so the starting minDistance of 0 cannot end
                // the search at once.
                if ((Math.abs(leastDifference) > minDistance) && i != lm.findFirstVisibleItemPosition()) {
                    notFound = false;
                } else {
                    minDistance = Math.abs(leastDifference);
                    returnView = view;
                }
            }
        }
        return returnView;
    }

    /**
     * Re-attaches the carousel layout manager.
     */
    @Override
    public void attachLayoutManager() {
        carouselList.setLayoutManager(carouselLayoutManager);
    }

    /**
     * Enables or disables scrolling of the carousel.
     */
    @Override
    public void setScrollEnabled(boolean bEnable) {
        // Also called around onActivityResult and after update-file replies, so playback events
        // can freeze the carousel.
        carouselLayoutManager.setScrollEnabled(bEnable);
    }

    /**
     * Remove the view
     */
    @Override
    public void stopPlayback() {
        releaseVideo();
    }

    /**
     * This plays a video which is next to the current video
     */
    public void playNextVideo(boolean isAutoPlay)
    {
        if(isAutoPlay==true && currentPosition > 0) {
            final PPDeviceFileInfoModel m_DeviceFileInfoModel = fileManager.getCurrentFileInfo();
            final PPDeviceFileDetailsModel fileDetails = m_DeviceFileInfoModel.fileList.get(currentPosition - 1);
            final String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + m_DeviceFileInfoModel.sTempKey + "/" + fileDetails.sId;
                int mediaType = 1;
                if (fileDetails.sType != null) {
                    mediaType = Integer.parseInt(fileDetails.sType);
            }

            playVideoInView(m_sUrl, mediaType, fileDetails.sName, lastScrolledList);
            Logger.debug(TAG, "Play next video ");
        }
    }

    /**
     * Add/Remove current file of list to favourite list
     *
     *
     */
    public void toggleFavourite(int position)
    {
        selectedFile = videoAdapter.items.get(position);
        boolean isFavourite = selectedFile.isFavourite;

        if (selectedFile.isViewed == false) {
            videoAdapter.setNewBadgeVisible(false);
        }

        if (isFavourite == true) {
            selectedFile.isFavourite = false;
            if (selectedFile.isViewed == false) {
                selectedFile.isViewed = true;
            }
        } else {
            selectedFile.isFavourite = true;
        }

        refreshVideoList();
    }

    /**
     * Requests the file list again and shows the progress dialog
     */
    @Override
    public void loadFiles() {
        fileManager.requestFileList(TAG, pageSize, pageOffset, "files", "creationTime", "desc");
        if (!CommonDialog.isProgressShowing()) {
            CommonDialog.showProgressDialog(context, false);
        }
    }

    /**
     * Add/Remove current file of list to viewed list
     *
     *
     */
    public void toggleViewed(int position)
    {
        selectedFile = videoAdapter.items.get(position);

        if (selectedFile.isViewed == true) {
            selectedFile.isViewed = false;
        } else {
            selectedFile.isViewed = true;
        }
    }

    /**
     * This function attaches the video to a frame
     * @param m_sUrl Url of the video
     * @param type Type of the media to be handled by the player
     * @param currentFrame Frame to which the video player is to be attache.
     */
    @Override
    public void attachView(final String m_sUrl, final int type, final String fileName, FrameLayout currentFrame) {
        videoFrame = currentFrame;
        // Type 2 is treated as a still image: the url is downloaded as a bitmap and shown over the
        // whole screen while the lists are hidden.
        if(type == 2) {
         new BitmapLoadTask(m_sUrl, snapshotView).execute(new Void[0]);
         snapshotView.setVisibility(View.VISIBLE);
         carouselList.setVisibility(View.GONE);
         headerView.setVisibility(View.GONE);
         footerView.setVisibility(View.GONE);
         sharedDevicesList.setVisibility(View.GONE);
        } else if ((sdkLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            Intent m_IntentCallFullScreen = new Intent(context,PPVideoFullScreenActivity.class);
            m_IntentCallFullScreen.putExtra("URI", m_sUrl);
            m_IntentCallFullScreen.putExtra("SEEK", 0);
            m_IntentCallFullScreen.putExtra("ACTION", actionType);
            startActivityForResult(m_IntentCallFullScreen, INTENT_FULL_SCREEN_REQUEST);
        } else {
         // The player is chosen by the file name alone, so any name containing ".mp4" uses
         // PlaybackTextureView and everything else goes to VLC.
         if(fileName.contains(".mp4"))
         {
             videoView = new PlaybackTextureView(context, this, playbackHandler);
             videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
             videoView.setUri(m_sUrl);
             // Looping is on exactly when autoplay is off, so a single item repeats instead of
             // moving on.
             videoView.looping = autoPlay ? false:true;
             videoView.setOnCompletionListener(completionListener);
             videoView.setOnPreparedListener(preparedListener);
             videoView.setOnErrorListener(errorListener);
             progressBar = new ProgressBar(context);
             FrameLayout.LayoutParams m_ProgressBarPara = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
             m_ProgressBarPara.gravity = Gravity.CENTER;
             progressBar.setLayoutParams(m_ProgressBarPara);
             // Clearing the frame first removes any earlier player or spinner, so a frame holds at
             // most the new pair.
             videoFrame.removeAllViews();
             videoView.setContainerLayout(videoFrame);
             videoView.start();
             ((Activity) context).runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     // The spinner is added after the player so it draws on top of it in the
                     // FrameLayout.
                     videoFrame.addView(videoView);
                     videoFrame.addView(progressBar);
                 }
             });
         }
         else
        {
            mediaView = new VlcTextureView(context, this);
            mediaView.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mediaView.setUri(m_sUrl);
            mediaView.autoFullScreen = autoPlay? false:true;
            mediaView.setOnCompletionListener(completionListener);
            mediaView.setOnPreparedListener(preparedListener);
            mediaView.setOnErrorListener(errorListener);
            progressBar = new ProgressBar(context);
            FrameLayout.LayoutParams m_ProgressBarPara = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            m_ProgressBarPara.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(m_ProgressBarPara);
            videoFrame.removeAllViews();
            mediaView.setVideoContainer(videoFrame);
            mediaView.start();
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoFrame.addView(mediaView);
                    videoFrame.addView(progressBar);
                }
            });
        }
        }
    }

    /**
     * This function attaches the video to a frame
     * @param m_sUrl Url of the video
     * @param type Type of the media to be handled by the player
     * @param v View holding the frame to which the video player is to be attache.
     */
    public void playVideoInView(final String m_sUrl, final int type, final String fileName, View v) {

        videoFrame = (FrameLayout) v.findViewById(R.id.rl_video_view);
        playButtonView = (ImageView) v.findViewById(R.id.iv_video_play);
        if (playButtonView != null) {
            playButtonView.setVisibility(View.INVISIBLE);
        }

        if(type == 2) {
            new BitmapLoadTask(m_sUrl, snapshotView).execute(new Void[0]);
            snapshotView.setVisibility(View.VISIBLE);
            carouselList.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            sharedDevicesList.setVisibility(View.GONE);
        } else if ((sdkLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            Intent m_IntentCallFullScreen = new Intent(context,PPVideoFullScreenActivity.class);

            m_IntentCallFullScreen.putExtra("URI", m_sUrl);
            m_IntentCallFullScreen.putExtra("SEEK", 0);
            m_IntentCallFullScreen.putExtra("ACTION", actionType);

            startActivityForResult(m_IntentCallFullScreen, INTENT_FULL_SCREEN_REQUEST);
        } else {
            if(fileName.contains(".mp4")) {
                videoView = new PlaybackTextureView(context,this);
                videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                videoView.setUri(m_sUrl);
                videoView.looping = autoPlay ? false:true;
                videoView.setOnCompletionListener(completionListener);
                videoView.setOnPreparedListener(preparedListener);
                videoView.setOnErrorListener(errorListener);
                progressBar = new ProgressBar(context);
                FrameLayout.LayoutParams m_ProgressBarPara = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                m_ProgressBarPara.gravity = Gravity.CENTER;
                videoFrame.removeAllViews();
                videoView.setContainerLayout(videoFrame);
                progressBar.setLayoutParams(m_ProgressBarPara);
                videoView.start();
                Logger.debug(TAG, "Play next video start");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoFrame.addView(videoView);
                        videoFrame.addView(progressBar);
                    }
                });
            }
            else
            {
                mediaView = new VlcTextureView(context, this);
                mediaView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                mediaView.setUri(m_sUrl);
                mediaView.autoFullScreen = autoPlay ? false:true;
                mediaView.setOnCompletionListener(completionListener);
                mediaView.setOnPreparedListener(preparedListener);
                mediaView.setOnErrorListener(errorListener);
                progressBar = new ProgressBar(context);
                FrameLayout.LayoutParams m_ProgressBarPara = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                m_ProgressBarPara.gravity = Gravity.CENTER;
                progressBar.setLayoutParams(m_ProgressBarPara);
                videoFrame.removeAllViews();
                mediaView.setVideoContainer(videoFrame);
                mediaView.start();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoFrame.addView(mediaView);
                        videoFrame.addView(progressBar);
                    }
                });
            }
        }
    }

    /**
     * Returns the page size of the file list
     */
    @Override
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Returns the page offset of the file list
     */
    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    /**
     * To Update the adapter and refresh the modified items
     */
    public void refreshVideoList() {

        videoAdapter.notifyDataSetChanged();
    }

    /**
     * To Remove the clicked video from list
     * @param position position of the video in list
     */
    public void removeVideo(int position) {
        videoAdapter.items.remove(position);
        refreshVideoList();
    }

    /**
     * Marks whether the selected item is played after the pending file update
     * @param bSetView
     * */
    @Override
    public void setPlaySelectedFile(boolean bSetView) {
        viewUpdatePending = bSetView;
    }

    /**
     * Returns the current carousel position
     */
    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Returns the video url
     */
    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Always an empty array in this activity.
     */
    @Override
    public String[] getVideoUrls() {
        return new String[0];
    }

    /**
     * Stores the action type
     */
    @Override
    public void setMediaState(int action) {
        // Overwrites actionType, including the value 4 that onResume uses to chain the file count
        // into the friend file list.
        actionType = action;
    }

    @Override
    public void setPendingAction(int actionType) {
        // applyPendingAction acts on 5 and 6, the scroll listener keeps playback running on 12,
        // and releaseVideo resets the value to 0.
        pendingAction = actionType;
    }

    /**
     * Returns the action type
     */
    @Override
    public int getMediaState() {
        return actionType;
    }

    @Override
    protected void onResume() {
        // Registrations must come before the count request so its reply reaches onSuccess.
        // actionType 4 tells that reply to fetch the friend's file list.
        super.onResume();
        friendsManager.registerHandler(responseHandler,TAG);
        configManager.registerHandler(responseHandler,TAG);
        fileManager.registerHandler(responseHandler, TAG);

        actionType = 4;
        fileManager.requestFileCount(TAG, "files", "creationTime");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A progress dialog left open is dismissed, and all three registrations made in onResume
        // are removed by tag.
        if (CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        friendsManager.unregisterHandler(TAG);
        configManager.unregisterHandler(TAG);
        fileManager.unregisterHandler(TAG);
    }

    @Override
    public void onVisibilityChanged(boolean IsEnable) {
        carouselLayoutManager.setScrollEnabled(IsEnable);
    }

    /**
     * Sends the changed sharing settings, or closes the screen if nothing changed.
     */
    public void saveFriendSharing() {
        // Builds {UserKey, friendshipId, friendObj:{friend:{friendDevices:[{id, mute}, ...]}}}
        // with one entry per shared device. The array is attached before it is filled; this works
        // because put stores the array object itself. A JSONException only gets printed, and
        // sending goes ahead.
        if (friendDataChanged) {
            CommonDialog.showProgressDialog(this, false);
            requestJson = new JSONObject();

            JSONObject friendObj = new JSONObject();

            try {
                requestJson.put("UserKey", PPApp.preferences.getUserKey());
                requestJson.put("friendshipId", friendInfo.getFriendshipID());
                requestJson.put("friendObj", friendObj);

                JSONObject friendJSON = new JSONObject();
                JSONArray jaShared = new JSONArray();
                friendJSON.put("friendDevices", jaShared);
                friendObj.put("friend", friendJSON);

                JSONObject sharedJSON;

                for (PPSharedDeviceModel sharedDevice : friendInfo.m_FriendDevices) {
                    sharedJSON = new JSONObject();
                    sharedJSON.put("id", sharedDevice.getDeviceID());
                    sharedJSON.put("mute", sharedDevice.isMute());

                    jaShared.add(sharedJSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendFriendUpdate();
        } else {
            finish();
        }
    }

    /**
     * With no body built, it closes the progress dialog and the screen instead of sending.
     */
    public void sendFriendUpdate() {
        if (requestJson != null) {
            friendsManager.updateFriend(TAG, requestJson);
        } else {
            if (CommonDialog.isProgressShowing()) {
                CommonDialog.dismissProgressDialog();
            }

            finish();
        }
    }

    /*
     * One of the request made to the WEB API has been successful
     */
    @Override
    public void onSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        switch(reqid){
            /*
             * A system property (the video url) has been received
             */
            case 200:
                CommonDialog.dismissProgressDialog();
                // A null result, or a url without "mp4", is replaced by a fixed default mp4
                // address.
                videoUrl = (String)result;
                if((videoUrl == null) || (!videoUrl.contains("mp4"))){
                    videoUrl = "http://media.example/androidfirstuse.mp4";
                }
                /*adopt one adapter for video loading */
                initSimpleAdapter();

                Logger.debug(TAG, "REQ_GET_SYSTEM_PROPERTY RES_SUCCESS",videoUrl);

                break;

            /*
             * The list of files and its details have been received
             */
            case 211:
            case 226:
                // Both request ids update the empty-state view from the manager's stored file
                // count.
                if (fileManager.getFileCount() > 0) {
                    nothingSharedView.setVisibility(View.GONE);
                    carouselContainer.setVisibility(View.VISIBLE);
                } else {
                    nothingSharedView.setVisibility(View.VISIBLE);
                    carouselContainer.setVisibility(View.GONE);
                }

                PPDeviceFileInfoModel m_DeviceFileInfoModel = fileManager.getFileInfo();
                // The first reply after onResume only starts the friend file list request; the
                // following reply fills the carousel.
                if (actionType == 4) {
                    actionType = 1;
                    if (friendInfo != null) {
                        fileManager.requestFriendFileList(TAG, pageSize, pageOffset, friendInfo.getUserID(), "files", "creationTime", "desc");
                    }
                } else if ((m_DeviceFileInfoModel.fileList != null) && (m_DeviceFileInfoModel.fileList.size() > 0)) {
                    if (CommonDialog.isProgressShowing()) {
                        CommonDialog.dismissProgressDialog();
                    }

                    // The adapter is built once; later list replies do not rebuild it here.
                    if (videoAdapter == null) {
                        initFileAdapter();
                    }
                }
                scrollByDelayed(50);
                Logger.debug(TAG, "REQ_GET_DEVICE_FILE_LIST RES_SUCCESS");

                break;
            /*
             * The update of the friend has been successful
             */
            case 292:
                // Closing is delayed by 1.5 seconds after a successful friend update.
                responseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1500);
                break;

            /*
             * The friend has been blocked
             */
            case 296:
                finish();
                break;

            /*
             * The friend has been deleted
             */
            case 293:
                finish();
                break;

            /*
             * The update to a device file has been successful
             */
            case 215:
                CommonDialog.dismissProgressDialog();
                // With pendingAction 5 the favourite toggle is applied locally; any other value
                // plays a video through playSelectedVideo.
                if (pendingAction == 5) {
                    applyPendingAction();
                } else {
                    playSelectedVideo();
                }
                setScrollEnabled(true);
                Logger.debug(TAG, "REQ_PUT_UPDATE_FILE_ATTRIBUTES SUCCESS");
                break;

            /*
             * The request to delete a device file has been successful
             */
            case 216:
                CommonDialog.dismissProgressDialog();
                // Removes the item at currentPosition from the adapter's list, assuming that is
                // the item that was deleted.
                removeVideo(currentPosition);

                Logger.debug(TAG, "REQ_DELETE_DEVICE_FILE RES_SUCCESS");

                break;
            /*
             * Unknown server communications handler messages.
             */
            default:
                Logger.error(TAG, "Unknown message in FRIENDS SHARING WITH ME server communications handler.");
                break;
        }
    }

    /*
     * There has been a failure in some of our requests
     */
    @Override
    public void onFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // Built from the reply so it can feed the message dialogs; it is recycled after the switch
        // for every request id.
        Message msg = responseHandler.obtainMessage(reqid, arg1, arg2, result);

        switch(reqid){
            case 200:
                CommonDialog.dismissProgressDialog();
                // The same pattern repeats below: a null result gives error dialog 4, "Wrong API
                // key" opens the sign-in screen, and anything else is shown as a message.
                if (result == null){
                    CommonDialog.showErrorDialog(context, 4);
                } else if (result.equals("Wrong API key")){
                    Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                    startActivity(i);
                } else {
                    CommonDialog.showMessageDialog(context, msg);
                    if (arg2 == -5) {
                        Logger.error(TAG,"REQ_DELETE_DEVICE_FILE ERROR");
                    }
                }
                break;

            case 211:
                if (fileManager.getFileCount() > 0) {
                    nothingSharedView.setVisibility(View.GONE);
                    carouselContainer.setVisibility(View.VISIBLE);
                } else {
                    nothingSharedView.setVisibility(View.VISIBLE);
                    carouselContainer.setVisibility(View.GONE);
                }

                if (result == null){
                    CommonDialog.showErrorDialog(context, 4);
                } else if (result.equals("Wrong API key")){
                    Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                    startActivity(i);
                } else {
                    CommonDialog.showMessageDialog(context, msg);
                    if (arg2 == -5) {
                        Logger.error(TAG,"REQ_GET_DEVICE ERROR");
                    }
                }
                break;

            case 215:
                CommonDialog.dismissProgressDialog();
                if (result == null){
                    CommonDialog.showErrorDialog(context, 4);
                } else if (result.equals("Wrong API key")){
                    Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                    startActivity(i);
                } else {
                    // Update-file failures show the generic video error text instead of the server
                    // result.
                    msg.obj = getString(R.string.video_error);
                    CommonDialog.showMessageDialog(context, msg);
                    if (arg2 == -5) {
                        Logger.error(TAG,"REQ_PUT_DEVICE_FILE_UPDATE_ATTRIBUTE ERROR");
                    }
                }
                setScrollEnabled(true);
                break;

            case 216:
                CommonDialog.dismissProgressDialog();
                if (result == null){
                    CommonDialog.showErrorDialog(context, 4);
                } else if (result.equals("Wrong API key")){
                    Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                    startActivity(i);
                } else {
                    // arg2 of 6 shows the video-not-exist text.
                    if (arg2 == 6){
                        msg.obj = getString(R.string.video_not_exist);
                        CommonDialog.showMessageDialog(context, msg);
                    } else {
                        CommonDialog.showMessageDialog(context, msg);
                        if (arg2 == -5) {
                            Logger.error(TAG,"REQ_DELETE_DEVICE_FILE ERROR");
                        }
                    }
                }
                break;

            case 292:
                Logger.error(TAG,"REQ_PUT_UPDATE_FRIEND ERROR");
                CommonDialog.dismissProgressDialog();
                if (result == null) {
                    CommonDialog.showErrorDialog(context, 4);
                } else {
                    CommonDialog.showMessageDialog(context, msg);
                }
                break;

            // Failed block and delete requests are only logged, and the screen stays open.
            case 296:
                Logger.error(TAG,"REQ_BLOCK_FRIEND ERROR");
                break;

            case 293:
                Logger.error(TAG,"REQ_DELETE_FRIEND ERROR");
                break;

            /*
             * Unknown server communications handler messages.
             */
            default:
                Logger.error(TAG, "Unknown message in FRIENDS SHARING WITH ME server communications handler.");
                break;
        }
        msg.recycle();
    }

    /**
     * Shared by both dialogs and both buttons; only the positive button sends a request, chosen by
     * pendingFriendAction.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Yes button clicked
            if(DialogInterface.BUTTON_POSITIVE == which){
                switch (pendingFriendAction) {
                    case 1:
                        friendsManager.blockFriend(TAG, friendInfo.getFriendshipID(), true);
                        break;
                    case 2:
                        friendsManager.deleteFriend(TAG, friendInfo.getFriendshipID());
                        break;
                    default:
                        break;

                }
            }
        }
    };

    /**
     * Both Done buttons save. Block and delete only open a confirmation dialog; the request is
     * sent from dialogClickListener.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
                case R.id.btn_done:
                case R.id.btn_done2:
                    saveFriendSharing();
                    break;
                case R.id.btn_block_friend:
                    pendingFriendAction = 1;
                    friendActionDialog = new AlertDialog.Builder(context);
                    friendActionDialog.setIcon(R.drawable.ic_friends);
                    friendActionDialog.setTitle(getString(R.string.friends_block_friend) + "?");
                    friendActionDialog.setMessage(getString(R.string.friends_block_confirmation_message));

                    friendActionDialog.setPositiveButton(R.string.positive, dialogClickListener);
                    friendActionDialog.setNegativeButton(R.string.negative, dialogClickListener);

                    AlertDialog blockDiag = friendActionDialog.create();
                    blockDiag.show();

                    Logger.debug(TAG, "block friend dialogue");
                    break;
                case R.id.btn_delete_friend:
                    pendingFriendAction = 2;
                    friendActionDialog = new AlertDialog.Builder(context);
                    friendActionDialog.setIcon(R.drawable.ic_friends);
                    friendActionDialog.setTitle(getString(R.string.friends_delete_friend) + "?");
                    friendActionDialog.setMessage(getString(R.string.friends_delete_confirmation_message));

                    friendActionDialog.setPositiveButton(R.string.positive, dialogClickListener);
                    friendActionDialog.setNegativeButton(R.string.negative, dialogClickListener);

                    AlertDialog deleteDiag = friendActionDialog.create();
                    deleteDiag.show();

                    Logger.debug(TAG, "delete friend dialogue");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs the locally stored toggle for currentPosition: 5 toggles the favourite and 6 toggles
     * viewed.
     */
    private void applyPendingAction() {
        if (pendingAction == 5) {
            toggleFavourite(currentPosition);
        } else if (pendingAction == 6) {
            toggleViewed(currentPosition);
        }
    }

    /**
     * This function is used for playing a video
     */
    private void playSelectedVideo() {
        // With viewUpdatePending set, the current item is played in the adapter's player frame and
        // the flag is cleared. Otherwise the item one index below currentPosition is played in the
        // last scrolled list. sType, when present, must parse as an int.
        if (viewUpdatePending == true) {
            PPDeviceFileDetailsModel fileDetails = videoAdapter.items.get(currentPosition);
            mediaType = 1;
            if (fileDetails.sType != null) {
                mediaType = Integer.parseInt(fileDetails.sType);
            }
            // This url uses the adapter's tempKey, while onActivityResult and playNextVideo read
            // the temp key from the file manager.
            String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + videoAdapter.tempKey + "/" + fileDetails.sId;
            playVideoInView(m_sUrl, mediaType, fileDetails.sName, videoAdapter.getPlayerFrame());
            viewUpdatePending = false;
        } else if (currentPosition > 0) {
            // Scrolls to the item before the current one so the played item is brought into view.
            carouselList.getLayoutManager().scrollToPosition(currentPosition - 1);
            PPDeviceFileDetailsModel fileDetails = videoAdapter.items.get(currentPosition - 1);
            mediaType = 1;
            if (fileDetails.sType != null) {
                mediaType = Integer.parseInt(fileDetails.sType);
            }
            String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + videoAdapter.tempKey + "/" + fileDetails.sId;
            playVideoInView(m_sUrl, mediaType, fileDetails.sName, lastScrolledList);
        }
    }

    /**
     * This initializes the video adapter
     */
    private void initSimpleAdapter() {
        // The adapter is given only this activity as its player control.
        videoAdapter = new FriendSharedVideoAdapter(context, this);
        carouselList.setAdapter(videoAdapter);
    }

    /**
     * This initializes the video adapter
     */
    private void initFileAdapter() {
        PPDeviceFileInfoModel m_DeviceFileInfoModel = fileManager.getFileInfo();
        // Takes a snapshot of pendingAction and actionType when it is built, and friendInfo must
        // be non-null for the name.
        videoAdapter = new FriendSharedVideoAdapter(context, m_DeviceFileInfoModel.fileList,
                m_DeviceFileInfoModel.sTempKey, pendingAction, actionType, this, fileManager,
                friendInfo.getFullName(), TAG);
        carouselList.setAdapter(videoAdapter);
    }

    // Implement the OnPreparedListener
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        public void onPrepared(MediaPlayer arg0) {

            // seekPosition only becomes non-zero after returning from full screen, so a fresh
            // inline start plays from the beginning. The VLC player passes null and is already
            // playing, so only the mp4 player's own call seeks and starts it.
            if (seekPosition > 0 && arg0 != null) {
                arg0.seekTo(seekPosition);
            }
            seekPosition = 0;
            if (arg0 != null && videoView != null) {
                videoView.start();
            }
        }
    };

    /**
     * Shows an error dialog if the media can not be played.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        // Returning false makes Android's MediaPlayer go on to call its OnCompletionListener, so
        // completionListener may also run after an error.
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            showVideoError();
            return false;
        }
    };

    /**
     * Handles scroll gestures
     */
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Reports a fling only when the horizontal travel exceeds 100 pixels; for example, down at
        // x 400 and up at x 250 gives 150. The touch listener ignores the result.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            if (e1 != null && e2 != null) {
                float flingdistanceX = e1.getX() - e2.getX();

                if (Math.abs(flingdistanceX) > 100) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 != null && e2 != null) {
                float scrolldistanceX = e1.getX() - e2.getX();

                // Reports a scroll once the horizontal travel from the down event exceeds 120
                // pixels.
                if (Math.abs(scrolldistanceX) > 120) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Completion listener of the media players.
     * With autoplay on, the next video is played.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.debug(TAG, ">>onCompletion(MediaPlayer mp)");
            // Only the mp4 player is torn down here, with the same steps as releaseVideo; without
            // autoplay, or with no mp4 player, nothing happens.
            if (autoPlay && (videoView != null)) {
                videoView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                pendingAction = 0;
                videoView.detachController();
                videoView.release();
                videoView = null;
                progressBar = null;

                if (currentPosition > 0) {
                    carouselList.getLayoutManager().scrollToPosition(currentPosition - 1);
                    playNextVideo(autoPlay);
                } else if ((currentPosition == 0)) {
                    autoPlay = false;
                    playNextVideo(autoPlay);
                }
            }
            Logger.debug(TAG, "<<onCompletion(MediaPlayer mp)");
        }
    };

    /*
     * AsyncTask to load the bitmap
     */
    public class BitmapLoadTask extends AsyncTask {

        private String url;
        private ImageView imageView;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadBitmap((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBitmap((Bitmap) o);
        }

        public BitmapLoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        /**
         * Any failure in connecting, reading or decoding yields null. The stream and connection
         * are closed whether or not it succeeds.
         */
        protected Bitmap loadBitmap(Void... params) {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                URL urlConnection = new URL(url);
                connection = (HttpURLConnection) urlConnection.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return bitmap;
        }

        /**
         * A null result clears the image view.
         */
        protected void showBitmap(Bitmap result) {
            super.onPostExecute(result);
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Only message 6 is acted on; it shows the video error dialog.
     */
    private class PlaybackHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // video play error
                case 6:
                    showVideoError();
                    Logger.debug(TAG, "VIDEO_PLAY VIDEO_PLAY_ERROR");
                    break;
                default:
                    break;
            }
        }
    }
}
