/*
 * Receives the manager's events: the sorted scan results, the strongest nearby robot, failure
 * reason codes and status transitions with their old and new values.
 */
package com.ixrovik.presencepro.robot;

import java.util.List;

public interface RobotDelegate
{
  void onDevicesFound(BluetoothRobotManager manager, List<ScannedDevice> devices);
  
  void onDeviceFound(BluetoothRobotManager manager, ScannedDevice device);
  
  void onFailed(BluetoothRobotManager manager, int reason);
  
  void onStatusChanged(BluetoothRobotManager manager, int oldStatus, int newStatus);
}
