/*
 * Displays the "displayText" extra of the launching intent in a plain TextView and cancels the
 * status bar notification whose id came in the "id" extra. A missing key and an empty text each
 * fall back to their own fixed message.
 */
package com.ixrovik.presencepro.views.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixrovik.presencepro.util.Logger;

public class PPNotificationConfirmActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// call the super class onCreate to complete the creation of activity like
		// the view hierarchy
		
		// recovered the extras data
		Bundle GcmBundle = this.getIntent().getExtras();
		
		// Bundle.getInt returns 0 when "id" is absent, so notification 0 would then be cancelled.
		int nId = GcmBundle.getInt("id");
		
		String sGcmMessage;
		
		if (GcmBundle.containsKey("displayText"))
		{
			sGcmMessage = GcmBundle.getString("displayText");
			
			if (TextUtils.isEmpty(sGcmMessage))
			{
				sGcmMessage = "An Empty Message";
			}
		}
		else
			sGcmMessage = "Don't contain Key";
		
		TextView tv = new TextView(this);
		tv.setText(sGcmMessage);
		this.setContentView(tv);
		
		// stop the notification
		NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(nId);
		
		Logger.debug("PPNotificationConfirmActivity", "notifiacation id== " + nId);
	}
}
