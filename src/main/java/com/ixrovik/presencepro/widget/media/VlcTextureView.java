/*
 * Plays a URI through LibVLC into this TextureView, sizes the view to the video, drives a
 * PlaybackControls bar and hands playback to a full-screen activity. Playback starts only when the
 * surface becomes available, so setUri, setVideoContainer and setPortrait must be called before
 * then. startPlayback creates the player and registers this view for events and video output.
 * handleEvent turns LibVLC events into playState and displayState changes and calls the
 * android-style listeners, while onNewVideoLayout stores the video size and resizes the view. Both
 * state fields are static, so every instance reads and overwrites the same values.
 */
package com.ixrovik.presencepro.widget.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixrovik.presencepro.alarm.FullScreenControl;
import com.ixrovik.presencepro.alarm.VisibilityListener;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.videos.PPVideoFullScreenActivity;
import com.ixrovik.virtuoso.AppUtils;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * Serves as its own MediaPlayer event listener, video-output callback and layout listener;
 * startPlayback registers all three on each new player.
 */
public class VlcTextureView extends TextureView implements FullScreenControl, IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {

	private static final String TAG = VlcTextureView.class.getSimpleName();
	private Context                    context;
	private String                     uri                  = null;
	private LibVLC                     libVlc               = null;
	private MediaPlayer                mediaPlayer = null;
	private boolean ready                     = false;
	/**
	 * Values this class sets: 0 after setup or release, 1 once play is issued, 3 playing, 4
	 * paused, 5 ended or stopped, -1 on error.
	 */
	public static int    playState      = 0;
	/**
	 * Follows playState, but pause and start set it even when the player is not playable.
	 */
	public static int    displayState   = 0;
	private PlaybackControls           controls      = null;
	public  boolean   autoFullScreen = false;
	public  boolean   fullScreen     = false;
	private boolean seeking         = false;
	private VisibilityListener scrollControl;
	private boolean smallLayout = false;
	private boolean portrait    = false;
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	boolean touchDown = false;

	private android.media.MediaPlayer.OnCompletionListener completionListener;
	private android.media.MediaPlayer.OnPreparedListener preparedListener;
	private android.media.MediaPlayer.OnErrorListener errorListener;
	private FrameLayout videoContainer = null;
	/**
	 * Last size written to the layout params; layoutWidth is the width passed to controls.show.
	 */
	private int layoutWidth  = 0;
	private int layoutHeight = 0;
	/**
	 * Set only by onNewVideoLayout from non-zero sizes, so both stay 0 until the first layout
	 * arrives.
	 */
	private int videoWidth  = 0;
	private int videoHeight = 0;
	/**
	 * Makes the parent's overlay child be removed on the first Playing event only.
	 */
	private boolean overlayRemoved = false;

	@Override
	public void onEvent(MediaPlayer.Event event) {
		handleEvent(event);
	}

	public VlcTextureView(Context context) {
		super(context);
		this.context = context;
		setupView();
	}

	public VlcTextureView(Context context, VisibilityListener ippScrollControl) {
		super(context);
		this.context = context;
		this.scrollControl = ippScrollControl;
		setupView();
	}

	/**
	 * Both constructors run this, so creating any instance resets the shared static states to 0.
	 */
	private void setupView() {
		this.setSurfaceTextureListener(surfaceListener);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		requestFocus();
		playState = 0;
		displayState = 0;
		if (libVlc != null && !libVlc.isReleased()) {
			libVlc.release();
		}
		libVlc = new LibVLC(context);
	}

