/*
 * Lists only the blocked friends from a full friends list, skipping separator entries, and shows
 * each as a row with name and email. Clicking a row asks the hosting blocked-friends screen to
 * offer an unblock for that friendship. Callers pass the whole list, and loadBlockedFriends
 * filters it again each time.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.views.friends.PPFriendsBlockedActivity;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.List;

public class BlockedFriendsAdapter extends ArrayAdapter<PPFriendsInfoModel> {

    private final static String TAG = SearchInviteAdapter.class.getSimpleName();

    private Context mContext;


    /**
     * Rows come from the layout inflated in getView. The context must be the blocked-friends
     * activity, because getView casts it to that type.
     */
    public BlockedFriendsAdapter(Context context, int textViewResourceId, List<PPFriendsInfoModel> friends) {
        super(context, textViewResourceId);
        mContext = context;

        loadBlockedFriends(friends);
    }

    /**
     * Clears the current items before filtering, so calling this again replaces the rows rather
     * than appending to them. An empty input leaves the adapter empty.
     */
    public void loadBlockedFriends(List<PPFriendsInfoModel> mainList) {

        this.clear();

        for (PPFriendsInfoModel friend : mainList) {
            if (!friend.isSeparator() && friend.isBlocked()) {
                this.add(friend);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast throws ClassCastException if the adapter was built with any other context.
        final PPFriendsBlockedActivity activity = (PPFriendsBlockedActivity)mContext;
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.friends_list_row, parent, false);
        }

        TextView tvName = (TextView)v.findViewById(R.id.tv_friend_name);
        TextView tvEmail = (TextView)v.findViewById(R.id.tv_friend_status);

        // Picks the row's background by its place in the list. A single item gets top-and-bottom,
        // the first of several gets top, the last gets bottom, and the rest get plain; with 3
        // items, positions 0, 1 and 2 get top, plain and bottom.
        if (getCount() == 1) {
            v.setBackgroundResource(R.drawable.list_bg_top_bottom);
        } else if (getCount() > 1 && position == 0) {
            v.setBackgroundResource(R.drawable.list_bg_top);
        } else if (getCount() > 1 && position == getCount()-1) {
            v.setBackgroundResource(R.drawable.list_bg_bottom);
        } else {
            v.setBackgroundResource(R.drawable.list_bg);
        }

        final PPFriendsInfoModel item = getItem(position);

        tvName.setText(item.getFullName());
        tvEmail.setText(item.getEmail());

        // The listener is set again on every bind, so a recycled row always unblocks the friend it
        // currently shows.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showUnblockDialog(item.getFriendshipID());
            }
        });

        return v;
    }

}
