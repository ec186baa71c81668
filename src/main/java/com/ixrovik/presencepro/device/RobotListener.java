package com.ixrovik.presencepro.device;

/**
 * Robot movement notifications; isFrontCamera reports which camera the implementer uses.
 */
public interface RobotListener {
    void onRobotMoving();
    void onRobotStopped();
    void onRemoteCommand();
    boolean isFrontCamera();
}
