/*
 * Inflates the presence screen and, on each start, takes the host activity's handler and wires
 * three buttons to one shared click listener. Each click first marks the presence screen as
 * visited in preferences, then acts. The remote control button swaps RemoteControlFragment into
 * frame_container. The camera button sets the video-showing flag and sends message 1 to the
 * activity's handler. The add devices button opens the camera scan screen.
 */
package com.ixrovik.presencepro.devices;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.devices.PPCameraScanActivity;
import com.ixrovik.virtuoso.AppUtils;

public class PresenceFragment extends Fragment 
{
	private static final String TAG = PresenceFragment.class.getSimpleName();
	
	private View rootView = null;
	private Context context = null;
	private TextView howToText = null;
	private Handler handler = null;
	
	Button remoteControlButton;
	Button presenceCameraButton;
	Button addDevicesButton;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.presence_fragment, container, false);
	}
	
	@Override
    public void onStart() 
	{ 
		super.onStart();
		
		setHasOptionsMenu(false); 
		
		rootView = getView();
		context = getActivity();
		
		// The cast requires the host to be a PresenceActivity; any other host throws
		// ClassCastException here. The handler must be set before the camera button is clicked,
		// since that click posts to it.
		handler = ((PresenceActivity)context).getHandler();
		
		// Runs on every start, so the button listeners and the how-to text are applied again each
		// time the fragment becomes visible.
		setupViews();
	}
	
	@Override
    public void onStop() 
	{
		super.onStop();
	}

	public void setupViews() 
	{
	    remoteControlButton = (Button) rootView.findViewById(R.id.btn_remote_control);
	    presenceCameraButton = (Button) rootView.findViewById(R.id.btn_presence_camera);
	    addDevicesButton = (Button) rootView.findViewById(R.id.btn_add_devices);
	    howToText = (TextView) rootView.findViewById(R.id.tvHow);
		
	    /* Show the how-to text for tablets or phones */
		if(AppUtils.isTablet(context))
			howToText.setText(String.format(context.getString(R.string.presence_how_to_use), context.getString(R.string.presence_tablet)));
		else
			howToText.setText(String.format(context.getString(R.string.presence_how_to_use), context.getString(R.string.presence_phone)));
	    
	    //Set the onclick listener.
	    remoteControlButton.setOnClickListener(clickListener);
	    presenceCameraButton.setOnClickListener(clickListener);
	    addDevicesButton.setOnClickListener(clickListener);
	}
	
	//Private on click listener.
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//Get the id. 
			int id = v.getId();

			//Switch on the id. 
			switch(id)
			{
				//This button clicked is the remote control button.
				case R.id.btn_remote_control:
				{
					PPApp.preferences.setPresenceVisited(true);
					
					//Start the remote control fragment.
					Fragment fragment = new RemoteControlFragment();
					
					//Get a reference to the fragment manager. 
					FragmentManager fm = getFragmentManager();
					// replace removes whatever sits in frame_container, this fragment included,
					// and no back stack entry is added, so Back does not return here.
					fm.beginTransaction().replace(R.id.frame_container, fragment).commit();
					break;
				}
				
				//This button clicked is the presence camera button.
				case R.id.btn_presence_camera:
				{
					PPApp.preferences.setPresenceVisited(true);
					PPApp.preferences.setVideoShowing(true);
					
					//Send message 1 to the activity handler.
					Message msg = handler.obtainMessage();
					// The activity's handler decides what code 1 does; this fragment only sets the
					// video-showing flag beforehand. sendToTarget delivers the message to the
					// handler that obtained it.
					msg.what = 1;
					msg.sendToTarget();
					break;
				}
				
				//The add devices button is clicked.
				case R.id.btn_add_devices:
				{
					PPApp.preferences.setPresenceVisited(true);
					
					//Start the camera scan.
					Intent intent = new Intent(context, PPCameraScanActivity.class);
					// Launched through this fragment, so the new screen is started from the
					// hosting activity.
					startActivity(intent);
					break;
				}
			}
		}
	};
}
