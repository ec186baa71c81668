/*
 * Streams a camera's video into a SurfaceView that it adds to the screen's container. Calling
 * prepare before play gives the player a surface to draw on. play builds a MediaPlayer on the url
 * and prepares it asynchronously, while the surface callbacks attach or detach the picture as the
 * surface comes and goes. onPrepared starts playback, and release frees the player.
 */
package com.ixrovik.presencepro.views.camera;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.alarm.MessageListener;
import com.ixrovik.presencepro.util.Logger;

/**
 * Plays a camera's live stream in a view added over the screen's R.id.surfaceview container (as its
 * child 1, which the screens remove again). Progress goes to the MessageListener: onReady when the
 * picture plays, onFailure when the stream cannot be played.
 */
public class CameraPlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String TAG = CameraPlayer.class.getSimpleName();

    private final Activity activity;
    private final MessageListener listener;
    private MediaPlayer mediaPlayer = null;
    private SurfaceView surfaceView = null;
    private String url = null;

    public CameraPlayer(Activity activity, MessageListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Adds the player's view to the container.
     */
    public void prepare() {
        surfaceView = new SurfaceView(activity);
        surfaceView.getHolder().addCallback(this);
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.surfaceview);
        // Math.min(1, count) puts the view at index 0 in an empty container and at index 1
        // otherwise, just above the first child, which is the place CameraUiHandler clears with
        // removeViewAt(1).
        container.addView(surfaceView, Math.min(1, container.getChildCount()),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void play(String url) {
        // Kept so onError can name the address in its message.
        this.url = url;
        // With no address, no player is created and only onFailure is sent.
        if (url == null) {
            listener.onFailure("No stream address");
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(url);
            Surface surface = surfaceView != null ? surfaceView.getHolder().getSurface() : null;
            // Right after prepare the surface may not exist yet; in that case surfaceCreated sets
            // the display once it does.
            if (surface != null && surface.isValid())
                mediaPlayer.setDisplay(surfaceView.getHolder());
            listener.onInfo("Connecting to " + url);
            // Returns at once; onPrepared starts playback when the stream is ready.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.error(TAG, "Stream not played: " + e.getMessage());
            listener.onFailure(e.getMessage());
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            // Nulling the field makes a second release do nothing and keeps the surface callbacks
            // away from a freed player.
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        listener.onReady();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        listener.onFailure("Stream error " + what + " (" + extra + ") for " + url);
        // Returning true tells MediaPlayer that the error is handled here.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null)
            mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the display so the player does not keep drawing to a surface that is gone.
        if (mediaPlayer != null)
            mediaPlayer.setDisplay(null);
    }
}
