/*
 * Finds robot arms over Bluetooth LE and manages the connection to one of them. Each scan keeps
 * the devices whose name contains "PP RobotARM", one entry per address. Two seconds after a scan
 * starts, a posted task stops it, sorts the hits by signal strength and reports them to the
 * delegate. connect() stops scanning and builds a RobotController on the handler. That
 * controller's connected, lost and RSSI callbacks then drive the status. Every status, failure and
 * result notification is posted through the same handler, so the delegate hears about it after the
 * field has already changed.
 */
package com.ixrovik.presencepro.robot;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;

import com.ixrovik.presencepro.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Singleton that scans for robot arms over Bluetooth LE and owns one RobotController. Status
 * values: 0 initially and after a robot is lost, 1 set by disconnect, 2 while scanning, 3 while
 * connecting, 4 once the current robot reports connected.
 */
@SuppressLint("NewApi")
public class BluetoothRobotManager implements BluetoothAdapter.LeScanCallback
{

	public static final String TAG = BluetoothRobotManager.class.getSimpleName();
	
  private static BluetoothRobotManager instance = null;
  /**
   * Receives every notification; while it is null, events are dropped.
   */
  RobotDelegate delegate;
  boolean autoFind = false;
  boolean reconnectOnWeak = false;
  /**
   * Holds the first failure since the last startScan: 1 robot lost without a user disconnect, 2
   * weak signal, 3 adapter missing or off, 4 scan refused by the adapter.
   */
  int failReason = 0;
  int status = 0;
  /**
   * Set by stopScan; it makes a pending scan thread skip starting and finishScan skip reporting.
   */
  boolean scanStopped = false;
  /**
   * Sorted snapshot of the last finished scan, strongest signal first.
   */
  ArrayList<ScannedDevice> scannedDevices = new ArrayList();
  private RobotController robot;
  private BluetoothAdapter adapter;
  private BluetoothDevice robotDevice;
  private ArrayList<ScannedDevice> foundDevices = new ArrayList();
  /**
   * Addresses already judged during the current scan, so each device is looked at once per scan.
   */
  private ArrayList<String> seenAddresses = new ArrayList();
  
  private Runnable fullScanTask = new Runnable()
  {
    public void run()
    {
      finishScan(true);
    }
  };
  
  private Runnable partialScanTask = new Runnable()
  {
    public void run()
    {
      finishScan(false);
    }
  };
  
  private Runnable startScanTask = new Runnable()
  {
    public void run()
    {
      BluetoothRobotManager.this.startScan();
    }
  };
  Handler handler;

  protected BluetoothRobotManager() {}

  private BluetoothRobotManager(boolean autoFind)
  {
    this.autoFind = autoFind;
    // The Handler binds to the looper of the thread that first calls getInstance, and all posted
    // callbacks run there.
    handler = new Handler();
  }
  
  public void setDelegate(RobotDelegate newDelegate)
  {
    delegate = newDelegate;
  }
  
  public void setAutoFind(Boolean enabled)
  {
    autoFind = enabled.booleanValue();
  }
  
  public int getStatus()
  {
    return status;
  }

  public RobotController getRobot() {
    return robot;
  }

  
  /**
   * autoFind only takes effect on the first call; later calls return the existing instance and
   * ignore the argument.
   */
  public static BluetoothRobotManager getInstance(boolean autoFind)
  {
    if (instance == null) {
      instance = new BluetoothRobotManager(autoFind);
    }
    return instance;
  }
  
  public void disconnect()
  {
    // Status 1 marks the loss as user-requested, so onRobotLost records no fail reason.
    if (robot != null) {
      setStatus(1);
      robot.disconnect();
    }
  }
  
  public void connect(final ScannedDevice device)
  {
    stopScan();
    // A robot that is already connected is disconnected before the new one replaces it.
    if (status == 4)
    {
      // Clearing the field first makes late callbacks from the old controller fail the identity
      // checks.
      robot.disconnect();
      robot = null;
    }
    Logger.debug("Robot Manager","Connecting to robot with ID "+device.getName());
    robotDevice = device.getDevice();
    setStatus(3);
    // robot is assigned later on the handler thread, so getRobot can return null right after
    // connect.
    handler.post(new Runnable()
    {
      public void run()
      {
        BluetoothRobotManager.this.createRobot();
      }
    });
  }
  
  public void scheduleScan(int delayMs)
  {
    // The scan only starts if the status is still 0 or 2 when the task runs; otherwise the
    // scheduled call does nothing.
    handler.postDelayed(startScanTask, delayMs);
  }
  
  public void startScan()
  {
    if ((status == 0) || (status == 2))
    {
      // Clearing the reason lets setFailReason report the next failure.
      failReason = 0;
      if (adapter == null) {
        adapter = BluetoothAdapter.getDefaultAdapter();
      }
      startLeScan(false);
      setStatus(2);
    }
  }
  
