/*
 * Lists the files chosen for recovery as rows showing the first device's description, the creation
 * time and the file size. Each row is a RecoverVideoViewAdapter.SelectedItem, which holds the file
 * and its position in that other adapter. Tapping a row clears the file's selected flag and
 * reports the item and its stored position through onItemSelected. It then removes the item from
 * this list and passes the shortened list to onItemsLoaded. Row views are recycled through a
 * holder kept in the view's tag.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.ItemsListener;
import com.ixrovik.presencepro.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class RecoverVideoListAdapter extends BaseAdapter {

	/**
	 * Caches a row's child views so that a recycled row does not repeat the findViewById lookups.
	 */
	class FileRowViewHolder {
		public TextView titleView = null;
		public TextView dateView = null;
		public TextView sizeView = null;
		public RelativeLayout layoutView = null;
	}
    
    private Context 	context 		= null;
    private LayoutInflater inflater		= null;

    /**
     * Replaced by the constructor's list, which is kept by reference, so removals made on tap also
     * change the caller's list.
     */
    private ArrayList<RecoverVideoViewAdapter.SelectedItem> recoverList = new ArrayList<RecoverVideoViewAdapter.SelectedItem>();
    private ItemsListener callback;
    
    public RecoverVideoListAdapter(Context m_Context, ArrayList<RecoverVideoViewAdapter.SelectedItem> recoverData, ItemsListener ippRecoverVideoListCallback) {


        context		= m_Context;
        recoverList = recoverData;
        inflater 	= LayoutInflater.from(m_Context);
        callback	= ippRecoverVideoListCallback;

    }

    @Override
    public int getCount() {
        return recoverList.size();
    }
    @Override
    public Object getItem(int position) {
        return recoverList.get(position);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        View v;
        FileRowViewHolder viewHolder;

        v = convertView;

        if(v == null)
        {
            viewHolder = new FileRowViewHolder();

            v = inflater.inflate(R.layout.recover_file_info_row, null);
            viewHolder.titleView = (TextView)v.findViewById(R.id.tv_file_title);
            viewHolder.dateView = (TextView)v.findViewById(R.id.tv_file_date);
            viewHolder.sizeView = (TextView)v.findViewById(R.id.tv_file_size);
            viewHolder.layoutView = (RelativeLayout)v.findViewById(R.id.rl_row_layout);

            // The tag links the view to its holder, which the else branch reads back when the row
            // is recycled.
            v.setTag(viewHolder);
        }
        else
        {
            viewHolder = (FileRowViewHolder) v.getTag();
        }

        // Stays null if parsing fails, which leaves the date view empty.
        String formatTime = null;
        String pattern;
        // A "Z" anywhere in the string picks the literal-Z pattern, which reads the time as
        // UTC. Otherwise the trailing zone is parsed as a general time zone such
        // as "GMT+01:00" or "+0100".
        if (recoverList.get(position).file.sCreationDate.contains("Z")) {
            pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        } else {
            pattern = "yyyy-MM-dd'T'HH:mm:ss" + "z";
        }

        try {

            // Any stored format other than null or "12" gives 24-hour output; otherwise the
            // 12-hour pattern puts the AM/PM marker after the zone. The output formatters use the
            // device's default zone, so a UTC time is shown converted to local time, with that
            // zone's name.
            if(PPApp.settings.getTimeFormat(PPApp.settings.getUserId()) != null && !PPApp.settings.getTimeFormat(PPApp.settings.getUserId()).equals("12")){
                SimpleDateFormat DateFormat = new SimpleDateFormat(pattern);
                if (pattern.endsWith("'Z'")) DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat DateOutputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                Date date24 = DateFormat.parse(recoverList.get(position).file.sCreationDate);
                formatTime = DateOutputFormat.format(date24);
            }else{
                SimpleDateFormat DateFormat = new SimpleDateFormat(pattern);
                if (pattern.endsWith("'Z'")) DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat DateOutputFormat = new SimpleDateFormat("yyyy-MM-dd h:mm:ss z a");
                Date date12 = DateFormat.parse(recoverList.get(position).file.sCreationDate);
                formatTime = DateOutputFormat.format(date12);
            }

        } catch (ParseException e) {

            e.printStackTrace();
        }

        viewHolder.titleView.setText(recoverList.get(position).file.deviceInfoList.get(0).sDescription);
        viewHolder.dateView.setText(formatTime);

        // Turns the byte count into readable text with a unit suffix such as kB or MB.
        String kilobyte = Formatter.formatFileSize(context, recoverList.get(position).file.size);
        viewHolder.sizeView.setText(kilobyte);
        // Only the last row gets the bottom-edge background. Both branches set a background
        // because a recycled row keeps the one it had before.
        if(position == this.getCount()-1) {
            viewHolder.layoutView.setBackgroundResource(R.drawable.list_bg_bottom);
        }else{
            viewHolder.layoutView.setBackgroundResource(R.drawable.list_bg);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("PPRecoverVideoListAdapter", "Click = " + position);

                // The item's own position field, which is its index in the other adapter, is
                // reported, not this row's index.
                RecoverVideoViewAdapter.SelectedItem recoverData = recoverList.get(position);
                recoverData.file.isSelected = false;

                callback.onItemSelected(recoverList.get(position).position,recoverData);

                // Removal happens between the two callbacks. onItemSelected runs while the item is
                // still listed, and onItemsLoaded receives the list without it.
                recoverList.remove(position);
                callback.onItemsLoaded(recoverList);
            }
        });

        return v;
    }
}
