/*
 * Handles incoming push messages. Nothing is shown when push is disabled or suspended. Otherwise
 * each non-empty payload becomes either a system notification through CommonDialog or a
 * full-screen activity. The activity is used only when the app is in the foreground with no alert
 * already open, and the payload's "type" then picks which activity. The context field is set at
 * the start of every message and read by both helpers, so they must run only after that
 * assignment.
 */
package com.ixrovik.presencepro.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.notifications.PPGCMAlertActivity;
import com.ixrovik.presencepro.views.notifications.PPGCMUpgradeActivity;
import com.ixrovik.presencepro.views.notifications.PPNotificationConfirmActivity;
import com.ixrovik.virtuoso.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PPGcmListenerService extends GcmListenerService {

    private Context context;

    @Override
    public void onMessageReceived(String from, Bundle data) {

		// This check comes before anything else, so a disabled or suspended push drops the message
		// with nothing shown at all.
		if(PPApp.settings.isPushDisabled() || PPApp.settings.isPushSuspended()) return;

        // showNotification and showAlertActivity both read this field, so it has to be assigned
        // before either is called.
        context = getApplicationContext();

        if (!data.isEmpty()) {

			// A background app, or an alert already on screen, sends the payload to a notification
			// instead, so alert screens never stack.
			if(PPApp.from(context).isForeground() && !PPGCMAlertActivity.isAlertShowing()){

				String sGcmMessage = data.getString("displayText");
				String type = data.getString("type");

				// In the foreground, a type "10" message whose displayText contains the msg_found
				// string still becomes a notification. Other "10" messages and every other type
				// open a screen.
				if(!StringUtils.isEmpty(type) && type.equals("10")){
					if(sGcmMessage.contains(getString(R.string.msg_found))){
						showNotification(data);
					}
					else{
						showAlertActivity(data);
					}
				}
				else{
					showAlertActivity(data);
				}
			}
			else{
				// In the background, every payload becomes a notification, whatever its type.
				String type = data.getString("type");

				if(!StringUtils.isEmpty(type) && type.equals("16")){
					showNotification(data);
				}
				else {
					showNotification(data);
				}
			}
        }
    }

    private void showNotification(Bundle bundleGCM) {
        String sGcmMessage = bundleGCM.getString("displayText");
        CommonDialog.showNotification(context, sGcmMessage, false, bundleGCM);
    }

    /**
     * Needs both "type" and "info", with info parsed as JSON. Type "16" opens the upgrade screen
     * with its deviceId, type "7" opens the alert with fileId passed as "FieldID", and any other
     * type opens PPNotificationConfirmActivity with the push data. A missing field or malformed
     * JSON falls through to a plain alert that carries only the message.
     */
    private void showAlertActivity(Bundle data) {

		String info = data.getString("info");
		String type = data.getString("type");
        try{

			if(!StringUtils.isEmpty(type) && !StringUtils.isEmpty(info)) {
				JSONObject json = new JSONObject(info);
				if (type.equals("16")) {

					String deviceId = json.optString("deviceId");

					Intent itGcmAlert = new Intent(this.context, PPGCMUpgradeActivity.class);
					// A Service has no activity task of its own, so starting an activity from this
					// context needs FLAG_ACTIVITY_NEW_TASK.
					itGcmAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					itGcmAlert.putExtra("deviceId", deviceId);
					startActivity(itGcmAlert);
				}
                else if (type.equals("7")) {
                    String fieldID = json.optString("fileId");
                    String sGcmMessage = data.getString("displayText");

                    Intent itGcmAlert = new Intent(this.context, PPGCMAlertActivity.class);
                    itGcmAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    itGcmAlert.putExtra("Message", sGcmMessage);
                    itGcmAlert.putExtra("Type", type);
                    itGcmAlert.putExtra("FieldID", fieldID);
                    startActivity(itGcmAlert);
                }
                else {
                    // Other types show the push's own text; the screen reads the push data.
                    Intent itGcmAlert = new Intent(this.context, PPNotificationConfirmActivity.class);
                    itGcmAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // All push fields are copied, including displayText, type and info.
                    itGcmAlert.putExtras(data);
                    startActivity(itGcmAlert);
                }
				// The return skips the plain fallback alert below. It is reached only when both
				// fields are present and info parsed as JSON.
				return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String sGcmMessage = data.getString("displayText");
		Intent itGcmAlert = new Intent(this.context, PPGCMAlertActivity.class);
		itGcmAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		itGcmAlert.putExtra("Message", sGcmMessage);
		startActivity(itGcmAlert);
    }
}
