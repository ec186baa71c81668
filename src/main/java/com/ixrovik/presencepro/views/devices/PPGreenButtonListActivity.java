/*
 * Lists the third-party apps that support the green button. initViews registers this screen's
 * ResponseHandler with CountryManager and asks for the supported apps; onSuccess for request 280
 * keeps only entries whose bGreenButton flag is set and binds them to GreenButtonAdapter, which
 * shows a name, a fixed sign-in label and an icon loaded from the server. Tapping a row opens
 * PPThirdpartyApplicationsWebViewActivity with that app's name and id. The handler stays
 * registered until onDestroy.
 */
package com.ixrovik.presencepro.views.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.widget.imageloader.ImageLoader;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.managers.CountryManager;
import com.ixrovik.virtuoso.models.PPThirdpartyApplicationsModel;
import com.ixrovik.virtuoso.requests.ResponseHandler;

import java.util.ArrayList;

/**
 * PPGreenButtonListActivity
 * This class is use to display list of supported third party apps
 *
 */
public class PPGreenButtonListActivity extends Activity implements ResponseListener {
    private static final String TAG = PPGreenButtonListActivity.class.getSimpleName();
    private ListView listView = null;
    private GreenButtonAdapter adapter = null;
    /**
     * Full list returned by CountryManager, replaced on each successful reply.
     */
    private ArrayList<PPThirdpartyApplicationsModel> thirdPartyApps = null;
    /**
     * Filtered rows shown in the list; the adapter holds this same list object.
     */
    private ArrayList<PPThirdpartyApplicationsModel> greenButtonApps = null;
    private final ActivityStack activityStack = ActivityStack.getInstance();
    private final CountryManager countryManager = CountryManager.getInstance();
    /**
     * Delivers CountryManager replies back to onSuccess and onFailure on this activity.
     */
    private final ResponseHandler handler = new ResponseHandler(this);
    private Button backButton = null;

