package com.ixrovik.presencepro.alarm;

import android.widget.FrameLayout;

/**
 * The video list screen as its adapters drive it: attachView places the player inside the given
 * FrameLayout, and the other methods page the file list and steer the list view.
 */
public interface PlayerControl {

    public void attachView(String url, int type, String fileName, FrameLayout frame);
    
    public void attachLayoutManager();
    
    public void loadFiles();
    
    public void stopPlayback();
    
    public void setLooping(boolean looping);
    
    public void setScrollEnabled(boolean muted);
    
    public String[] getTracks();
    
    public void seekTo(int which);
    
    public int getQuality();

    public void setVolume(int which);

    public int getCurrentPosition();

    public String getVideoUrl();

    public int getPageOffset();

    public int getPageSize();
}