	/**
	 * overridden the onConfigurationChanged which is called by the system whenever you have set
	 * android:configChanges
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Only landscape and portrait change the flag; any other orientation value keeps the
		// previous one.
		super.onConfigurationChanged(newConfig);
		// Checks orientation
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			portrait = false;
			Logger.debug(TAG, "ORIENTATION_LANDSCAPE");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			portrait = true;
			Logger.debug(TAG, "ORIENTATION_PORTRAIT");
		}
		// resize the video if we are in fullscreen
		if (fullScreen) {
			resizeToScreen();
		}
	}

	/**
	 * Called only from onNewVideoLayout, which rejects zero sizes, so the divisions never divide
	 * by zero; integer division truncates.
	 */
	private void resizeVideo(int videoWidth, int videoHeight) {
		if (fullScreen) {
			// resize for fullscreen
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int screenWidth = size.x;
			int screenHeight = size.y;
			ViewGroup.LayoutParams videoParams = getLayoutParams();
			// Portrait fills the screen width: a 1080 px wide screen and a 1920x1080 video give a
			// height of 1080*1080/1920 = 607. Landscape fills the height instead: a 1080 px tall
			// screen and a 1280x720 video give a width of 1080*1280/720 = 1920.
			if (portrait) {
				videoParams.width = screenWidth;
				layoutWidth = screenWidth;
				videoParams.height = screenWidth * videoHeight / videoWidth;
				layoutHeight = videoParams.height;
			} else {
				videoParams.width = screenHeight * videoWidth / videoHeight;
				layoutWidth = videoParams.width;
				videoParams.height = screenHeight;
				layoutHeight = screenHeight;
			}
			setLayoutParams(videoParams);
			smallLayout = false;
		} else {
			// resize for default
			ViewGroup.LayoutParams videoParams = getLayoutParams();
			if (videoContainer != null) {

				// Landscape videos get a 270dp width and portrait or square ones a 200dp height.
				// At 3x density, 270dp is 810 px, so a 1920x1080 video gets 810*1080/1920 = 455 px
				// of height.
				if (videoWidth > videoHeight) {
					// landscape video
					videoParams.width = AppUtils.dpToPx(context, 270d);
					layoutWidth = videoParams.width;
					videoParams.height = AppUtils.dpToPx(context, 270d) * videoHeight / videoWidth;
					layoutHeight = videoParams.height;
					// The container gets the same size, centered; CENTER_IN_PARENT has effect only
					// when the container's parent is a RelativeLayout.
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(videoParams.width, videoParams.height);
					rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
					videoContainer.setLayoutParams(rlp);
					smallLayout = false;
				} else {
					// portrait or square video
					videoParams.width = AppUtils.dpToPx(context, 200d) * videoWidth / videoHeight;
					layoutWidth = videoParams.width;
					videoParams.height = AppUtils.dpToPx(context, 200d);
					layoutHeight = videoParams.height;
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(videoParams.width, videoParams.height);
					rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
					videoContainer.setLayoutParams(rlp);
					// Makes toggleControls apply the compact control layout for narrow videos.
					smallLayout = true;
				}
			}
			// Without a container, the view's own params are set back unchanged.
			setLayoutParams(videoParams);
		}
	}

