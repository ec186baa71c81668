/*
 * Feeds a list of drawer entries to a list view, building one row per entry from the
 * drawer_list_item layout. Each row shows either a logo image or a text icon drawn with the app's
 * icon typeface, followed by the title and an optional counter, all read from the NavItem at that
 * position. Rows are recycled, so getView sets every visibility again on each call.
 */
package com.ixrovik.presencepro.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.Logger;

import java.util.ArrayList;

/**
 * Custom Adapter class for Drawer Items
 * Takes most parameters from the Item Object itself
 * Show & Hides 'counter' TextView based on conditions
 */
public class NavDrawerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavItem> items;
    /**
     * Keeps a reference to the passed list rather than a copy, so getCount and getItem always read
     * the caller's current list.
     */
    public NavDrawerAdapter(Context context, ArrayList<NavItem> navDrawerItems) {
        this.context = context;
        this.items = navDrawerItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an entry's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            // A recycled row is reused as it is; only a fresh row is inflated, and it is inflated
            // with no parent.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            }

            TextView imgIcon = (TextView) convertView.findViewById(R.id.icon);
            imgIcon.setTypeface(PPApp.iconTypeface);
            ImageView imgIcon1 = (ImageView) convertView.findViewById(R.id.icon_img);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
            TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

            // An icon value of "0" shows the logo image instead of the font icon
            if (items.get(position).getIcon().equals("0")) {
                // Both image views get their visibility set in each branch because a recycled row
                // may still carry the other branch's state; INVISIBLE keeps the hidden view's
                // space in the layout.
                imgIcon1.setVisibility(View.VISIBLE);
                imgIcon.setVisibility(View.INVISIBLE);
                imgIcon.setText("\uea6a");
                imgIcon1.setImageResource(R.drawable.menu_logo);
            } else {
                imgIcon1.setVisibility(View.INVISIBLE);
                imgIcon.setVisibility(View.VISIBLE);
                imgIcon.setText(items.get(position).getIcon());
            }

            txtTitle.setText(items.get(position).getTitle());

            if (items.get(position).isCounterVisible()) {
                txtCount.setVisibility(View.VISIBLE);
                txtCount.setText(items.get(position).getCount());
            } else {
                // GONE, unlike INVISIBLE, removes the counter's space from the row.
                txtCount.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // A failure while binding is only logged and the row is still returned; if inflation
            // itself threw, that return value is null.
            Logger.error("NAV_DRAWER", "Adapter issues..." + e.getMessage());
        }

        return convertView;
    }
}
