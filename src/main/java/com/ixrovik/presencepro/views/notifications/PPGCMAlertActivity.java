/*
 * Shows an incoming alert message in a dialog that cannot be cancelled, with one activity instance
 * per alert. In onCreate each instance adds itself to the static openActivities list, builds a
 * dialog that is stored in the static currentDialog, and becomes that dialog's owner. onDestroy
 * removes the instance from the list and dismisses the dialog only if this instance still owns it.
 * When more than one instance is open, the dialog offers a single button that finishes them all.
 * Otherwise it offers OK, plus a view button when type is "7". Every button reports the alert as
 * no longer showing through PPApp.settings.
 */
package com.ixrovik.presencepro.views.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.devices.VideoPicFragment;

import java.util.ArrayList;

public class PPGCMAlertActivity extends Activity
{
	/**
	 * True only while a dialog is stored and still on screen; a dismissed dialog that is still
	 * held in currentDialog counts as not showing.
	 */
	public static boolean isAlertShowing()
	{
		return currentDialog!=null&&currentDialog.isShowing();
	}
	
	private Context context;
	/**
	 * Shared by all instances; each new alert overwrites it, so an older instance can lose
	 * ownership of it.
	 */
	public static AlertDialog currentDialog=null;
	/**
	 * Created on the first onCreate and never reset to null afterwards; it holds every instance
	 * that has not yet been destroyed.
	 */
	private static ArrayList<Activity> openActivities=null;
	private String message;
	private String type;
	private String fieldId;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		setContentView(R.layout.activity_ppgcmalert);

		Intent intent = getIntent();
		
		message=intent.getStringExtra("Message");
		
		type=intent.getStringExtra("Type");
		
		fieldId=intent.getStringExtra("FieldID");
		
		if(openActivities==null)
		{
			openActivities=new ArrayList<Activity>();
		}
		
		// Registration has to come before showAlertDialog, which reads the list size to choose the
		// buttons; for example, a second alert arriving while the first is open sees size 2.
		openActivities.add(this);
		
		showAlertDialog(message);
		
		// This can only be set after showAlertDialog, because the dialog is created there;
		// onDestroy relies on this owner.
		currentDialog.setOwnerActivity(this);
		
		context = this;
	}



	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// When an instance is destroyed, it is removed from the shared list and its dialog is closed.
		if(openActivities!=null)
		{
			openActivities.remove(this);
		}
		
		// Without the owner check, an older instance being destroyed would close the dialog of a
		// newer alert.
		if(currentDialog!=null&&currentDialog.getOwnerActivity()==this)
		{
			currentDialog.dismiss();
			currentDialog=null;
		}
	}
	
	private void showAlertDialog(String m_sNotificationMessage)
	{
	
		// dialog button labels
		String btnSetup    = getString(R.string.alert_common_okay);
		String btnDismissIrcam = getString(R.string.alert_common_okay);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_rules_big);
		builder.setTitle(PPApp.appContext.getString(R.string.presence_alert)  );
		builder.setMessage(m_sNotificationMessage);
		// With two or more open instances, only the dismiss-all button is offered and the type and
		// field id are ignored.
		if(openActivities.size()>1)
		{
			String btnDismiss = this.getString(R.string.dismiss_all);
			builder.setCancelable(false).setNegativeButton(btnDismiss, new DialogInterface.OnClickListener()
			{
			    public void onClick(final DialogInterface dialog,final int id)
			    {
			    	if(PPGCMAlertActivity.currentDialog!=null)
			    	{
			    		PPGCMAlertActivity.currentDialog.dismiss();
			    	}
			    	
			    	PPGCMAlertActivity.currentDialog=null;
			    	
			    	PPApp.settings.setAlertShowing(false);
			    	
			    	// This finishes every registered instance, including this one; their onDestroy
			    	// calls then remove them from the list.
			    	for(Activity currentActivity:openActivities)
			    	{
			    		currentActivity.finish();
			    	}
			    }
			});
			
			currentDialog=builder.create();
			
			currentDialog.show();
		}
		else
		{
			// The isEmpty guard also covers a null type when the "Type" extra is absent.
			if(!TextUtils.isEmpty(type)&&type.equals("7"))
			{
				builder.setCancelable(false).setPositiveButton(btnSetup, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id)
					{
						if(PPGCMAlertActivity.currentDialog!=null)
				    	{
				    		PPGCMAlertActivity.currentDialog.dismiss();
				    	}
				    	
				    	PPGCMAlertActivity.currentDialog=null;
				    	
				    	PPApp.settings.setAlertShowing(false); 
						finish();
					}
				}).setNegativeButton(R.string.view_text, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						PPApp.settings.setAlertShowing(false);
						// With an empty field id, nothing is opened; this activity is finished
						// either way.
						if(!TextUtils.isEmpty(fieldId))
				    	{
			    		    // The static flag is set before PresenceActivity starts, and the field
			    		    // id is passed as the "mediaID" extra together with position 2.
			    		    VideoPicFragment.openFromRemote=true;
			    		    Intent intent = new Intent(PPGCMAlertActivity.this, PresenceActivity.class);
			    		    intent.putExtra("position",2);
			    		    intent.putExtra("mediaID",fieldId);
			    		    startActivity(intent);
			    	    }
			    	    finish();
					}
				});
			}
			else
			{
				builder.setCancelable(false).setPositiveButton(btnSetup, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
						if(PPGCMAlertActivity.currentDialog!=null)
				    	{
				    		PPGCMAlertActivity.currentDialog.dismiss();
				    	}
				    	
				    	PPGCMAlertActivity.currentDialog=null;
				    	
				    	PPApp.settings.setAlertShowing(false); 
						finish();
					}
				});
			}
			
			currentDialog=builder.create();
			
			currentDialog.show();
		}
	}
}
