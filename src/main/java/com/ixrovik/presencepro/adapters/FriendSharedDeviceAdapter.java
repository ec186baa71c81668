/*
 * Fills a list with rows for devices a friend shares, each showing the device's description, an
 * icon glyph looked up by device type, and a toggle that is on when the device is not muted. The
 * constructor loads the given list through setItems, and getView builds a fresh row for each
 * position, giving the last row its own background. Flipping a toggle writes the mute flag
 * straight back into the shared-device model and marks the hosting sharing activity's data as
 * changed.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.friends.PPFriendSharingWithMeActivity;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;

import java.util.List;

public class FriendSharedDeviceAdapter extends ArrayAdapter<PPSharedDeviceModel>
{
    private PPFriendsInfoModel friend = null;
    private static final String TAG = FriendSharedDeviceAdapter.class.getSimpleName();

    private DeviceManager iconMapper;

    private Context context;

    public FriendSharedDeviceAdapter(Context context, int resId, List<PPSharedDeviceModel> objects, PPFriendsInfoModel currentFriend)
    {
        // The list is not passed to super; setItems adds its entries to the adapter's own storage,
        // so later changes to the caller's list show only after another setItems call.
        super(context, resId);
        this.context = context;
        this.friend = currentFriend;
        this.iconMapper = DeviceManager.getInstance();

        setItems(objects);
    }

    public void setItems(List<PPSharedDeviceModel> mainList)
    {
        // Clearing first makes setItems a full replacement; a null list throws at the loop.
        clear();

        for (PPSharedDeviceModel sharedDevice : mainList)
        {
            add(sharedDevice);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder viewHolder;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Views are never recycled: the condition is always false, so every row is inflated anew
        if ((view != null) && (null != null))
        {
            viewHolder = (ViewHolder) view.getTag();
        }
        else
        {
            view = li.inflate(R.layout.friends_sharing_row, null);
            viewHolder = new ViewHolder();

            viewHolder.nameView = (TextView)view.findViewById(R.id.tv_device_name);

            viewHolder.iconView = (TextView)view.findViewById(R.id.iv_device_icon);
            viewHolder.iconView.setTypeface(PPApp.iconTypeface);

            viewHolder.muteToggle = (ToggleButton)view.findViewById(R.id.tb_on_off);

            view.setTag(viewHolder);
        }

        // Only the final row gets the bottom background: with three items, position 2 matches
        // getCount() - 1.
        if (position == (getCount() - 1))
        {
            view.setBackgroundResource(R.drawable.list_bg_bottom);
        }
        else
        {
            view.setBackgroundResource(R.drawable.list_bg);
        }
        final PPSharedDeviceModel sharedDevice = getItem(position);
        viewHolder.nameView.setText(sharedDevice.getDescription());

        // The returned string is set as text on a view using the icon typeface set above, so it
        // draws as a glyph.
        final String icon = iconMapper.getIcon(sharedDevice.getType());
        viewHolder.iconView.setText(icon);

        // Checked means sound on, so the toggle is the inverse of isMute; it is set before the
        // listener is attached so that filling the row does not count as a change.
        if (sharedDevice.isMute())
            viewHolder.muteToggle.setChecked(false);
        else
            viewHolder.muteToggle.setChecked(true);

        viewHolder.muteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((PPFriendSharingWithMeActivity)context).friendDataChanged = true;

                if(isChecked)
                    sharedDevice.setMute(false);
                else
                    sharedDevice.setMute(true);
            }
        });

        return view;
    }

    public class ViewHolder
    {
        public TextView iconView = null;
        public TextView nameView = null;
        public ToggleButton muteToggle  = null;
    }
}
