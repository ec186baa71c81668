/*
 * Plays a video from a URI into a TextureView through a MediaPlayer, sizes the view (and an
 * optional container) to the video's aspect ratio, and drives an on-screen PlaybackControls bar.
 * init registers the surface listener; once the texture is available openMedia builds the player,
 * wires the internal listeners and calls prepareAsync, and those listeners move the shared state
 * codes and forward events to the optional external listeners. The MediaPlayerControl methods
 * check those codes through isInPlaybackState before touching the player, so setUri must be called
 * before the surface appears or nothing is opened. Going full screen hands the URI and position to
 * PPVideoFullScreenActivity and releases this player, while leaving full screen returns the
 * position as the activity result and finishes the activity.
 */
package com.ixrovik.presencepro.widget.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.ixrovik.presencepro.alarm.FullScreenControl;
import com.ixrovik.presencepro.alarm.VisibilityListener;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.views.videos.PPVideoFullScreenActivity;
import com.ixrovik.virtuoso.AppUtils;

import java.io.IOException;

/**
 * @desc TextureView 기반 영상 재생 뷰
 */
@SuppressLint("NewApi")
public class PlaybackTextureView extends TextureView implements MediaController.MediaPlayerControl, FullScreenControl {

    /**
     * State codes as set in this class: 0 idle or released, 1 preparing, 2 prepared, 3 started, 4
     * paused, 5 completed, -1 error. Being static, they are shared by every instance, so one
     * view's release or init resets the state seen by all others; targetState records what start
     * or pause last asked for.
     */
    public static int currentState = 0;
    public static int targetState = 0;

    // Object to hold the URL for the associated media file
    private String uri = null;

    /**
     * Created in openMedia and nulled in release; every use is guarded by a null check or by
     * isInPlaybackState.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Wraps the SurfaceTexture; created when the texture becomes available and released when it is
     * destroyed.
     */
    private Surface surface;
    private PlaybackControls controller = null;
    private Context context;

    /**
     * looping is applied in openMedia and checked on completion; fullScreen picks the sizing
     * branch, the controller attach mode and what toggleFullScreen does.
     */
    public boolean looping = false;
    public boolean fullScreen = false;

    /**
     * Set on ACTION_DOWN so that performClick fires on ACTION_UP only for a press this view itself
     * received.
     */
    boolean touchPressed = false;

    /**
     * The zero-duration check posted by start; cancelled and dropped in release.
     */
    private Runnable progressCheckRunnable = null;
    private Handler progressHandler = new Handler();

    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    private VisibilityListener scrollControl;
    /**
     * Receives message 6 from the zero-duration check; only set by the three-argument constructor,
     * otherwise the check reports nothing.
     */
    private Handler messageHandler;

    private boolean unusedFlag = false;
    /**
     * True when a non-full-screen video with height at least its width was sized by height;
     * toggleControls then switches the controller to its small layout.
     */
    private boolean isSmallLayout = false;
    private boolean isPortrait = false;

    /**
     * Last computed pixel size of the video box; the width is passed to controller.show so the
     * controls match the video.
     */
    private int layoutWidth = 0;
    private int layoutHeight = 0;

    /**
     * Dimensions reported by the player; resizing is only done when both are positive, which keeps
     * the ratio divisions from dividing by zero.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Optional wrapper that, outside full screen, is given RelativeLayout params matching the
     * video box and centred in its parent.
     */
    private FrameLayout containerLayout = null;

    public PlaybackTextureView(Context context) {
        super(context);

        this.context = context;

        init();
    }

    /**
     * scrollControl is passed on to the PlaybackControls created in openMedia.
     */
    public PlaybackTextureView(Context context, VisibilityListener scrollControl) {
        super(context);

        this.context = context;
        this.scrollControl = scrollControl;

        init();

    }

    /**
     * handler becomes messageHandler, the receiver of the zero-duration play error.
     */
    public PlaybackTextureView(Context context, VisibilityListener scrollControl, Handler handler) {
        super(context);

        this.context = context;
        this.scrollControl = scrollControl;
        this.messageHandler = handler;

        init();

    }

    /**
     * Decides fit-to-width (portrait) or fit-to-height (landscape) in full screen;
     * onConfigurationChanged overwrites it on rotation.
     */
    public void setPortrait(boolean isPortrait) {

        this.isPortrait = isPortrait;
    }

