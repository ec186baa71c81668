/*
 * Lists nearby Kubi devices found by a Bluetooth LE scan and lets the user pick one. Startup
 * checks for BLE support, asks to switch Bluetooth on if it is off (request 3113), then takes the
 * KubiManager instance, attaches scanListener and calls findKubi; onActivityResult starts the same
 * scan once Bluetooth is enabled. The activity and its adapter share one devices list, which
 * scanListener refills and the adapter reads. Tapping a row stores that device's address in the
 * app settings and finishes with result 3112, and onDestroy detaches the listener.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.device.ble.KubiManager;
import com.ixrovik.presencepro.device.ble.KubiManagerListener;
import com.ixrovik.presencepro.device.ble.ScanResult;
import com.ixrovik.presencepro.util.Logger;

import java.util.ArrayList;


public class PPKubiListActivity extends Activity
{

    private Context context = null;
    private ListView listView = null;
    private ViewGroup searchLayout = null;
    private KubiListAdapter adapter = null;
    /**
     * Shared with KubiListAdapter by reference, so refilling this list and calling
     * notifyDataSetChanged is how scan results reach the screen.
     */
    private ArrayList<ScanResult> devices = null;
    /**
     * Stays null until a scan is started, which is why onDestroy checks it before detaching the
     * listener.
     */
    private KubiManager kubiManager=null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kubi_device_list);
        context = this;

        initViews();
    }

    /**
     * Must run after setContentView, because it looks up the views by id and binds the adapter
     * before any scan can report results.
     */
    private void initViews()
    {
        searchLayout = (ViewGroup) findViewById(R.id.lay_kubi_search);
        listView = (ListView) findViewById(R.id.lv_kubi_device);
        listView.setOnItemClickListener(itemClickListener);

        devices = new ArrayList<ScanResult>();
        adapter = new KubiListAdapter(context, devices);
        listView.setAdapter(adapter);


        //Check if the phone supports BLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
        	// Without BLE no scan is started; the only way out is the dialog's dismiss button,
        	// which finishes the activity.
        	showBleUnsupportedDialog();
        }
        else
        {
        	// Check if Bluetooth is enabled and ask to enable it if not
    		if(!isBluetoothEnabled())
    		{
    			Intent m_enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    			// The answer comes back in onActivityResult under the same code 3113, which starts
    			// the scan or closes the screen.
    			startActivityForResult(m_enableBtIntent, 3113);
    		}
    		else
    		{
    			// The same three-step setup as in onActivityResult; both paths must keep setting
    			// the listener before findKubi, or early results would be missed.
    			kubiManager = KubiManager.getInstance(true);
    	        kubiManager.setListener(scanListener);
    	        Logger.debug("PPKubiListActivity", "findKubi");
    	        kubiManager.findKubi();
    		}


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);

    	switch(requestCode)
    	{
    		// Bluetooth enable request
    		case 3113:
    			// Any result other than RESULT_OK, including the user declining the system prompt,
    			// closes the list, since a scan cannot run without Bluetooth.
    			if(resultCode==RESULT_OK)
    			{
    				// Bluetooth enabled successfully.So,Initialise Kubi Manager
    				kubiManager = KubiManager.getInstance(true);
    		        kubiManager.setListener(scanListener);
    		        Logger.debug("PPKubiListActivity", "findKubi");
    		        kubiManager.findKubi();
    			}
    			else
    			{
    				finish();
    			}
    			break;
    		default:
    			break;
    	}
    	
    }
    
    @Override
    protected void onDestroy()
    {
        if (kubiManager != null)
        {
            // Clearing the listener stops the manager from calling back into this finished
            // activity and its views.
            kubiManager.setListener(null);
        }
        super.onDestroy();
    }

    /**
     * Only called once the BLE feature check has passed, so the device is known to report
     * Bluetooth LE support.
     */
    private static boolean isBluetoothEnabled()
	{
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    return bluetoothAdapter.isEnabled();
	}



    private void showBleUnsupportedDialog()
    {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(PPKubiListActivity.this);
        // setCancelable(false) means Back cannot dismiss the dialog, so the button's finish() is
        // the only exit.
        alt_bld.setMessage(R.string.ble_not_support).setCancelable(false).setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            	finish();
            }
        });
        AlertDialog alert = alt_bld.create();
        alert.show();
    }



    private class KubiListAdapter extends BaseAdapter
    {

        private Context context = null;
        private LayoutInflater inflater = null;
        private ArrayList<ScanResult> devices = null;

        public KubiListAdapter(Context context,
                ArrayList<ScanResult> m_KubiSearchResultArrayList)
        {
            super();
            this.context = context;
            this.devices = m_KubiSearchResultArrayList;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount()
        {
            return devices.size();
        }

        @Override
        public Object getItem(int position)
        {
            return devices.get(position);
        }

        /**
         * Every row reports id 0, so the click handler identifies rows by position rather than by
         * id.
         */
        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View m_View = convertView;
            ViewHolder m_ViewHolder = null;

            // Views recycled by the ListView already carry a ViewHolder in their tag, which saves
            // a findViewById call for each row on every scroll.
            if (m_View == null)
            {
                m_View = inflater.inflate(R.layout.kubi_list_row, null);
                m_ViewHolder = new ViewHolder();
                m_ViewHolder.nameView = (TextView) m_View
                        .findViewById(R.id.tv_device_name);
                m_View.setTag(m_ViewHolder);
            }
            else
            {
                m_ViewHolder = (ViewHolder) m_View.getTag();
            }
            ScanResult m_KubiModel = devices.get(position);
            // Each row shows only the device name; the address used on selection is read from the
            // ScanResult at click time.
            m_ViewHolder.nameView.setText(m_KubiModel.getDeviceName());
            return m_View;
        }


        private class ViewHolder
        {

            private TextView nameView = null;

        }

    }


    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {
            try
            {
                // getItemAtPosition goes through the adapter's getItem, so it returns the
                // ScanResult held in the shared devices list.
                ScanResult m_KubiSearchResult = (ScanResult) parent
                        .getItemAtPosition(position);
                if (m_KubiSearchResult != null
                        && m_KubiSearchResult.getDeviceAddress() != null)
                {
                	// The chosen address is kept in the app-wide settings instead of being put in
                	// the result Intent; the caller receives only the code 3112.
                	PPApp.settings.setKubiAddress(m_KubiSearchResult.getDeviceAddress());

                	setResult(3112);
                    finish();
                }
                else
                {
                    // Shown when the row has no ScanResult or the ScanResult has no address, and
                    // the list stays open so another device can be chosen.
                    Toast.makeText(context, "failed to add Kubi", Toast.LENGTH_SHORT)
                            .show();
                }

            }
            catch (IllegalStateException e)
            {
                Toast.makeText(context, "failed to add Kubi", Toast.LENGTH_SHORT)
                        .show();
                e.printStackTrace();
            }

        }
    };

    KubiManagerListener scanListener = new KubiManagerListener()
    {

        @Override
        public void onStatusChanged(KubiManager manager, int oldStatus, int newStatus)
        {
            Logger.debug("PPKubiListActivity", "kubiManagerStatusChanged : status :" + newStatus);
        }

        @Override
        public void onDevicesFound(KubiManager manager,ArrayList<ScanResult> m_KubiSearchResultArray)
        {
            Logger.debug("PPKubiListActivity", "kubiScanComplete :: size is:"
                    + m_KubiSearchResultArray.size());
            // The list is cleared and refilled from the latest batch rather than appended to, so
            // it mirrors the most recent scan.
            if (!devices.contains(m_KubiSearchResultArray))
            {
            	devices.clear();
            	devices.addAll(m_KubiSearchResultArray);
            }
            Logger.debug("PPKubiListActivity", "kubiScanComplete :: size copy :" + devices.size());
            // The search layout stays visible while a batch is empty; once any device has been
            // found, the list takes its place.
            if (devices.size() > 0)
            {
                searchLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onDeviceFound(KubiManager manager, ScanResult scanResult)
        {
            // Single finds are only logged; the list changes only when a whole batch arrives
            // through onDevicesFound.
            Logger.debug("PPKubiListActivity", "kubiDeviceFound : device name"
                    + scanResult.getDeviceName());
        }

        @Override
        public void onFailed(KubiManager manager, int reason)
        {
            // A failure is only logged, so the search layout stays on screen and no error is shown
            // to the user.
            Logger.debug("PPKubiListActivity", "kubiManagerFailed :reason" + reason);

        }
    };


}