	private void resizeToScreen() {
		// Uses the same arithmetic as the full-screen branch of resizeVideo, but with the stored
		// video size.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		if (videoWidth == 0 || videoHeight == 0) {
			return;
		}
		ViewGroup.LayoutParams videoParams = getLayoutParams();
		if (portrait) {
			videoParams.width = screenWidth;
			layoutWidth = screenWidth;
			// Uses the size saved by onNewVideoLayout; both fields stay 0 until the first layout
			// arrives, so nothing is resized before then.
			videoParams.height = videoHeight * screenWidth / videoWidth;
			layoutHeight = videoParams.height;
		} else {
			videoParams.width = videoWidth * screenHeight / videoHeight;
			layoutWidth = videoParams.width;
			videoParams.height = screenHeight;
			layoutHeight = screenHeight;
		}
		setLayoutParams(videoParams);
	}

	private void startPlayback() {
		// Recreates LibVLC when release() has cleared it, for example after the surface was
		// destroyed and has come back.
		if (uri != null && (libVlc == null || libVlc.isReleased())) {
			libVlc = new LibVLC(context);
		}
		if (uri != null && libVlc != null) {
			try {
				// Stops and releases any earlier player before replacing it.
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
				}
				Logger.debug(TAG, "STARTING VLC MEDIA PLAYBACK FOR URL: " + uri);
				mediaPlayer = new MediaPlayer(libVlc);
				// The listener and video output are attached before play(), so this view receives
				// the first events and the first video layout.
				mediaPlayer.setEventListener(VlcTextureView.this);
				final IVLCVout vlcVout = mediaPlayer.getVLCVout();
				vlcVout.setVideoView(VlcTextureView.this);
				vlcVout.addCallback(VlcTextureView.this);
				vlcVout.attachViews();
				Uri tempUri = Uri.parse(uri);
				Media mediaToPlay = new Media(libVlc, tempUri);
				mediaPlayer.setMedia(mediaToPlay);
				// The local Media handle is released once it has been handed to the player.
				mediaToPlay.release();
				mediaPlayer.play();
				// Controls are rebuilt on each start and attached below, only if no exception
				// occurred.
				controls = new PlaybackControls(context, scrollControl);
			} catch (Exception exception) {
				Logger.errorWithThrowable(TAG, "Unable to open content: " + uri, exception);
				// On failure both states become -1 and no controls are attached.
				playState = -1;
				displayState = -1;
				return;
			}
			// State 1 keeps isPlayable false until the Playing event sets 3.
			playState = 1;
			attachControls(fullScreen);

		}
	}

	/**
	 * Ties the player's lifetime to the surface: it is created when the surface appears and
	 * released when it is destroyed.
	 */
	SurfaceTextureListener surfaceListener = new SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Releases the player and LibVLC before the wrapping Surface is freed.
			release();
			if (VlcTextureView.this.surface != null) {
				VlcTextureView.this.surface.release();
				VlcTextureView.this.surface = null;
			}
			// Returning true tells the TextureView to release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			surfaceTexture = surface;
			VlcTextureView.this.surface = new Surface(surfaceTexture);
			startPlayback();
		}

	};

	/*
	 *  Begin IVLCVout Methods
	 */
	@Override
	public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		// Ignoring zero sizes keeps the last good size and keeps the divisors in resizeVideo
		// non-zero.
		if (width == 0 || height == 0) {
			return;
		}
		videoWidth = width;
		videoHeight = height;
		resizeVideo(width, height);
	}

	@Override
	public void onSurfacesCreated(IVLCVout ivlcVout) {

	}

	@Override
	public void onSurfacesDestroyed(IVLCVout ivlcVout) {

	}

	/*
	 *  End IVLCVout Methods
	 */

	/*
	 * Begin Libvlc handle events.
	 */
	public void handleEvent(org.videolan.libvlc.MediaPlayer.Event event) {
		// Listener callbacks receive null as the player, because no android MediaPlayer exists
		// here.
		switch(event.type){
			case (MediaPlayer.Event.Opening):
				displayState = 3;
				Logger.debug(TAG, "MediaPlayer.Event.Opening");
				break;
			case (MediaPlayer.Event.Playing):
				Logger.debug(TAG, "MediaPlayer.Event.Playing");
				playState = 3;
				displayState = 3;
				if (!overlayRemoved) {
					removeOverlay();
					overlayRemoved = true;
				}
				if (controls != null) {
					controls.setEnabled(true);
				}
				if (preparedListener != null) {
					preparedListener.onPrepared(null);
				}
				break;
			case (MediaPlayer.Event.Paused):
				Logger.debug(TAG, "MediaPlayer.Event.Paused");
				break;
			case (MediaPlayer.Event.Stopped):
				Logger.debug(TAG, "MediaPlayer.Event.Stopped");
				// falls through: a stop is handled like the end of the media
			case (MediaPlayer.Event.EndReached):
				Logger.debug(TAG, "MediaPlayer.Event.EndReached");
				playState = 5;
				displayState = 5;
				if (completionListener != null) {
					completionListener.onCompletion(null);
				}
				break;
			case (MediaPlayer.Event.EncounteredError):
				Logger.error(TAG, "MediaPlayer.Event.EncounteredError");
				playState = -1;
				displayState = -1;
				if (errorListener != null) {
					// Every LibVLC error is reported as MEDIA_ERROR_UNKNOWN with an extra of 0.
					errorListener.onError(null, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
				break;
			case (MediaPlayer.Event.TimeChanged):
			// These arrive often during playback and are ignored without logging.
			case (MediaPlayer.Event.PositionChanged):
				break;
			case (MediaPlayer.Event.Vout):
				Logger.debug(TAG, "MediaPlayer.Event.Vout");
				break;
			default:
				Logger.debug(TAG, "         MediaPlayer.Event.Type: " + event.type);
				Logger.debug(TAG, "MediaPlayer.Event.EsChangedType: " + event.getEsChangedType());
				Logger.debug(TAG, "   MediaPlayer.Event.PosChanged: " + event.getPositionChanged());
				Logger.debug(TAG, "  MediaPlayer.Event.TimeChanged: " + event.getTimeChanged());
				Logger.debug(TAG, "    MediaPlayer.Event.VoutCount: " + event.getVoutCount());
				break;
		}
	}

	private void attachControls(boolean bFullScreen) {
		if (mediaPlayer != null && controls != null) {
			// The parent must be a ViewGroup; the controls control playback through this view's
			// FullScreenControl methods.
			controls.attach((ViewGroup) getParent(), bFullScreen);
			controls.setMediaPlayer(this);
			controls.setEnabled(true);
		}
	}

	private void removeOverlay() {
		// Removes whatever child sits at index 1 of the parent; the layout is expected to put the
		// overlay there.
		ViewGroup m_parent = ((ViewGroup) getParent());
		if (m_parent != null && m_parent.getChildAt(1) != null) {
			m_parent.removeViewAt(1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		boolean handled;
		// ACTION_DOWN toggles the controls and arms touchDown. ACTION_UP calls performClick only
		// after a down. An up with no preceding down falls through to default and returns false.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// toggle video controls
				if (controls != null) {
					toggleControls();
				}
				touchDown = true;
				handled = true;
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (touchDown) {
					touchDown = false;
					performClick();
					handled = true;
					break;
				}
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled;
	}

	@Override
	public boolean performClick() { //To ensure the event calls the performClick method.
		super.performClick();
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		//toggle video controls
		if (controls != null) {
			toggleControls();
		}
		return false;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		// LibVLC time is in milliseconds, narrowed to int.
		return isPlayable() ? (int) this.mediaPlayer.getTime() : 0;
	}

	@Override
	public int getDuration() {
		// Returns -1 rather than 0 when there is no playable player.
		return isPlayable() ? (int) this.mediaPlayer.getLength() : -1;
	}

	@Override
	public boolean isPlaying() {
		return isPlayable() && this.mediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		// Only a player that is actually playing is paused, but displayState becomes 4 in every
		// case.
		if (isPlayable() && this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.pause();
			playState = 4;
		}
		displayState = 4;
	}

	@Override
	public void seekTo(int position) {
		if (isPlayable()) {
			Logger.debug(TAG, "seekTo: " + position);
			this.mediaPlayer.setTime(position);
		}
	}

	@Override
	public void start() {
		// Mirrors pause: playState changes only if play() is called, while displayState is always
		// set to 3.
		if (isPlayable() && !this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.play();
			playState = 3;
		}
		displayState = 3;
	}

	public void setPortrait(boolean isPortrait) {
		portrait = isPortrait;
	}

	public void setVideoContainer(FrameLayout flVideoView) {
		videoContainer = flVideoView;
	}

	public void setUri(String m_sUri) {
		this.uri = m_sUri;
	}

	public String getUri() {
		return this.uri;
	}

	/**
	 * Stops before releasing the player, then releases LibVLC. States are reset only when a player
	 * existed. Dropping the container means later resizes skip container sizing until
	 * setVideoContainer is called again.
	 */
	public void release() {
		if (mediaPlayer != null) {
			playState = 0;
			displayState = 0;
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (libVlc != null && !libVlc.isReleased()) {
			libVlc.release();
		}
		libVlc = null;

		if (videoContainer != null) {
			videoContainer = null;
		}
	}

	private void toggleControls() {
		// controls must be non-null; each caller checks this first.
		if (controls.isShowing()) {
			controls.hide();
		} else {
			controls.show(layoutWidth);
			if (smallLayout) {
				controls.applySmallLayout();
			}
		}
	}

	public void detachControls() {
		// Only drops the reference; touches then stop toggling controls.
		controls = null;
	}

	// playback calls are only valid once the player has left the idle, error and opening states
	private boolean isPlayable() {
		// After startPlayback (1) this is false; after Playing (3), pause (4) or end (5) it is
		// true.
		return this.mediaPlayer != null
				&& playState != 0
				&& playState != -1
				&& playState != 1;
	}

	public void setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener m_Listener) {
		this.preparedListener = m_Listener;
	}

	public void setOnCompletionListener(android.media.MediaPlayer.OnCompletionListener m_Listener) {
		this.completionListener = m_Listener;
	}

	public void setOnErrorListener(android.media.MediaPlayer.OnErrorListener m_Listener) {
		this.errorListener = m_Listener;
	}

	@Override
	public boolean isFullScreen() {
		return fullScreen;
	}

	@Override
	public void toggleFullScreen() {
		// Outside full screen this launches the activity. Inside it, the activity returns
		// RESULT_OK with the LibVLC position under "SEEK", releases the player and finishes.
		if (!fullScreen) {
			startFullScreen();
		} else {
			Intent returnIntent = new Intent();
			Activity m_Activity = (Activity) context;
			m_Activity.setResult(Activity.RESULT_OK, returnIntent);
			if (mediaPlayer != null) {
				returnIntent.putExtra("SEEK", mediaPlayer.getPosition()); //save position of video to return to regular screen to that position.
				release();
			}
			m_Activity.finish();
		}
	}

	/**
	 * Uses request code 2. "SEEK" and "VIDEO" are added only when a player exists, and that player
	 * is released before the launch, so only the full-screen activity keeps playing.
	 */
	public void startFullScreen() { //To run full screen view utilizing an activity.
		Intent m_IntentCallFullScreen = new Intent(context, PPVideoFullScreenActivity.class);
		m_IntentCallFullScreen.putExtra("URI", uri);
		if (mediaPlayer != null) {
			m_IntentCallFullScreen.putExtra("SEEK", mediaPlayer.getPosition()); //save position of video to return to regular screen to that position.
			m_IntentCallFullScreen.putExtra("VIDEO", "VLC");
			release();
		}
		((Activity) context).startActivityForResult(m_IntentCallFullScreen, 2);
	}
}