    public void setContainerLayout(FrameLayout containerLayout) {

        this.containerLayout = containerLayout;
    }

    /**
     * Read only by openMedia, so it must be set before the surface becomes available; a null URI
     * means no player is created.
     */
    public void setUri(String uri) {

        this.uri = uri;
    }

    public String getUri() {

        return this.uri;
    }

    /**
     * Resets and releases the player, returns the shared state codes to 0, drops the container and
     * cancels the pending duration check on both handlers. Both handlers are nulled, so a later
     * start recreates progressHandler but not messageHandler.
     */
    public void release() {

        if(mediaPlayer != null) {

            currentState = 0;
            targetState = 0;

            mediaPlayer.reset();
            mediaPlayer.release();

            mediaPlayer = null;
        }

        if(this.containerLayout != null) {

            this.containerLayout = null;
        }

        if(messageHandler != null) {

            messageHandler.removeCallbacks(progressCheckRunnable);
            messageHandler = null;

        }

        if(progressHandler != null) {

            progressHandler.removeCallbacks(progressCheckRunnable);
            progressHandler = null;
        }

        if(progressCheckRunnable != null) {
            progressCheckRunnable = null;
        }


    }


    /**
     * Tracks orientation from the new configuration; other orientation values leave isPortrait
     * unchanged. In full screen with known video dimensions the box is recomputed for the rotated
     * screen.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            isPortrait = false;

            Logger.debug("PPMediaView", "ORIENTATION_LANDSCAPE");
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            isPortrait = true;

            Logger.debug("PPMediaView", "ORIENTATION_PORTRAIT");
        }

        if(fullScreen && videoWidth > 0 && videoHeight > 0) {

            resizeForScreen();
        }
    }

    /**
     * Focus is requested so touch and trackball events reach this view; the shared state is reset
     * for every instance, not just this one.
     */
    private void init() {

        setSurfaceTextureListener(surfaceTextureListener);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        currentState = 0;
        targetState = 0;
    }


    SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        // Releases the player before its Surface so it stops rendering into it; returning true
        // lets the TextureView release the SurfaceTexture itself.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

            release();

            if (PlaybackTextureView.this.surface != null) {
                PlaybackTextureView.this.surface.release();
            }