    /**
     * OnCreate Method
     **/
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.green_button_list);
        initViews();

        // Pushed onto the shared ActivityStack; the gateway video screen calls finishAll on the
        // same stack when sensor setup completes.
        activityStack.push(this);
    }

    /**
     * onPause
     **/
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * onDestroy
     **/
    @Override
    protected void onDestroy() {
        // Registration happens once, in initViews during onCreate; this drops it when the screen is destroyed.
        this.countryManager.unregisterHandler(TAG);
        super.onDestroy();
    }

    /**
     * initViews
     **/
    private void initViews() {

        this.listView = (ListView)findViewById(R.id.lv_greenbutton_utility);
        this.listView.setOnItemClickListener(this.itemClickListener);

        backButton = (Button)findViewById(R.id.btnback);
        backButton.setOnClickListener(this.backClickListener);

        this.thirdPartyApps = new ArrayList<PPThirdpartyApplicationsModel>();
        this.greenButtonApps = new ArrayList<PPThirdpartyApplicationsModel>();

        // Registration comes before the request so its reply reaches this screen's handler.
        this.countryManager.registerHandler(this.handler,TAG);

        /** Request the supported third party apps **/
        this.countryManager.requestSupportedThirdPartyApps(TAG);
    }

    /**
     * onSuccess
     **/
    @Override
    public void onSuccess (int reqId, int arg1, int arg2, Object obj, String tag) {
        // Any reply, whatever its id, dismisses a visible progress dialog.
        if(CommonDialog.isProgressShowing()) {
            CommonDialog.dismissProgressDialog();
        }
        switch(reqId) {
            case 280:{ // REQ_GET_SUPPORTED_THIRD_PARTY_APPS
                this.thirdPartyApps = this.countryManager.getThirdPartyApps();
                // Only entries with bGreenButton set are added to greenButtonApps; e.g. three apps
                // of which one is flagged yield one row.
                for(PPThirdpartyApplicationsModel item:this.thirdPartyApps){
                    if(item.bGreenButton){
                        this.greenButtonApps.add(item);
                    }
                }

                // A new adapter is built on each reply over the filtered list.
                this.adapter = new GreenButtonAdapter(this, this.greenButtonApps);
                this.listView.setAdapter(this.adapter);
                this.adapter.notifyDataSetChanged();

                Logger.debug(TAG, "REQ_PUT_UPDATE_DEVICE SUCCESS");
                break;
            }
        }
    }

    /**
     * onFailure
     **/
    @Override
    public void onFailure(int reqId, int arg1, int arg2, Object obj, String tag) {
        Message msg = this.handler.obtainMessage(reqId, arg1, arg2, obj);
        // A failure only logs, leaving the list without rows.
        switch(reqId) {
            case 280: { // REQ_GET_SUPPORTED_THIRD_PARTY_APPS
                Logger.error(TAG, "REQ_GET_SUPPORTED_THIRD_PARTY_APPS FAILURE");
                break;
            }
        }
        msg.recycle();
    }

    /**
     * OnClickListener
     **/
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick (View v) {
            if(v == backButton) {
                finish();
            }
        }
    };


    /**
     * OnItemClickListener
     **/
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
            try {
                // getItemAtPosition returns GreenButtonAdapter.getItem, the model for that row.
                PPThirdpartyApplicationsModel thirdpartyApps = (PPThirdpartyApplicationsModel) parent.getItemAtPosition(position);
                Intent intent = new Intent(PPGreenButtonListActivity.this,PPThirdpartyApplicationsWebViewActivity.class);
                //pass bundle argument of title and id.
                Bundle BundleInfo = new Bundle();
                // The web view screen receives the app's name under title and its id under id.
                BundleInfo.putString("title", thirdpartyApps.sName);
                BundleInfo.putString("id", thirdpartyApps.sId);
                intent.putExtras(BundleInfo);
                startActivity(intent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * GreenButtonAdapter
     **/
    private class GreenButtonAdapter extends BaseAdapter {

        private Context context = null;
        private LayoutInflater inflater = null;
        private ArrayList<PPThirdpartyApplicationsModel> apps = null;
        /**
         * One loader per adapter, created with the adapter's context.
         */
        public ImageLoader imageLoader;

        public GreenButtonAdapter(Context context, ArrayList<PPThirdpartyApplicationsModel> m_ThirdPartyAppsArrayList) {
            this.context = context;
            this.apps = m_ThirdPartyAppsArrayList;
            this.inflater = LayoutInflater.from(context);
            this.imageLoader = new ImageLoader(this.context);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handler finds the row by position rather than
            // by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View m_View = convertView;
            ViewHolder m_ViewHolder = null;

            // Rows are inflated only when no recycled view is offered; the ViewHolder kept as the
            // tag saves repeated findViewById calls.
            if (m_View == null) {
                m_View = this.inflater.inflate(R.layout.green_button_list_row, null);
                m_ViewHolder = new ViewHolder();
                m_ViewHolder.titleText = (TextView)m_View.findViewById(R.id.tv_title);
                m_ViewHolder.signInText = (TextView)m_View.findViewById(R.id.tv_sign_in);
                m_ViewHolder.thumbImage = (ImageView)m_View.findViewById(R.id.iv_london_hydro_thumb);
                m_View.setTag(m_ViewHolder);
            } else {
                m_ViewHolder = (ViewHolder)m_View.getTag();
            }

            PPThirdpartyApplicationsModel thirdPartyApps = this.apps.get(position);
            m_ViewHolder.titleText.setText(thirdPartyApps.sName);
            m_ViewHolder.signInText.setText(getString(R.string.sign_into_green_button));
            // The icon path from the model is appended to the server base URL.
            m_ViewHolder.iconUrl = PPApp.getServerUrl() + thirdPartyApps.sIcon;

            if(m_ViewHolder.iconUrl != null) {
                // ImageLoader loads the icon from that URL into the row's thumbnail view.
                this.imageLoader.displayImage(m_ViewHolder.iconUrl, m_ViewHolder.thumbImage);
            }
            return m_View;
        }

        /**
         * View Holder
         **/
        private class ViewHolder {
            private TextView titleText = null;
            private TextView signInText = null;
            private ImageView thumbImage = null;
            private String iconUrl = null;
        }
    }
}
