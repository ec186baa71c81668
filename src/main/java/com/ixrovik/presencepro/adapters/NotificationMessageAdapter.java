/*
 * Binds a list of notification messages to list rows, putting each message's text into one
 * TextView and its time into another. getView reuses the recycled row when one is given, otherwise
 * it inflates the layout id passed to the constructor. It then hands the raw time string to
 * formatDate, which re-renders it as 24-hour or 12-hour text based on the current user's time
 * format setting. The caller's list is stored, not copied, so its current contents are what
 * getCount, getItem and getView read.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.models.PPNotificationMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotificationMessageAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList <PPNotificationMessage> messages;
	
	int layoutResId;
	
	public NotificationMessageAdapter(Context ctx,int alayout,ArrayList<PPNotificationMessage> arraySrc)
	{
		context=ctx;
		inflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		messages=arraySrc;
		
		layoutResId=alayout;
	}
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just row positions, so they change when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
        if (v == null) {
            // The parent supplies layout params, but attachToRoot is false because the ListView
            // attaches rows itself.
            v = inflater.inflate(layoutResId, parent, false);
        }
         
        TextView textView=(TextView)v.findViewById(R.id.tv_message);
     
        textView.setText(messages.get(position).getMessage());
        String sDate=messages.get(position).getTime();
		TextView dateView=(TextView)v.findViewById(R.id.tv_time);
        dateView.setText(formatDate(sDate));
		return v;
	}
	
	/**
	 * Expects input shaped like "yyyy-MM-dd HH:mm:ss". A stored format of null or "12" takes the
	 * 12-hour branch, and any other value takes the 24-hour branch. For example, a time part
	 * "13:05:09" becomes "1:05:09" followed by the locale's PM marker.
	 */
	private String formatDate(String iDate){
		String formatime = "";
		try{
			
			if(PPApp.settings.getTimeFormat(PPApp.settings.getUserId()) != null && !PPApp.settings.getTimeFormat(PPApp.settings.getUserId()).equals("12")){
				SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				SimpleDateFormat DateOutputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				Date date24 = DateFormat.parse(iDate); 
				formatime = DateOutputFormat.format(date24);
			}else{
				SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				SimpleDateFormat DateOutputFormat = new SimpleDateFormat("yyyy-MM-dd h:mm:ss a"); 
				Date date12 = DateFormat.parse(iDate); 
				formatime = DateOutputFormat.format(date12);
			}
			
		}catch(ParseException ex){
			// On a parse failure formatime is still the empty string, so the time view is left
			// blank.
			ex.printStackTrace();
		}
		
		return formatime; 
	}

}