            return true;
        }

        // Each time a texture becomes available a new Surface and, through openMedia, a new player
        // are created.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            PlaybackTextureView.this.surface = new Surface(surface);

            openMedia();
        }
    };

    /**
     * Listeners are registered before setDataSource so no callback is missed, and the Surface is
     * set before prepareAsync, which returns at once; onPrepared later moves the state to 2. Each
     * of the four caught exceptions sets both codes to -1 and calls the internal error listener
     * directly, which also notifies the external errorListener, and returns before the controller
     * is attached.
     */
    private void openMedia() {

        if (uri != null) {

            try {

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(internalCompletionListener);
                mediaPlayer.setOnErrorListener(internalErrorListener);
                mediaPlayer.setOnInfoListener(internalInfoListener);
                mediaPlayer.setOnPreparedListener(internalPreparedListener);
                mediaPlayer.setOnSeekCompleteListener(internalSeekListener);
                mediaPlayer.setOnVideoSizeChangedListener(internalVideoSizeListener);
                mediaPlayer.setDataSource(uri);
                mediaPlayer.setSurface(surface);
                mediaPlayer.prepareAsync();
                mediaPlayer.setLooping(looping);

                controller = new PlaybackControls(context, scrollControl);

            } catch (IllegalArgumentException e) {
                Logger.debug("PPMediaView", "Unable to open content: " + uri, e);

                currentState = -1;
                targetState = -1;
                internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return;
            } catch (SecurityException e) {
                Logger.debug("PPMediaView", "Unable to open content: " + uri, e);

                currentState = -1;
                targetState = -1;
                internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return;
            } catch (IllegalStateException e) {
                Logger.debug("PPMediaView", "Unable to open content: " + uri, e);

                currentState = -1;
                targetState = -1;
                internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return;
            } catch (IOException e) {
                Logger.debug("PPMediaView", "Unable to open content: " + uri, e);

                currentState = -1;
                targetState = -1;
                internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return;
            }
            // State 1 is rejected by isInPlaybackState, so start, pause or seekTo issued before
            // onPrepared only record targetState.
            currentState = 1;

            // The parent is cast to ViewGroup, so this view must be attached to one by now for the
            // controller to be placed.
            attachController(fullScreen);

        }
    }

    private void attachController(boolean bFullScreen) {

        if (mediaPlayer != null && controller != null) {

            controller.attach((ViewGroup) getParent(), bFullScreen);
            controller.setMediaPlayer(this);
            controller.setEnabled(true);
        }
    }

    /**
     * With looping set, playback is started again; otherwise both codes become 5 and the external
     * completion listener, if any, is told.
     */
    MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (looping)
                start();
            else {
                Logger.debug("PPMediaView", ">>onCompletion(MediaPlayer mp)");

                currentState = 5;
                targetState = 5;

                if (completionListener != null)
                    completionListener.onCompletion(mediaPlayer);

                Logger.debug("PPMediaView", "<<onCompletion(MediaPlayer mp)");
            }
        }
    };

    /**
     * Forwards to the external listener first, then logs a few known codes; returning false marks
     * the info as not consumed.
     */
    MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {

            if (infoListener != null)
                infoListener.onInfo(mp, what, extra);

            if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING)
                Logger.debug("PPMediaView", "Media Info, Media Info Bad Interleaving " + extra);

            else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE)
                Logger.debug("PPMediaView", "Media Info, Media Info Not Seekable " + extra);

            else if (what == MediaPlayer.MEDIA_INFO_UNKNOWN)
                Logger.debug("PPMediaView", "Media Info, Media Info Unknown " + extra);

            else if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING)
                Logger.debug("PPMediaView", "MediaInfo, Media Info Video Track Lagging " + extra);

            else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE)
                Logger.debug("PPMediaView", "MediaInfo, Media Info Metadata Update " + extra);

            return false;
        }
    };

    /**
     * Moves the state to 2 but does not start playback; the external preparedListener must call
     * start if playback should begin.
     */
    MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {

            Logger.debug("PPMediaView", ">>onPrepared(MediaPlayer mp)");

            // Media player has completed asynchronous opening of source
            currentState = 2;

            // The parent's child at index 1 is removed once the video is ready, so the parent is
            // expected to hold this view first.
            removeExtraChildView();

            if (preparedListener != null)
                preparedListener.onPrepared(mediaPlayer);

            if (controller != null)
                controller.setEnabled(true);



            Logger.debug("PPMediaView", "<<onPrepared(MediaPlayer mp)");
        }
    };

    /**
     * Starts playback after any completed seek if the player is not already playing, so seeking
     * while paused resumes playback.
     */
    MediaPlayer.OnSeekCompleteListener internalSeekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {

            Logger.debug("PPMediaView", ">>onSeekComplete(MediaPlayer mp)");

            Logger.debug("PPMediaView", "<<onSeekComplete(MediaPlayer mp)");

            if (mp != null && !mp.isPlaying()) {
                start();
            }
        }
    };

    /**
     * Stores the reported dimensions for later resizing, then lays the view out for them.
     */
    MediaPlayer.OnVideoSizeChangedListener internalVideoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int videoW, int videoH) {

            videoWidth = videoW;
            videoHeight = videoH;

            updateVideoLayout(mp, videoW, videoH);
        }
    };

    /**
     * Sets both codes to -1 and forwards to the external listener. Returning false means the
     * player treats the error as unhandled and goes on to call its completion listener.
     */
    MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                Logger.debug("PPMediaView", "Media Error, Server Died " + extra);
            else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
                Logger.debug("PPMediaView", "Media Error, Error Unknown " + extra);

            currentState = -1;
            targetState = -1;

            if (errorListener != null)
                errorListener.onError(mp, what, extra);

            return false;
        }
    };

    /**
     * In full screen, portrait fits the screen width: a 1080 px wide screen and a 1920x1080 video
     * give 1080*1080/1920 = 607 px height (integer division); landscape fits the height: 1080 px
     * and a 1280x720 video give 1080*1280/720 = 1920 px width. Outside full screen, a
     * wider-than-tall video is fixed at 270 dp wide, otherwise at 200 dp high, and a square video
     * takes the second branch. Multiplying before dividing keeps the fraction; context must be an
     * Activity.
     */
    private void updateVideoLayout(MediaPlayer mp, int videoWidth, int videoHeight) {

        if(mp != null && videoWidth > 0 && videoHeight > 0) {

            if (fullScreen) {

                Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                ViewGroup.LayoutParams lp = getLayoutParams();

                if (isPortrait) {

                    lp.width = width;
                    layoutWidth = width;
                    layoutHeight = lp.height = width * videoHeight / videoWidth;
                } else {

                    layoutWidth = lp.width = height * videoWidth / videoHeight;
                    lp.height = height;
                    layoutHeight = height;
                }

                setLayoutParams(lp);

                isSmallLayout = false;

            } else {

                ViewGroup.LayoutParams lp = getLayoutParams();

                if (containerLayout != null) {

                    if (videoWidth > videoHeight) {

                        layoutWidth = lp.width = AppUtils.dpToPx(context,270.0);
                        // If 270 dp converts to 810 px, a 1920x1080 video gets 810*1080/1920 = 455
                        // px height.
                        layoutHeight = lp.height = AppUtils.dpToPx(context,270.0) * videoHeight / videoWidth;

                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(lp.width, lp.height);
                        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

                        containerLayout.setLayoutParams(rlp);

                        isSmallLayout = false;

                    } else {

                        layoutWidth = lp.width = AppUtils.dpToPx(context,200.0) * videoWidth / videoHeight;
                        layoutHeight = lp.height = AppUtils.dpToPx(context,200.0);

                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(lp.width, lp.height);
                        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

                        containerLayout.setLayoutParams(rlp);

                        isSmallLayout = true;
                    }
                }

                setLayoutParams(lp);
            }
        }
    }

    /**
     * Repeats the full-screen branch of updateVideoLayout using the stored dimensions; callers
     * must ensure both are positive.
     */
    private void resizeForScreen() {

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        ViewGroup.LayoutParams lp = getLayoutParams();

        if(isPortrait) {

            lp.width = width;
            layoutWidth = width;
            layoutHeight = lp.height = videoHeight * width / videoWidth;
        }else {

            layoutWidth = lp.width = videoWidth * height / videoHeight;
            lp.height = height;
            layoutHeight = height;
        }

        setLayoutParams(lp);
    }

    /**
     * Removes whatever view sits at index 1 in the parent, if there is one; nothing happens when
     * detached.
     */
    private void removeExtraChildView() {

        // 비디오 준비가 완료되면 부모의 두 번째 자식 view를 제거.
        ViewGroup videoParent = (ViewGroup) getParent();

        if (videoParent != null && videoParent.getChildAt(1) != null) {

            videoParent.removeViewAt(1);
        }
    }

    /**
     * ACTION_DOWN returns true so the following ACTION_UP is delivered here, toggling the controls
     * if a controller exists; ACTION_UP then clicks only after such a down. Every other action
     * returns false.
     */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {

        super.onTouchEvent(event);

        boolean handled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (controller != null)
                    toggleControls();

                touchPressed = true;

                handled = true;

                break;
            case MotionEvent.ACTION_UP:

                if (touchPressed) {

                    touchPressed = false;
                    performClick();

                    handled = true;
                }
        }

        return handled;
    }

    /**
     * Always reports the click as handled, whatever the listeners did.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Toggles the controls but reports the event as unhandled, so it is passed on.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (controller != null)
            toggleControls();

        return false;
    }

    /**
     * These capability answers are fixed and do not depend on the player or the media.
     */
    @Override
    public boolean canPause() {

        return false;
    }

    @Override
    public boolean canSeekBackward() {

        return false;
    }

    @Override
    public boolean canSeekForward() {

        return false;
    }

    @Override
    public int getBufferPercentage() {

        return 0;
    }

    /**
     * Outside a playback state the position is 0 and the duration -1, so callers never reach a
     * player that is preparing, in error or null.
     */
    @Override
    public int getCurrentPosition() {

        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {

        return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public boolean isPlaying() {

        return mediaPlayer != null && isInPlaybackState() && mediaPlayer.isPlaying();
    }

    /**
     * Pauses the player only in a playback state, but always records pause as the target.
     */
    @Override
    public void pause() {
        if (isInPlaybackState()) {
            mediaPlayer.pause();
            currentState = 4;
        }
        targetState = 4;
    }

    /**
     * Ignored outside a playback state; once the seek completes, internalSeekListener starts
     * playback.
     */
    @Override
    public void seekTo(int milis) {
        if (isInPlaybackState()) {
            Logger.debug("PPMediaView", "seekTo: " + milis);
            mediaPlayer.seekTo(milis);
        }
    }

    /**
     * Every start in a playback state posts a fresh check 2000 ms later: if a messageHandler
     * exists and the player still reports a duration of 0, message 6 is sent and the shared state
     * becomes -1. Outside a playback state only targetState changes.
     */
    @Override
    public void start() {
        if(isInPlaybackState()) {
            mediaPlayer.start();
            currentState = 3;

            // After 2 seconds, report a play error if the duration is still 0
            progressCheckRunnable = new Runnable() {

                public void run() {

                    if(messageHandler != null && getDuration() == 0) {

                        messageHandler.sendEmptyMessage(6);

                        PlaybackTextureView.currentState = -1;

                        Logger.debug("PPMediaView", "VIDEO_PLAY video duration is 0 play error!");
                    }

                    if(messageHandler != null) {

                        messageHandler.removeCallbacks(progressCheckRunnable);
                    }
                }
            };

            // release nulls progressHandler, so it is recreated here for a start after release.
            if(progressHandler == null) {
                progressHandler = new Handler();
            }

            progressHandler.postDelayed(progressCheckRunnable, 2000);

        }
        targetState = 3;
    }

    @Override
    public int getAudioSessionId() {

        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    /**
     * Drops the controller reference; later touches and trackball events no longer toggle
     * controls.
     */
    public void detachController() {
        controller = null;
    }

    /**
     * Whether or not the MediaPlayer is in a playback state that will allow
     * activity
     *
     * @return Whether or not the player is in a playback state
     */
    private boolean isInPlaybackState() {

        // True only for states 2, 3, 4 and 5 with a live player.
        return (mediaPlayer != null && currentState != 0 && currentState != -1 && currentState != 1);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {

        this.preparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {

        this.completionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {

        this.errorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {

        this.infoListener = l;
    }

    /**
     * Callers check for a controller first. While preparing (state 1) the controls are not shown,
     * though the small layout is still applied when set.
     */
    private void toggleControls() {

        if (controller.isShowing()) {

            controller.hide();
        } else {

            if(currentState != 1){
                // 영상 폭에 맞춰 컨트롤 표시
                controller.show(layoutWidth);

            }


            if(isSmallLayout)
                controller.applySmallLayout();
        }
    }

    /************************************************************************************************
     * Fullscreen toggle control
     ************************************************************************************************/

    // 전체화면 상태 확인.
    @Override
    public boolean isFullScreen() {

        return fullScreen;
    }

    // 전체화면 변경
    @Override
    public void toggleFullScreen() {

        // Entering full screen delegates to openFullScreen; leaving it builds the result for the
        // activity hosting this view.
        if (!fullScreen) {
            openFullScreen();
        }else {	// 전체화면 종료: 재생 위치를 결과로 돌려준다.

            Intent returnIntent = new Intent();
            Activity activity = (Activity) context;
            activity.setResult(Activity.RESULT_OK, returnIntent);

            // The position and the full-screen flag are added only when a player exists, then the
            // player is released; without one the result carries no extras.
            if (mediaPlayer != null) {

                returnIntent.putExtra("SEEK", mediaPlayer.getCurrentPosition());

                if (fullScreen){
                    returnIntent.putExtra("FULLSCREEN", true);
                }

                release();
            }

            // The activity is finished in both cases, returning control to the caller of
            // startActivityForResult.
            activity.finish();

        }

    }

    /**
     * Passes the URI and, when a player exists, its position and a fixed format tag, then releases
     * this player so the new activity's view opens its own; the result comes back under request
     * code 2 and context must be an Activity.
     */
    public void openFullScreen() {

        Intent intent = new Intent(context, PPVideoFullScreenActivity.class);
        intent.putExtra("URI", uri);

        if (mediaPlayer != null) {

            intent.putExtra("SEEK", mediaPlayer.getCurrentPosition());
            intent.putExtra("VIDEO", "MP4");

            release();
        }

        ((Activity) context).startActivityForResult(intent, 2);
    }

}
