/*
 * Renders each connection-settings entry as a cloud title followed by one clickable row per server
 * host. Clicking a host passes an https URL for it to the hosting dynamic-URL settings screen.
 * Repeated hosts that sit next to each other collapse into one row, and the last server row added
 * gets a bottom background.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.views.PPDynamicUrlSettingActivity;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;

import java.util.List;

public class ConnectionSettingsAdapter extends ArrayAdapter<PPConnectionSettingsModel> {

    private final static String TAG = ConnectionSettingsAdapter.class.getSimpleName();

    private Context mContext;

    public ConnectionSettingsAdapter(Context context, int textViewResourceId, List<PPConnectionSettingsModel> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        PPConnectionSettingsModel item = getItem(position);

        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view is inflated on every call and convertView is not reused, so server rows
        // from an earlier bind never add up inside llClouds.
        View v = vi.inflate(R.layout.dynamic_url_row, null);
        LinearLayout llClouds = (LinearLayout)v.findViewById(R.id.ll_clouds);

        TextView tvCloudName = (TextView)v.findViewById(R.id.tv_cloud_title);

        tvCloudName.setText(item.getName());

        // Each host is compared only with the previous one, so hosts A, A, B, A give rows A, B, A.
        String lastHost = "";
        View vwServerRow = null;

        for (PPServerInformationModel server : item.getServerInformation()) {
            final String sHost = server.getHost();

            //Only add if not the same host as the previous one
            if (!lastHost.equals(sHost)) {
                lastHost = sHost;

                vwServerRow = vi.inflate(R.layout.dynamic_url_row_server, null);
                TextView tvServerURL = (TextView)vwServerRow.findViewById(R.id.tv_server);
                tvServerURL.setText(sHost);

                vwServerRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "https://" + sHost;
                        PPDynamicUrlSettingActivity parent = (PPDynamicUrlSettingActivity) mContext;
                        parent.selectServer(url);
                    }
                });

                llClouds.addView(vwServerRow);
            }
        }

        // vwServerRow holds the last row added. It stays null when the entry has no servers, and
        // then no background is set.
        if (vwServerRow != null) {
            vwServerRow.setBackgroundResource(R.drawable.selector_bottom);
        }

        return v;
    }

}
