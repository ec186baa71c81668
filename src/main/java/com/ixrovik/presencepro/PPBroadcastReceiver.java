/*
 * When the device finishes booting, shows a short toast and then shows again, as notifications,
 * the messages saved in the shared store that PPApp opens. It selects the messages by checking
 * each stored key for the text "NotificationMsg". Broadcasts with any other action are ignored.
 */
package com.ixrovik.presencepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class PPBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            ArrayList<String> messageKeys = new ArrayList<String>();
            ArrayList<String> timeKeys = new ArrayList<String>();

            Toast.makeText(context, "Power on", Toast.LENGTH_SHORT).show();

            // Reads the store that PPApp.onCreate assigned, so the application must have been
            // created before this receiver runs.
            Set<String> keys = PPApp.deviceStore.getKeys();

            for(String key:keys)
            {
                // A key containing both "NotificationMsg" and "NotificationTime" is treated as a
                // message only, because the time check is an else branch.
                if(key.contains("NotificationMsg"))
                {
                    messageKeys.add(key);
                }else if(key.contains("NotificationTime"))
                {
                    timeKeys.add(key);
                }
            }

            int size = messageKeys.size();

            for(int i=0;i<size;i++)
            {
                String notificationMsg = PPApp.deviceStore.getString(messageKeys.get(i));
                // Each stored message is shown once, in the order the store returned its keys.
                CommonDialog.showNotification(context, notificationMsg, true, null);
            }

        }
    }
}
