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
    
    public void setPlaySelectedFile(boolean play);
    
    public void setScrollEnabled(boolean enabled);
    
    public String[] getVideoUrls();
    
    public void setMediaState(int state);
    
    public int getMediaState();

    public void setPendingAction(int action);

    public int getCurrentPosition();

    public String getVideoUrl();

    public int getPageOffset();

    public int getPageSize();
}