  public void stopScan()
  {
    // adapter must already be set by startScan.
    scanStopped = true;
    handler.removeCallbacks(fullScanTask);
    handler.removeCallbacks(partialScanTask);
    handler.removeCallbacks(startScanTask);
    int sdkVersion = Build.VERSION.SDK_INT;
    if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      adapter.stopLeScan(this);
    } else {
      adapter.stopLeScan(this);
    }
  }
  
  private void setStatus(final int newStatus)
  {
    if (newStatus != status)
    {
      // oldStatus is captured before the field changes, so the delegate gets the true transition
      // even though it runs later.
      final int oldStatus = status;
      handler.post(new Runnable()
      {
        public void run()
        {
          BluetoothRobotManager.this.notifyStatusChanged(oldStatus, newStatus);
        }
      });
      status = newStatus;
    }
  }
  
  private void setFailReason(final int reason)
  {
    // Only the first reason is reported until startScan resets it. Example: a weak-signal failure
    // (2) followed by the robot being lost (1) reports just 2.
    if (failReason == 0)
    {
      failReason = reason;
      handler.post(new Runnable()
      {
        public void run()
        {
          BluetoothRobotManager.this.notifyFailed(reason);
        }
      });
    }
  }
  

  
  public void onRobotConnected(RobotController robot)
  {
    // A controller that is no longer current is disconnected instead of changing the
    // status.
    if (robot == this.robot) {
      setStatus(4);
    } else {
      robot.disconnect();
    }
  }
  
  public void onRobotLost(RobotController robot)
  {
    if (robot == this.robot)
    {
      if (this.status != 1) {
        setFailReason(1);
      }
      this.robot = null;
      // The status drops to 0 right after, so the scan that runs 10 s later is accepted.
      scheduleScan(10000);
      setStatus(0);
    }
  }
  
  public void onRobotRssi(RobotController robot, int rssi)
  {
    // The strongest check is -80: a reading of -85 forces a disconnect, while -80 itself does not,
    // and only when reconnectOnWeak is true.
    if ((robot == this.robot) && 
      (rssi < -80) && (reconnectOnWeak))
    {
      setFailReason(2);
      robot.disconnect();
    }
  }
  

  private void startLeScan(final boolean fullScan)
  {
    if ((adapter != null) && (adapter.isEnabled()))
    {
      scanStopped = false;
      if (fullScan) {
        // The finish task fires 2 s after the start, whether or not the scan thread has begun.
        handler.postDelayed(fullScanTask, 2000L);
      } else {
        handler.postDelayed(partialScanTask, 2000L);
      }
      // startLeScan runs on a separate thread, and runLeScan re-checks scanStopped in case
      // stopScan came first.
      new Thread(new Runnable()
      {
        public void run()
        {
          BluetoothRobotManager.this.runLeScan();
        }
      }).start();
      foundDevices.clear();
      seenAddresses.clear();
    }
    else
    {
      setFailReason(3);
    }
  }
  
  private void finishScan(final boolean fullScan)
  {
    // The adapter scan is stopped even when a stop was requested, but results are only reported if
    // it was not.
    adapter.stopLeScan(this);
    if (!scanStopped)
    {
      Collections.sort(foundDevices, new Comparator()
      {
        public int compare(Object arg0, Object arg1)
        {
          return compareByRssi((ScannedDevice)arg0, (ScannedDevice)arg1);
        }
        
        public int compareByRssi(ScannedDevice arg0, ScannedDevice arg1)
        {
          // Sorts in descending order: for -40 and -70 the result is -70 - (-40) = -30, so -40
          // comes first.
          return arg1.getRssi() - arg0.getRssi();
        }
      });
      // scannedDevices is a copy, and the delegate receives a separate copy, so the next scan
      // changes neither.
      scannedDevices = new ArrayList(foundDevices);
      final ArrayList<ScannedDevice> reported = new ArrayList<ScannedDevice>(foundDevices);
      if (!fullScan)
      {
        if (foundDevices.size() > 0)
        {
          final ScannedDevice device = scannedDevices.get(0);
          // Only the strongest hit qualifies, and only above -52: -50 is reported as found, -52 is
          // not.
          if (device.getRssi() > -52) {
            handler.post(new Runnable()
            {
              public void run()
              {
                BluetoothRobotManager.this.notifyDeviceFound(device);
              }
            });
          }
        }
        handler.post(new Runnable()
        {
          public void run()
          {
            BluetoothRobotManager.this.notifyDevicesFound(reported);
          }
        });
        // With autoFind, partial scans repeat every 10 s after each result.
        if (autoFind) {
          scheduleScan(10000);
        }
      }
      else
      {
        handler.post(new Runnable()
        {
          public void run()
          {
            BluetoothRobotManager.this.notifyDevicesFound(reported);
          }
        });
      }
    }
  }
  
  private void runLeScan()
  {
    if (!scanStopped)
    {
      boolean result = adapter.startLeScan(this);
      if (!result) {
        setFailReason(4);
      }
    }
  }
  
  private void createRobot()
  {
    if (robotDevice != null) {
      // The callbacks from the controller are matched against this field.
      robot = new RobotController(this, robotDevice);
    }
  }
  
  private void notifyStatusChanged(int oldStatus, int newStatus)
  {
    if (delegate != null) {
      delegate.onStatusChanged(this, oldStatus, newStatus);
    }
  }
  
  private void notifyFailed(int reason)
  {
    if (delegate != null) {
      delegate.onFailed(this, reason);
    }
  }
  
  private void notifyDeviceFound(ScannedDevice device)
  {
    if (delegate != null) {
      delegate.onDeviceFound(this, device);
    }
  }
  
  private void notifyDevicesFound(ArrayList<ScannedDevice> devices) {
    if (delegate != null) {
      delegate.onDevicesFound(this, devices);
    }
  }

  @Override
  public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
    Logger.debug(TAG,"onLeScan");
    // An address is judged only on its first report, so a device whose name is null at that moment
    // is skipped for the rest of the scan.
    if (!seenAddresses.contains(device.getAddress())) {
      seenAddresses.add(device.getAddress());
      final String sName = device.getName();
      if (sName != null && sName.contains("PP RobotARM")){
        Logger.debug(TAG,"onLeScan : is robot");
        foundDevices.add(new ScannedDevice(device, rssi));
      } else {
        Logger.debug(TAG,"onLeScan :not robot");
      }
    }


  }

}
