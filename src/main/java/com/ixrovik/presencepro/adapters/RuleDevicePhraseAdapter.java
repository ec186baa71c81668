/*
 * Lists rule device phrases as rows made of an icon glyph and a name. getView sets up the row's
 * holder and the icon typeface, then picks the row background from where the row sits in the list.
 * It names the row by the plain device name for four built-in ids, and through the
 * rule_str_my_device format string for any other id. getItem and getDevice both read straight from
 * the list given to the constructor.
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
import com.ixrovik.virtuoso.models.rules.PPRuleDevicePhrasesModel;

import java.util.List;

public class RuleDevicePhraseAdapter extends BaseAdapter {

    private static final String TAG = RuleDevicePhraseAdapter.class.getSimpleName();

    Context context;
    LayoutInflater inflater;
    List<PPRuleDevicePhrasesModel> phrases;

    @Override
    public Object getItem(int i) {
        return this.getDevice(i);
    }

    public RuleDevicePhraseAdapter(Context ctx, List<PPRuleDevicePhrasesModel> phrases){

        context = ctx;
        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.phrases = phrases;

    }

    @Override
    public int getCount() {
        return phrases.size();
    }

    public PPRuleDevicePhrasesModel getDevice(int position){
        return phrases.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        DeviceRowViewHolder viewHolder;

        if(view != null && false){
            viewHolder = (DeviceRowViewHolder)view.getTag();
        }else{
            // need to inflate row view
            view = inflater.inflate(R.layout.rules_selection_list_row, null);
            viewHolder = new DeviceRowViewHolder();
            viewHolder.nameView = (TextView)view.findViewById(R.id.tv_rule_name);
            viewHolder.iconView = (TextView)view.findViewById(R.id.iv_rule_icon);

            // The icon is a TextView drawn with PPApp.iconTypeface, so getDeviceIcon's text is
            // shown as a glyph from that font.
            viewHolder.iconView.setTypeface(PPApp.iconTypeface);
            viewHolder.rowLayout = view.findViewById(R.id.rl_row_layout);
            view.setTag(viewHolder);
        }

        PPRuleDevicePhrasesModel device = phrases.get(position);

        // The first of several rows gets the top background and the last of several the bottom
        // one. A lone row gets top_bottom, and middle rows the plain one. For example, three rows
        // at positions 0, 1 and 2 get top, plain and bottom.
        if(position == 0 && phrases.size() > 1){
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_bg_top);
        }else if(position == getCount() - 1 && phrases.size() > 1){
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_bg_bottom);
        }else if(position == 0 && phrases.size() == 1){
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_bg_top_bottom);
        }else{
            viewHolder.rowLayout.setBackgroundResource(R.drawable.list_bg);
        }

        String id = device.getDeviceId();
        String name;
        // The literal is on the left of each equals, so a null id simply falls to the else branch.
        // There the device name fills the format string's placeholder.
        if("event".equals(id) || "schedule".equals(id) || "action_notification".equals(id) || "action_email".equals(id)){
            name = device.getDeviceName();
        }else{
            name = String.format(context.getString(R.string.rule_str_my_device), device.getDeviceName());
        }

        viewHolder.nameView.setText(name);
        viewHolder.iconView.setText(device.getDeviceIcon());

        return view;
    }

    public class DeviceRowViewHolder {

        public TextView iconView = null;
        public TextView nameView = null;
        public View rowLayout;

    }
}
