/*
 * Builds a friends list with three sections from a flat input of separator items and friends:
 * friends currently shared to, friends with devices, and friends not currently shared to, under
 * the separator with header code 2. Each separator keeps a separatorEnd index, the position where
 * the next friend of its section is inserted, and every insert moves the ends of that section and
 * all later ones. A friend can appear in more than one section. After loading, the first two
 * sections are removed if they hold only their header, and getView uses the separator ends to
 * choose each row's status text and click target.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.views.friends.PPFriendInfoActivity;
import com.ixrovik.presencepro.views.friends.PPFriendSharingWithMeActivity;
import com.ixrovik.virtuoso.managers.FriendsManager;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.List;

public class FriendsListAdapter extends ArrayAdapter<PPFriendsInfoModel> {

    private final static String TAG = FriendsListAdapter.class.getSimpleName();
    private Context mContext;

    private int mCount = 0;

    private PPFriendsInfoModel mSharedSeparator = null;
    private PPFriendsInfoModel mFriendSeparator = null;
    private PPFriendsInfoModel mOwnSeparator = null;

    public FriendsListAdapter(Context context, int textViewResourceId, List<PPFriendsInfoModel> objects) {
        super(context, textViewResourceId);
        mContext = context;

        loadFriends(objects);
    }

    public void loadFriends(List<PPFriendsInfoModel> mainList) {

        // Separators take their places in input order, and each gets an end one past its own slot.
        // Friends must come after all three separators, because inserting reads each separator's
        // end.
        int position = 0;

        this.clear();

        for (PPFriendsInfoModel friend : mainList) {

            if (friend.isSeparator()) {
                this.add(friend);

                //Keep track of the separator items so we can easily determine which sections and items are sharedTo/FriendDevices/ownDevices
                int sepHeader = friend.getSeparatorHeader();
                // Header codes 0, 1 and 2 map to the shared, friend-devices and last separators
                // respectively.
                switch (sepHeader) {
                    case 1:
                        mFriendSeparator = friend;
                        position++;
                        mFriendSeparator.setSeparatorEnd(position);
                        break;
                    case 2:
                        mOwnSeparator = friend;
                        position++;
                        mOwnSeparator.setSeparatorEnd(position);
                        break;
                    case 0:
                        mSharedSeparator = friend;
                        position++;
                        mSharedSeparator.setSeparatorEnd(position);
                        break;
                }

                continue;
            }

            //Blocked friends are left out
            if (!friend.isBlocked()) {

                // After an insert, the end of that section and of every later section goes up by
                // one, because all later items move down a slot. Input sep0, sep1, sep2 and then a
                // friend who is shared to and has devices gives sep0, f, sep1, f, sep2 with ends
                // 2, 4 and 5.
                if (friend.isCurrentlySharedTo()) {
                    this.insert(friend, mSharedSeparator.getSeparatorEnd());
                    mSharedSeparator.updateSeparatorEnd();
                    mFriendSeparator.updateSeparatorEnd();
                    mOwnSeparator.updateSeparatorEnd();
                }

                if (friend.getFriendDevicesCount() > 0) {
                    this.insert(friend, mFriendSeparator.getSeparatorEnd());
                    mFriendSeparator.updateSeparatorEnd();
                    mOwnSeparator.updateSeparatorEnd();
                }

                // A friend that is shared to never goes into the last section; all other
                // non-blocked friends do.
                if (!friend.isCurrentlySharedTo()) {
                    this.insert(friend, mOwnSeparator.getSeparatorEnd());
                    mOwnSeparator.updateSeparatorEnd();
                }

                position++;
            }

        }

        //If there are no other items except the separator
        // remove it from the list
        if (mSharedSeparator != null) {
            position = getPosition(mSharedSeparator);
            if (mSharedSeparator.getSeparatorEnd() - position == 1) {
                mSharedSeparator.setSeparatorEnd(-1);

                remove(mSharedSeparator);
                mFriendSeparator.setSeparatorEnd(mFriendSeparator.getSeparatorEnd()-1);
                mOwnSeparator.setSeparatorEnd(mOwnSeparator.getSeparatorEnd()-1);
            }
        }

        //If there are no other items except the separator
        // remove it from the list
        if (mFriendSeparator != null) {
            position = getPosition(mFriendSeparator);
            if (mFriendSeparator.getSeparatorEnd() - position == 1) {
                mFriendSeparator.setSeparatorEnd(-1);

                remove(mFriendSeparator);
                mOwnSeparator.setSeparatorEnd(mOwnSeparator.getSeparatorEnd()-1);
            }
        }
    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PPFriendsInfoModel nextItem = null;

            View view = convertView;

            // Same last-in-section test as the device list: the final item, or the item just
            // before a separator.
            boolean isLastItem = position == getCount()-1;
            if (!isLastItem) {
                nextItem = getItem(position+1);
                if (nextItem.isSeparator()) {
                    isLastItem = true;
                }
            }

                final PPFriendsInfoModel item = getItem(position);
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (item.isSeparator()) {

                    // nextItem is null only for the final position, so a separator with nothing
                    // after it is inflated with visibility GONE.
                    if (nextItem != null) {

                        view = vi.inflate(R.layout.common_list_seperator, null);
                        view.setVisibility(View.VISIBLE);

                        TextView tvName = (TextView) view.findViewById(R.id.tv_separator_title);

                        tvName.setText(mContext.getString(item.getSeparatorHeaderResourceID()));
                    } else {
                        view = vi.inflate(R.layout.common_list_seperator, null);
                        view.setVisibility(View.GONE);
                    }

                } else {

                    view = vi.inflate(R.layout.friends_list_row, null);

                    TextView tvName = (TextView) view.findViewById(R.id.tv_friend_name);
                    TextView tvStatus = (TextView) view.findViewById(R.id.tv_friend_status);

                    if (isLastItem) {
                        view.setBackgroundResource(R.drawable.list_bg_bottom);
                    } else {
                        view.setBackgroundResource(R.drawable.list_bg);
                    }

                    tvName.setText(item.getFullName());

                    // The section is found by comparing position with the separator ends in order.
                    // With ends 2 and 4 from the load example, position 1 falls in the shared
                    // section and position 3 in the friend-devices section. The shared and last
                    // sections open the friend info screen, and the middle section opens the
                    // sharing-with-me screen. Every click first stores the friendship id in
                    // FriendsManager as the current one.
                    if (position <= mSharedSeparator.getSeparatorEnd()) {
                        tvStatus.setText(item.getOwnDevicesStatus());

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FriendsManager.getInstance().setCurrentFriendshipId(item.getFriendshipID());
                                Intent i = new Intent(mContext, PPFriendInfoActivity.class);
                                mContext.startActivity(i);
                            }
                        });
                    } else if (position <= mFriendSeparator.getSeparatorEnd()) {
                        tvStatus.setText(item.getFriendDevicesStatus());

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FriendsManager.getInstance().setCurrentFriendshipId(item.getFriendshipID());
                                Intent i = new Intent(mContext, PPFriendSharingWithMeActivity.class);
                                mContext.startActivity(i);
                            }
                        });
                    } else {
                        tvStatus.setText(item.getOwnDevicesStatus());

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FriendsManager.getInstance().setCurrentFriendshipId(item.getFriendshipID());
                                Intent i = new Intent(mContext, PPFriendInfoActivity.class);
                                mContext.startActivity(i);
                            }
                        });
                    }
                }

            return view;
        }

}
