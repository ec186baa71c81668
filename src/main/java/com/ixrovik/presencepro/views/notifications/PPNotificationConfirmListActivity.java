/*
 * Lists stored notification messages, newest first, and lets the user read one, delete it, or
 * clear them all. onCreate reads every row of the notification table from the NotificationStore
 * database into messages, sorts and reverses the list, and binds it to the ListView through
 * NotificationMessageAdapter. The same messages list backs every later adapter and both listeners.
 * Pressing OK on a row's dialog deletes that row from the store and the list, and the clear button
 * empties both and cancels all status bar notifications. The activity finishes itself in onPause,
 * so leaving it closes it.
 */
package com.ixrovik.presencepro.views.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.adapters.NotificationMessageAdapter;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.NotificationStore;
import com.ixrovik.presencepro.views.PPIntroActivity;
import com.ixrovik.virtuoso.AppUtils;
import com.ixrovik.virtuoso.models.PPNotificationMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PPNotificationConfirmListActivity extends Activity implements Comparator
{
    NotificationManager notificationManager;
    private    ArrayList<PPNotificationMessage>  messages            = null;
    private    ListView                          listView            = null;
    private    Button                            clearButton         = null;
    private    Button                            finishButton        = null;
    private    Button                            backButton          = null;
    private    View                              header              = null;
    private    Context                           context             = null;
    private    TextView                          emptyView           = null;
    private    NotificationMessageAdapter        adapter             = null;
    /**
     * Static, and reassigned on every onCreate; both listeners delete through it.
     */
    private    static NotificationStore		 	 notificationStore   = null;
    private    SQLiteDatabase					 database            = null;
  
  
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // call the super class onCreate to complete the creation of activity like
        // the view hierarchy
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.notification_list);
        this.context = this;
        // When "previous" is present, the back button is shown; a value of "settings" also hides
        // the finish button.
        String sPrev = this.getIntent().getStringExtra("previous");
        
        this.header         = this.findViewById(R.id.notificationHeader);
        this.finishButton   = (Button)this.header.findViewById(R.id.btn_finish);
        this.clearButton    = (Button)this.header.findViewById(R.id.btn_clear);
        this.backButton     = (Button)this.header.findViewById(R.id.btn_back);
        this.emptyView      = (TextView)this.findViewById(R.id.tv_no_notifications);
        
        this.clearButton.setOnClickListener(this.buttonClickListener);
        this.finishButton.setOnClickListener(this.buttonClickListener);
        this.backButton.setOnClickListener(this.buttonClickListener);
        
        if(sPrev != null)
		{
			if(sPrev.equals("settings"))
			{
				this.finishButton.setVisibility(View.GONE); //hide finish button
			}
			
			this.backButton.setVisibility(View.VISIBLE);
		}

		
        
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        this.messages = new ArrayList<PPNotificationMessage>();
         
        notificationStore = AppUtils.getNotificationStore(this.context);
        
        database = notificationStore.getDatabase();
              
        // Columns are read by index: 1 is the message, 2 the date and 3 the time, and column 0 is
        // not read. Changing the table's column order would mix these fields up.
        Cursor cursor = database.rawQuery("SELECT * FROM notification", null);
          
        while (cursor.moveToNext())
        {
        	PPNotificationMessage notificationMessage = new PPNotificationMessage(); 
        	
            notificationMessage.setMessage(cursor.getString(1));
            notificationMessage.setDate(cursor.getString(2));
            notificationMessage.setTime(cursor.getString(3));
              
            Logger.debug("NotificationDB", "Message = " + cursor.getString(1));
            Logger.debug("NotificationDB", "Date = "    + cursor.getString(2));
            Logger.debug("NotificationDB", "Time = "    + cursor.getString(3));
              
            this.messages.add(notificationMessage);
        }
          
        cursor.close();
          
        // Collections.sort with no comparator uses the natural ordering of PPNotificationMessage,
        // and reversing the result puts it in descending order.
        Collections.sort(this.messages);
        Collections.reverse(this.messages); // to display newest gcm rather than oldest one
          
        this.adapter = new NotificationMessageAdapter(this, R.layout.notification_list_row, this.messages);
        this.listView = (ListView)this.findViewById(R.id.list_notification);
        
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.listView.setAdapter(adapter);
        
        // An empty store cancels all status bar notifications and replaces the list with the
        // empty-state text.
        if (this.messages.size() == 0)
        {
            this.notificationManager.cancelAll();
            this.listView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
        {
            // The position indexes messages directly, because the adapter is built on this same
            // list.
            String m_sGcmMessage = messages.get(position).getMessage();
            
            AlertDialog.Builder builder = new AlertDialog.Builder(PPNotificationConfirmListActivity.this);
            LayoutInflater inflater = PPNotificationConfirmListActivity.this.getLayoutInflater();
            View m_DialogView = inflater.inflate(R.layout.gcm_dialog, null);
            
            TextView tv_messge = (TextView) m_DialogView.findViewById(R.id.tv_message);
            tv_messge.setText(m_sGcmMessage);
            
            builder.setView(m_DialogView);
            builder.setIcon(R.drawable.ic_rules_big);
            builder.setTitle("Notification Alert");
            builder.setCancelable(false).setPositiveButton(PPNotificationConfirmListActivity.this.getString(R.string.alert_common_okay), new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {  
                    // The store row is deleted by its message and time, and then the list entry at the
                    // tapped position is removed. The dialog cannot be cancelled, so the list
                    // cannot change before OK is pressed.
                    notificationStore.deleteNotification(messages.get(position).getMessage(), messages.get(position).getTime());
                    
                    messages.remove(position);
                    
                    // Removing the last entry leads to the same empty state that onCreate sets up.
                    if (messages.size() == 0)
                    {
                        notificationManager.cancelAll();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    
                    // The adapter is notified after the removal so that the deleted row disappears
                    // from the ListView.
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });          
              
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
  
    @SuppressLint("NewApi")
    View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_back:
                    finish();
                break;
                
                // This closes the list and opens PPIntroActivity; it is hidden when the list was
                // reached from settings.
                case R.id.btn_finish:
                    finish();
                    
                    Intent intent = new Intent(PPNotificationConfirmListActivity.this, PPIntroActivity.class);
                    PPNotificationConfirmListActivity.this.startActivity(intent);
                break;
                
                case R.id.btn_clear:
                    // The store is emptied first, then the in-memory list, so the view and the
                    // database agree afterwards.
                    notificationStore.deleteAll();
                    
                    messages.removeAll(messages);
                    messages.clear();
                    
                    adapter.notifyDataSetChanged();
                    notificationManager.cancelAll();
                    
                    // The list was just cleared, so this branch shows the empty-state text.
                    if (messages.size() == 0)
                    {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                break;
            }
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        // Any move away from this screen, including to another activity, ends it, so a new visit
        // runs onCreate again and rereads the database.
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // A fresh adapter over the same messages list is set on every resume; listView comes from
        // onCreate, which always runs before onResume.
        this.adapter = new NotificationMessageAdapter(this, R.layout.notification_list_row, this.messages);
        listView.setAdapter(this.adapter);
    }

    /**
     * Both arguments are cast to String, so comparing any other type throws ClassCastException.
     */
    @Override
    public int compare(Object arg0, Object arg1)
    {
        //Descending order
        return this.compareDescending((String) arg0, (String) arg1);
    }
    
    /** This method is used to sort the datas in descending order  */
    public int compareDescending(String paraOne, String paraTwo) {
       // Swapping the operands reverses the order; for example, compareDescending("a", "b") is
       // positive, so "b" sorts ahead of "a".
       return paraTwo.compareTo(paraOne);
    }

}
