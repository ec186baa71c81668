/*
 * Shows email addresses queued for invitation, each row with a ticked checkbox. Unticking removes
 * the address. When no addresses remain, the hosting add-search screen hides its invite header and
 * footer button and relabels its done button as back.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.views.friends.PPFriendsAddSearchActivity;

public class SearchInviteAdapter extends ArrayAdapter<String> {

    private final static String TAG = SearchInviteAdapter.class.getSimpleName();

    private Context mContext;


    public SearchInviteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast needs the adapter to be built with the add-search activity as its context.
        final PPFriendsAddSearchActivity activity = (PPFriendsAddSearchActivity)mContext;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = li.inflate(R.layout.friends_add_search_row, parent, false);
        }

        // Only the final row gets the bottom background; every other row gets the plain one.
        if (position == getCount()-1) {
            convertView.setBackgroundResource(R.drawable.list_bg_bottom);
        } else {
            convertView.setBackgroundResource(R.drawable.list_bg);
        }

        TextView tvEmail = (TextView)convertView.findViewById(R.id.tv_invite_email);
        final CheckBox cbInvite = (CheckBox)convertView.findViewById(R.id.cb_invite);

        final String sEmail = getItem(position);
        tvEmail.setText(sEmail);
        // Every listed address is ticked, because unticking removes it rather than leaving an
        // unchecked row.
        cbInvite.setChecked(true);

        cbInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove drops the first equal string, so when the same address is listed twice,
                // one click removes one copy.
                remove(sEmail);
                if (getCount() == 0) {
                    activity.mInviteHeaderTextView.setVisibility(View.GONE);
                    activity.mDoneButton.setText(R.string.button_back);
                    activity.mFooterDoneButton.setVisibility(View.GONE);
                }
            }
        });

        return convertView;
    }

}
