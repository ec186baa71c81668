package com.ixrovik.virtuoso.models;

import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Ties a remote camera's device id to its motion toggle and its status label on the home screen.
 */
public class PPRemoteControlDeviceViewModel
{
    private String sDeviceId = null;
    private ToggleButton tbMotionDetection = null;
    private TextView sRemoteCameraStatus = null;

    public String getDeviceId()
    {
        return sDeviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.sDeviceId = deviceId;
    }

    public ToggleButton getTbMotionDetection()
    {
        return tbMotionDetection;
    }

    public void setTbMotionDetection(ToggleButton toggle)
    {
        this.tbMotionDetection = toggle;
    }

    public TextView getsRemoteCameraStatus()
    {
        return sRemoteCameraStatus;
    }

    public void setsRemoteCameraStatus(TextView status)
    {
        this.sRemoteCameraStatus = status;
    }
}
