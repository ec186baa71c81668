/*
 * Builds a translucent bottom bar with a play/pause button, a seek bar counted in thousandths of
 * the track, and a full-screen button, and drives a FullScreenControl from it. attach creates the
 * views, hidden, inside the given parent. setMediaPlayer supplies the player that the click and
 * seek handlers call. show and hide switch the bar on and off, refresh the labels, set the showing
 * flag and tell the VisibilityListener. show, setEnabled and applySmallLayout do nothing before
 * attach, but the handlers use the player without a null check, so setMediaPlayer has to come
 * before the user can touch the bar.
 */
package com.ixrovik.presencepro.widget.media;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ixrovik.presencepro.alarm.FullScreenControl;
import com.ixrovik.presencepro.alarm.VisibilityListener;

/**
 * The controls shown over a player: play/pause, a seek bar and the full-screen switch. The
 * visibility listener hears when they show and hide.
 */
public class PlaybackControls {

    /**
     * Used only to build the views in attach.
     */
    private final Context context;
    private final VisibilityListener visibilityListener;
    /**
     * Set by setMediaPlayer; the click and seek handlers below read it every time they fire, so a
     * later call swaps the player they control.
     */
    private FullScreenControl player;
    private LinearLayout bar;
    private Button playButton;
    private Button fullScreenButton;
    private SeekBar seekBar;
    /**
     * Kept apart from the bar's visibility so isShowing answers even before attach.
     */
    private boolean showing = false;

    public PlaybackControls(Context context, VisibilityListener visibilityListener) {
        this.context = context;
        this.visibilityListener = visibilityListener;
    }

    /**
     * Adds the controls, hidden, at the bottom of the player's parent.
     */
    public void attach(ViewGroup parent, boolean fullScreen) {
        bar = new LinearLayout(context);
        // An alpha of 160 out of 255 gives a black background that is about 63% opaque.
        bar.setBackgroundColor(Color.argb(160, 0, 0, 0));
        bar.setGravity(Gravity.CENTER_VERTICAL);
        playButton = new Button(context);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // The label follows the player's state after the toggle, so a player that refuses
                // to start keeps showing "Play".
                updateButtons();
            }
        });
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the user's drags seek; the setProgress call in show also fires this
                // listener, and without the fromUser test it would seek the player to its own
                // position. A duration of 0 or less means nothing can be sought.
                if (fromUser && player.getDuration() > 0) {
                    // Progress is per mille of the duration: at a duration of 120000 ms, progress
                    // 250 seeks to 30000. The long math keeps a 3000000 ms track times 1000 from
                    // overflowing an int.
                    player.seekTo((int) ((long) player.getDuration() * progress / 1000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // With a maximum of 1000, progress means thousandths of the track, the unit used both here
        // and in show.
        seekBar.setMax(1000);
        fullScreenButton = new Button(context);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.toggleFullScreen();
                // The button's label is refreshed right after the switch, showing "Exit" while
                // full screen and "Full" otherwise.
                updateButtons();
            }
        });
        bar.addView(playButton);
        // Width 0 with weight 1 gives the seek bar all the width the two buttons leave.
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(fullScreenButton);
        // Starts hidden; only show makes the bar visible.
        bar.setVisibility(View.GONE);
        // Full width and pinned to the bottom through FrameLayout params; show later changes this
        // same params object's width.
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setMediaPlayer(FullScreenControl player) {
        this.player = player;
        updateButtons();
    }

    /**
     * Before attach the views do not exist, so this does nothing.
     */
    public void setEnabled(boolean enabled) {
        if (bar != null) {
            playButton.setEnabled(enabled);
            seekBar.setEnabled(enabled);
            fullScreenButton.setEnabled(enabled);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(int width) {
        if (bar == null) {
            return;
        }
        // A width of 0 or less falls back to the parent's full width.
        bar.getLayoutParams().width = width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
        if (player != null && player.getDuration() > 0) {
            // The bar is moved to the player's current position each time it shows: position 45000
            // of 180000 gives 1000 × 45000 / 180000 = 250.
            seekBar.setProgress((int) (1000L * player.getCurrentPosition() / player.getDuration()));
        }
        updateButtons();
        bar.setVisibility(View.VISIBLE);
        // The flag is set before the listener runs, so a listener that calls isShowing sees true.
        showing = true;
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(true);
        }
    }

    public void hide() {
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
        // Runs even before attach, so the listener hears false whether or not a bar was ever
        // shown.
        showing = false;
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(false);
        }
    }

    /**
     * The compact form for small players: the seek bar is left out.
     */
    public void applySmallLayout() {
        if (seekBar != null) {
            // show never sets the seek bar visible again, so the compact form lasts for the rest
            // of this bar's life.
            seekBar.setVisibility(View.GONE);
        }
    }

    private void updateButtons() {
        // Needs both the views and a player; until both exist the buttons keep their empty labels.
        if (bar != null && player != null) {
            playButton.setText(player.isPlaying() ? "Pause" : "Play");
            fullScreenButton.setText(player.isFullScreen() ? "Exit" : "Full");
        }
    }
}
