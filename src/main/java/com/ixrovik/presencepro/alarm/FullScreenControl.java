package com.ixrovik.presencepro.alarm;

/**
 * A player that the playback controls drive, with a full-screen mode.
 */
public interface FullScreenControl {

    public void start();

    public void pause();

    public int getDuration();

    public int getCurrentPosition();

    public void seekTo(int position);

    public boolean isPlaying();

    public int getBufferPercentage();

    public boolean isFullScreen();

    public void toggleFullScreen();
}
