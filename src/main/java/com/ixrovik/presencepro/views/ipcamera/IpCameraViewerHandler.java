package com.ixrovik.presencepro.views.ipcamera;

import android.os.Message;
import android.view.View;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.util.WeakHandler;

public class IpCameraViewerHandler extends WeakHandler<PPAmtkIPCameraViewerActivity>
{
    public static final String TAG = IpCameraViewerHandler.class.getSimpleName(); 
    public IpCameraViewerHandler(PPAmtkIPCameraViewerActivity owner)
    {
        super(owner);
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        PPAmtkIPCameraViewerActivity wkRef = this.getOwner();
        if(wkRef == null)
        {
            return;
        }
        
        switch (msg.what) 
        {
            // hide camera options
            case 10:
            {
                wkRef.optionButton.setText(PPApp.appContext.getString(R.string.option_camera_btn_option));
                wkRef.optionsLayout.setVisibility(View.GONE);
                wkRef.optionButton.setAlpha(0.4f);
                wkRef.backLayout.setVisibility(View.VISIBLE);
            }
            break;
            // show camera options
            case 11:
            {
                wkRef.optionButton.setText(PPApp.appContext.getString(R.string.option_camera_btn_done));
                wkRef.optionsLayout.setVisibility(View.VISIBLE);
                wkRef.optionButton.setAlpha(1.0f);
                wkRef.backLayout.setVisibility(View.INVISIBLE);
            }
            break;
            default:
            break;
        }
    }
}
