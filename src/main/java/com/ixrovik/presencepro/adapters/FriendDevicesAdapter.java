/*
 * Builds a sectioned list of devices for one friendship. Devices the friend can access go under a
 * sharing header, the rest under a not-sharing header, and some device categories and types are
 * left out. Each row shows the device icon and name, and shared devices also show a status from
 * the friend model. In the info screen's edit mode, a checkbox on each row edits the
 * FriendsManager's shared-device selection; outside edit mode, a row click replaces that selection
 * with just this device and opens the sharing screen. The friend lookup and the selection both
 * live in the FriendsManager singleton, so loadDevices must run again after sharing changes for
 * devices to move between sections.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendInfoSharingActivity;
import com.ixrovik.virtuoso.managers.DeviceManager;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.ArrayList;
import java.util.List;

public class FriendDevicesAdapter extends ArrayAdapter<PPDeviceInfoModel> {

    private final static String TAG = FriendDevicesAdapter.class.getSimpleName();

    /**
     * The friendship whose access rights decide the sections. It is looked up again on every load
     * and every bind.
     */
    private int mFriendshipId = 0;
    private Context mContext;

    /**
     * Working buckets refilled by each loadDevices. The adapter items are each header followed by
     * its bucket, shared section first.
     */
    List<PPDeviceInfoModel> sharedDevices;
    List<PPDeviceInfoModel> unsharedDevices;


    public FriendDevicesAdapter(Context context, int textViewResourceId, List<PPDeviceInfoModel> objects, int currentFriendshipID) {
        super(context, textViewResourceId);

        mContext = context;
        mFriendshipId = currentFriendshipID;

        // Sized to the input only as a capacity hint; objects must not be null.
        sharedDevices = new ArrayList<PPDeviceInfoModel>(objects.size());
        unsharedDevices = new ArrayList<PPDeviceInfoModel>(objects.size());

        loadDevices(objects);
    }

    public void loadDevices(List<PPDeviceInfoModel> mainList) {

        sharedDevices.clear();
        unsharedDevices.clear();

        this.clear();

        FriendsManager fm = FriendsManager.getInstance();
        PPFriendsInfoModel friend = fm.getFriend(mFriendshipId);

        // If the friend is not found, every kept device goes into the unshared section.
        for (PPDeviceInfoModel sharedDevice : mainList) {

            //Leave out excluded device categories and types
            if (sharedDevice.nDeviceCategory == 18999) {
                continue;
            } else if (sharedDevice.nDeviceType == 10031) {
                continue;
            } else if (sharedDevice.nDeviceType == 1004) {
                continue;
            }

            if (friend != null && friend.canAccessDevice(sharedDevice.sDeviceId)) {
                sharedDevices.add(sharedDevice);
            } else {
                unsharedDevices.add(sharedDevice);
            }
        }

        // A header is added only for a non-empty section, so with no shared devices the list
        // starts with the not-sharing header. Headers are blank device models marked bSeparator,
        // with the header text in sDescription.
        if (sharedDevices.size() > 0) {
            PPDeviceInfoModel sharedHeader = new PPDeviceInfoModel();
            sharedHeader.bSeparator = true;
            sharedHeader.sDescription = mContext.getString(R.string.sharing_these_devices);
            add(sharedHeader);

            addAll(sharedDevices);
        }

        if (unsharedDevices.size() > 0) {
            PPDeviceInfoModel notSharedHeader = new PPDeviceInfoModel();
            notSharedHeader.bSeparator = true;
            notSharedHeader.sDescription = mContext.getString(R.string.not_sharing_these_devices);
            add(notSharedHeader);

            addAll(unsharedDevices);
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final PPFriendInfoActivity activity = (PPFriendInfoActivity)mContext;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final PPDeviceInfoModel sharedDevice = getItem(position);

        // A row is last in its section when it is the final item or the next item is a header.
        // Items H1, d1, d2, H2, d3 make d2 and d3 last, so they get the bottom background.
        boolean isLastItem = position == getCount()-1;
        if (!isLastItem) {
            PPDeviceInfoModel nextItem = getItem(position+1);
            if (nextItem.bSeparator) {
                isLastItem = true;
            }
        }

        View v;

        if (sharedDevice.bSeparator) {
            // Rows and headers use different layouts, and every call inflates a fresh view without
            // checking convertView.
            v = li.inflate(R.layout.device_list_separator, parent, false);
            TextView tvHeaderTitle = (TextView) v.findViewById(R.id.device_list_separator2);
            tvHeaderTitle.setText(sharedDevice.sDescription);
        } else {

            v = li.inflate(R.layout.friends_info_row, parent, false);

            if (isLastItem) {
                v.setBackgroundResource(R.drawable.list_bg_bottom);
            } else {
                v.setBackgroundResource(R.drawable.list_bg);
            }

            TextView ivIcon = (TextView)v.findViewById(R.id.iv_device_icon);
            ivIcon.setTypeface(PPApp.iconTypeface);

            ImageView ivArrow = (ImageView)v.findViewById(R.id.iv_arrow);

            TextView tvDeviceName = (TextView)v.findViewById(R.id.tv_device_name);
            TextView tvDeviceStatus = (TextView)v.findViewById(R.id.tv_device_status);

            final CheckBox cbShare = (CheckBox)v.findViewById(R.id.cb_share);

            String icon = DeviceManager.getInstance().getDeviceIcon(sharedDevice.nDeviceType);
            ivIcon.setText(icon);

            // The user's own phone device gets a fixed glyph in place of its type icon.
            if (sharedDevice.sDeviceId != null && sharedDevice.sDeviceId.equals(PPApp.settings.getPhoneDeviceId(PPApp.settings.getUserId()))) {
                ivIcon.setText("\uEA16");
            }

            final FriendsManager fm = FriendsManager.getInstance();
            final PPFriendsInfoModel friend = fm.getFriend(mFriendshipId);

            tvDeviceName.setText(sharedDevice.sDescription);
            if (friend != null && friend.canAccessDevice(sharedDevice.sDeviceId)) {
                tvDeviceStatus.setText(friend.getSharedDevicesStatus(sharedDevice));
                tvDeviceStatus.setVisibility(View.VISIBLE);
            } else {
                tvDeviceStatus.setVisibility(View.GONE);
            }

            // In edit mode the row itself takes no clicks. The checkbox shows on every bind whether
            // the device is in the manager's shared set. Ticking it sets pendingSave and adds the
            // device to that set, and unticking removes it.
            if (((PPFriendInfoActivity)mContext).editMode) {
                cbShare.setVisibility(View.VISIBLE);
                ivArrow.setVisibility(View.GONE);

                v.setOnClickListener(null);

                cbShare.setChecked(fm.getSelectedDevices().contains(sharedDevice));
                cbShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((PPFriendInfoActivity) mContext).pendingSave = true;
                        CheckBox cb = (CheckBox) v;

                        if (cb.isChecked()) {
                            // bShared on the model is kept in step with the device's place in the
                            // manager's selection.
                            sharedDevice.bShared = true;
                            FriendsManager.getInstance().addSharedDevice(sharedDevice);
                        } else {
                            sharedDevice.bShared = false;
                            FriendsManager.getInstance().removeSharedDevice(sharedDevice);
                        }
                    }
                });

            } else {
                cbShare.setVisibility(View.GONE);
                ivArrow.setVisibility(View.VISIBLE);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is reset first, so it holds exactly this device when the
                        // sharing screen starts.
                        FriendsManager.getInstance().clearSharedDevices();
                        FriendsManager.getInstance().addSharedDevice(sharedDevice);

                        Intent sharingIntent = new Intent(mContext, PPFriendInfoSharingActivity.class);
                        mContext.startActivity(sharingIntent);
                    }
                });
            }
        }

        return v;
}

}
