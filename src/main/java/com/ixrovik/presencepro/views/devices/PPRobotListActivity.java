/*
 * Finds a Bluetooth LE robot and stores the address of the strongest device whose name contains
 * "PP RobotARM". If BLE is not supported, a dialog ends the screen. If Bluetooth is off, the
 * system enable prompt is shown first. Scanning then starts on the BluetoothRobotManager
 * singleton, with robotDelegate as its delegate and a progress dialog on screen. When a scan batch
 * contains a match, the screen sets result 3210, shows a toast and calls stopScanAndFinish. That
 * method detaches the delegate, stops the scan and saves the found flag in settings. onDestroy
 * runs the same teardown when the screen closes any other way.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.robot.BluetoothRobotManager;
import com.ixrovik.presencepro.robot.RobotDelegate;
import com.ixrovik.presencepro.robot.ScannedDevice;
import com.ixrovik.presencepro.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PPRobotListActivity extends Activity
{
    /** Constant Values. */
    private static final String TAG = PPRobotListActivity.class.getSimpleName();
	/**
	 * Set to this activity in onCreate; used for the toasts and the progress dialog.
	 */
	private Context context			  = null;
	private Button backButton;
		
	// A matching robot was found.
	private boolean robotFound			  = false;
	/**
	 * Created in initViews before any scan starts, because the delegate writes into it.
	 */
	private List<ScannedDevice> scannedDevices = null;
	private BluetoothRobotManager robotManager = null;
	
    RobotDelegate robotDelegate = new RobotDelegate()
    {
        @Override
        public void onDevicesFound(BluetoothRobotManager manager, List<ScannedDevice> devices)
        {
            Logger.debug(TAG, "robotScanComplete :: size is:" + devices.size());
            
            if (!scannedDevices.contains(devices))
            {
                // The list is replaced by the latest batch, so only that batch is searched.
                scannedDevices.clear();
                scannedDevices.addAll(devices);    
            }
            
            try
            {
                // Among devices named "PP RobotARM" above -100, the strongest is the address kept.
                int lastRSSI = -100;
                
                for (ScannedDevice result : scannedDevices)
                {
                    if (result.getRssi() > lastRSSI)
                    {
                        if (result.getAddress() != null && result.getName().contains("PP RobotARM"))
                        {
                            PPApp.settings.setRobotAddress(result.getAddress());
                            lastRSSI = result.getRssi();
                            robotFound = true;
                        }
                    }
                }
                
                if (robotFound)
                {
                    // Result code 3210 goes back to the launching activity to signal that a robot
                    // was found.
                    setResult(3210);
                    Toast.makeText(context, getString(R.string.connecting_to_presence_360), Toast.LENGTH_SHORT).show();
                    stopScanAndFinish();            
                }
                else
                {
                    // When no match is found, the screen stays open and the scan is not stopped
                    // here.
                    Toast.makeText(context, getString(R.string.failed_to_find_presence_360), Toast.LENGTH_SHORT).show();
                }                    
            }
            catch(IllegalStateException e)
            {
                Toast.makeText(context, getString(R.string.failed_to_find_presence_360), Toast.LENGTH_SHORT).show();
                
                e.printStackTrace();                
            }                        
        }
        
        @Override
        public void onStatusChanged(BluetoothRobotManager manager, int oldStatus, int newStatus)
        {
            Logger.debug(TAG, "robotManagerStatusChanged : status :"+newStatus);                
        }
        
        @Override
        public void onFailed(BluetoothRobotManager manager, int reason)
        {
            Logger.debug(TAG, "robotManagerFailed :reason" +reason);            
        }
        
        @Override
        public void onDeviceFound(BluetoothRobotManager manager, ScannedDevice device)
        {
            Logger.debug(TAG, "robotDeviceFound : device name"+device.getName());            
        }       
    };
        
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_p360_device);
		
		context = this;
		
		initViews();
	}
	
	/** Initialize layout views. */
	private void initViews()
	{   
	    // Sets a single glyph from the app's icon typeface as the icon view's text.
	    setupPresenceIcon();
	    
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back also stops the scan; if a robot was already found, that is saved before the
                // screen closes.
                stopScanAndFinish();
            }
        });
					
		scannedDevices = new ArrayList<ScannedDevice>();
        
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            showBleNotSupportedDialog();           
        }
        else
        {
            // With Bluetooth off, the system enable prompt opens, and its answer comes back to
            // onActivityResult under request code 3113.
            if(!isBluetoothEnabled())
            {
                final Intent m_enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(m_enableBtIntent, 3113);
            }
            else
            {
                robotManager = BluetoothRobotManager.getInstance(true);
                // The delegate is set before startScan, so results from this scan reach
                // robotDelegate.
                robotManager.setDelegate(robotDelegate);
                Logger.debug(TAG,"findRobot");
                robotManager.startScan();
                
                // Any progress dialog already showing is closed first, so a single dialog is on
                // screen during the scan.
                if (CommonDialog.isProgressShowing())
                {
                    CommonDialog.dismissProgressDialog();
                }
                CommonDialog.showProgressDialog(context,true);
            }                    
        }
	}
	
	private void setupPresenceIcon()
	{
	    TextView iconPresence360 = (TextView) findViewById(R.id.iv_presence_360);
	    iconPresence360.setTypeface(PPApp.iconTypeface);	    
	    iconPresence360.setText("\uea7c");
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 3113:
            {
                // Accepting the prompt starts the same scan sequence as initViews; declining
                // closes the screen.
                if (resultCode == Activity.RESULT_OK)
                {
                    robotManager = BluetoothRobotManager.getInstance(true);
                    robotManager.setDelegate(robotDelegate);
                    Logger.debug(TAG,"findRobot");
                    robotManager.startScan();                    
                    
                    if (CommonDialog.isProgressShowing())
                    {
                        CommonDialog.dismissProgressDialog();
                    }
                    CommonDialog.showProgressDialog(context,true);
                }
                else
                {
                    finish();
                }
            }
            break;
            default:
            break;
        }
    }

    /**
     * Method Name: isBluetoothEnabled Description: this method checks if
     * bluetooth is enabled <br>
     * Return: true if the bluetooth is on, else false <br>
     * Exception: NIL.
     */
    private static boolean isBluetoothEnabled()
    {
        // Called only on the branch where the device reports BLE support.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }
    
    private void showBleNotSupportedDialog()
    {
        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so its button is the only way out, and that button
        // closes the screen.
        alt_bld.setMessage(R.string.ble_not_support)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                    }
                });
        final AlertDialog alert = alt_bld.create();
        alert.show();
    }
    
    @Override
    protected void onDestroy()
    {
        // Same teardown as stopScanAndFinish; after that method has run, robotManager is null and
        // the manager block is skipped.
        if (CommonDialog.isProgressShowing())
        {
            CommonDialog.dismissProgressDialog();
        }
        if (null != robotManager)
        {
            robotManager.setAutoFind(false);
            robotManager.setDelegate(null);
            robotManager.stopScan();
            robotManager = null;
        }
        super.onDestroy();
    }
    
    private void stopScanAndFinish()
    {
        if (CommonDialog.isProgressShowing())
        {
            CommonDialog.dismissProgressDialog();
        }
        
        if (null != robotManager)
        {
            robotManager.setAutoFind(false);
            robotManager.setDelegate(null);
            robotManager.stopScan();
        }

        // The manager reference is cleared even when no scan was started.
        robotManager = null;            
        if (robotFound)
        {
            // The saved flag is only ever set to true here, never cleared.
            PPApp.settings.setRobotFound(true);
        }
        finish();
    }
}
