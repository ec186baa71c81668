/*
 * Drives a two-axis pan/tilt robot over Bluetooth LE: the constructor opens a GATT connection,
 * service discovery caches the characteristics and turns on notifications for the six motor
 * status, position and max characteristics, and every outgoing command is a byte array handed to
 * the inherited write queue. Before `ready`, notifications only fill six "seen" flags; once all
 * six have arrived, a calibration sequence starts and moves `calibrationState` from -1 through 1
 * (measure step sizes), 2 and 3 (bow moves) to 0 (ready). `motionHandler` sequences these steps,
 * and nearly every scheduling call first clears all of its pending callbacks, so only the most
 * recently scheduled step survives. Move requests from `onMoveCommand` and `moveToVantage` are
 * accepted only in state 0, and `moveToTarget` turns them into large and small step command pairs.
 * RSSI is polled every 10 seconds and reported to the manager, along with connect, ready and lost
 * events.
 */
package com.ixrovik.presencepro.robot;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.ixrovik.presencepro.device.GattWriteQueue;
import com.ixrovik.presencepro.device.RobotListener;
import com.ixrovik.presencepro.util.Logger;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * This object is the GATT callback passed to `connectGatt` and also the default `RobotListener`,
 * so listener events only log until `setListener` installs another listener.
 */
public class RobotController extends GattWriteQueue implements SensorEventListener, RobotListener {

    private static final String TAG = RobotController.class.getSimpleName();

    private Context context;
    BluetoothDevice device;
    private BluetoothGattService robotService;
    private BluetoothGattService motorService;
    private BluetoothGattService extraService;

    private BluetoothGattCharacteristic controlChar;
    private BluetoothGattCharacteristic statusChar;
    private BluetoothGattCharacteristic moveChar;
    private BluetoothGattCharacteristic stopChar;
    private BluetoothGattCharacteristic rebootChar;

    private BluetoothGattCharacteristic hStatusChar;
    private BluetoothGattCharacteristic hPositionChar;
    private BluetoothGattCharacteristic vStatusChar;
    private BluetoothGattCharacteristic vPositionChar;
    private BluetoothGattCharacteristic vMaxChar;
    private BluetoothGattCharacteristic hMaxChar;
    private BluetoothGattCharacteristic commandChar;
    private BluetoothGattCharacteristic configChar;
    private BluetoothGattCharacteristic infoChar;

    private BluetoothGattCharacteristic inputChar;

    BluetoothRobotManager manager;
    private Handler motionHandler;
    private Handler gattHandler;

    /**
     * Calibration phase: -1 means not calibrated or restarting, 1 means measuring step sizes, 2
     * means the bow-down move is pending, 3 means the bow-up move is pending, and 0 means ready.
     * Only state 0 accepts move commands.
     */
    private int calibrationState = -1;
    /**
     * Last horizontal motor status: -1 until the first status is handled after `ready`, 0 stopped,
     * 1 or 2 turning, 8 calibrating. `advanceCalibration` treats -1 as not known yet.
     */
    private int horizontalState = -1;
    private int verticalState = -1;
    /**
     * Axis range in position units, taken from the max notifications. Only positive values are
     * stored, and `rebootMotor` resets both ranges to 0, which makes `continueInitialization` wait
     * for fresh values.
     */
    private int maxHorizontal;
    private int maxVertical;
    /**
     * Position distance covered by one large or one small step, measured by `startCalibration`.
     * `moveToTarget` refuses to run unless both are positive.
     */
    private int largeStep;
    private int smallStep;
    /**
     * Last known motor positions: -1 until known, set from position notifications, and forced to 0
     * by `beginCalibration` and by `bowUp` (vertical only).
     */
    private int currentHorizontal = -1;
    private int currentVertical = -1;
    private int previousState = -1;
    private int pendingState = -1;
    /**
     * Goal positions written by `onMoveCommand`, `moveToVantage` and the calibration steps, and
     * consumed by `moveToTarget`.
     */
    private int targetHorizontal = 0;
    private int targetVertical = 0;

    /**
     * `onMoveCommand` ignores requests while this is true; `continueInitialization` clears it
     * while waiting for max values.
     */
    boolean calibrating;
    /**
     * True from `startCalibration` until both step sizes have been captured; the status handlers
     * read the stopped position only while it is set.
     */
    boolean awaitingStepCapture = false;
    /**
     * Makes the ready notification from `continueInitialization` fire once per calibration cycle;
     * `rebootMotor` clears it.
     */
    boolean readySent = false;

    RobotListener listener = this;
    /**
     * Stays 0 until the first `beginCalibration`, so `isCalibrationStale` reports stale before any
     * calibration has run.
     */
    private long lastCalibrationMillis = 0;

    /**
     * Re-posted by `onReadRemoteRssi`, which forms a 10 s RSSI polling loop on `gattHandler`.
     */
    private final Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            requestRssi();
        }
    };
    /**
     * Each flag is set by the first notification from its characteristic before `ready`; all six
     * must be set for `onCharacteristicChanged` to switch to normal operation.
     */
    boolean horizontalStatusSeen = false;
    boolean horizontalPosSeen = false;
    boolean horizontalMaxSeen = false;
    boolean verticalStatusSeen = false;
    boolean verticalPosSeen = false;
    boolean verticalMaxSeen = false;
    /**
     * Gates `handleCalibrationValue`, `onMoveCommand` and `moveToTarget`.
     */
    boolean ready = false;

    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it makes the peripheral start sending notifications.
     */
    protected static final UUID CLIENT_CONFIG_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    int rssi;
    private boolean connectedFlag = false;
    private final float DEFAULT_SPEED = 0.89f;
    private float pan = 0;
    private float tilt = 0;
    private float panSpeed = 0;
    private float tiltSpeed = 0;

    /**
     * Connects with autoConnect false and a null context. The no-argument `Handler` constructor
     * binds both handlers to the calling thread's Looper, so the constructor must run on a thread
     * that has one.
     */
    public RobotController(BluetoothRobotManager manager, BluetoothDevice device) {
        this.device = device;
        this.manager = manager;
        gattHandler = new Handler();
        motionHandler = new Handler();
        // Stores the result in the `gatt` field inherited from the write queue; connection events
        // then arrive at `onConnectionStateChange`.
        gatt = device.connectGatt(null, false, this);
    }

    private void onAttached(){

    }

    public void detach(Context ctx) {
    }

    private void prepareMove(){
    }

    private void prepareReady(){
    }

    /**
     * Stores the context and runs the attach hook; nothing else in the class reads `context`.
     */
    public void attach(Context ctx) {
        context = ctx;
        onAttached();
    }

    /**
     * A null argument keeps the current listener, so `listener` is never set to null here.
     */
    public void setListener(RobotListener listener) {
        if (listener != null) this.listener = listener;
    }

    /**
     * The default listener methods only log, at error level.
     */
    @Override
    public void onRobotMoving() {
        Logger.error(TAG, "Robot is moving...");
    }

    @Override
    public void onRobotStopped() {
        Logger.error(TAG, "Robot stopped moving.");
    }

    @Override
    public void onRemoteCommand() {
        Logger.error(TAG, "Robot received remote command.");
    }

    /**
     * With the default listener, `onMoveCommand` always takes the front-camera vertical branches.
     */
    @Override
    public boolean isFrontCamera() {
        return true;
    }

    public String getDeviceName(){
        return device.getName();
    }

    /**
     * Uses `DEFAULT_SPEED` with smoothing on.
     */
    public void moveArm(float pan, float tilt) {
        moveArmWithSpeed(pan, tilt, DEFAULT_SPEED, true);
    }

    /**
     * Records `pan` and `tilt` only; `speed` and `smooth` are logged but not stored.
     */
    public void moveArmWithSpeed(float pan, float tilt, float speed, boolean smooth) {
        Logger.debug(TAG, "Moving Robot ARM: pan %1$f tilt %2$f speed %3$f smooth %4$b", pan, tilt, speed, smooth);
        this.pan = pan;
        this.tilt = tilt;
    }

    /**
     * Queues the wake write to the input characteristic first, then disconnects 1 s later on
     * `gattHandler`.
     */
    public void disconnect() {
        Logger.debug(TAG, "Disconnecting from robot.");
        wakeRobot();
        // Captures the current GATT object so the delayed disconnect targets it even if the field
        // is reassigned in the meantime.
        final BluetoothGatt superGatt = gatt;
        gattHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                superGatt.disconnect();
            }
        }, 1000);
        return;
    }

    /**
     * The result arrives asynchronously in `onReadRemoteRssi`.
     */
    private void requestRssi() {
        gatt.readRemoteRssi();
    }

    /**
     * Can run twice per connection: once after service discovery and once when calibration first
     * reaches the ready state.
     */
    private void notifyManagerReady(){
        if (manager != null){
            manager.onRobotConnected(this);
        }
    }

    /**
     * `status` is not checked. A connect triggers service discovery; a disconnect reports the loss
     * to the manager.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Logger.debug("Robot", "Robot connected.");
            this.gatt = gatt;
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            manager.onRobotLost(this);
            Logger.debug("Robot", "Robot disconnected.");
        }
    }

    /**
     * Interface fields are implicitly static and final, so these act as constants grouped by
     * service.
     */
    private interface PositionServiceUuids {
        public UUID SERVICE_UUID = UUID.fromString("00001016-d102-11e1-9b23-00025b00a5a5");
        public UUID CONTROL_UUID = UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5");
        public UUID STATUS_UUID = UUID.fromString("00001018-d102-11e1-9b23-00025b00a5a5");
        public UUID MOVE_UUID = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
        public UUID STOP_UUID = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
        public UUID REBOOT_UUID = UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5");
    }

    private interface MotorServiceUuids {
        public UUID SERVICE_UUID = UUID.fromString("0000d000-d102-11e1-9b23-00025b00a5a5");
        public UUID H_STATUS_UUID = UUID.fromString("0000d001-d102-11e1-9b23-00025b00a5a5");
        public UUID H_POSITION_UUID = UUID.fromString("0000d002-d102-11e1-9b23-00025b00a5a5");
        public UUID V_STATUS_UUID = UUID.fromString("0000d003-d102-11e1-9b23-00025b00a5a5");
        public UUID V_POSITION_UUID = UUID.fromString("0000d004-d102-11e1-9b23-00025b00a5a5");
        public UUID COMMAND_UUID = UUID.fromString("0000d005-d102-11e1-9b23-00025b00a5a5");
        public UUID CONFIG_UUID = UUID.fromString("0000d006-d102-11e1-9b23-00025b00a5a5");
        public UUID INFO_UUID = UUID.fromString("0000d007-d102-11e1-9b23-00025b00a5a5");
        public UUID H_MAX_UUID = UUID.fromString("0000d008-d102-11e1-9b23-00025b00a5a5");
        public UUID V_MAX_UUID = UUID.fromString("0000d009-d102-11e1-9b23-00025b00a5a5");
    }

    private interface AuxServiceUuids {
        public UUID SERVICE_UUID = UUID.fromString("0000ab14-d102-11e1-9b23-00025b00a5a5");
        public UUID INPUT_UUID = UUID.fromString("0000ab15-d102-11e1-9b23-00025b00a5a5");
    }

    /**
     * Queues only the descriptor write. Android also needs `setCharacteristicNotification` on the
     * local side, which `onServicesDiscovered` calls after each of these.
     */
    public void enableNotifications(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor desc = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        queueDescriptorWrite(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Caches the services and characteristics, turns on notifications for the six motor values,
     * and either disconnects (when a service is missing) or reports the robot to the manager.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            robotService = gatt.getService(PositionServiceUuids.SERVICE_UUID);
            motorService = gatt.getService(MotorServiceUuids.SERVICE_UUID);
            extraService = gatt.getService(AuxServiceUuids.SERVICE_UUID);

            if (robotService != null) {
                controlChar = robotService.getCharacteristic(PositionServiceUuids.CONTROL_UUID);
                statusChar = robotService.getCharacteristic(PositionServiceUuids.STATUS_UUID);
                moveChar = robotService.getCharacteristic(PositionServiceUuids.MOVE_UUID);
                stopChar = robotService.getCharacteristic(PositionServiceUuids.STOP_UUID);
                rebootChar = robotService.getCharacteristic(PositionServiceUuids.REBOOT_UUID);
            }

            if (motorService != null) {
                hStatusChar = motorService.getCharacteristic(MotorServiceUuids.H_STATUS_UUID);
                // Each descriptor write goes through the queue, while the local notification flag
                // is set at once; the order of the six pairs is the order in which the queue sends
                // the writes.
                enableNotifications(hStatusChar);
                gatt.setCharacteristicNotification(hStatusChar, true);
                hPositionChar = motorService.getCharacteristic(MotorServiceUuids.H_POSITION_UUID);
                enableNotifications(hPositionChar);
                gatt.setCharacteristicNotification(hPositionChar, true);
                vStatusChar = motorService.getCharacteristic(MotorServiceUuids.V_STATUS_UUID);
                enableNotifications(vStatusChar);
                gatt.setCharacteristicNotification(vStatusChar, true);
                vPositionChar = motorService.getCharacteristic(MotorServiceUuids.V_POSITION_UUID);
                enableNotifications(vPositionChar);
                gatt.setCharacteristicNotification(vPositionChar, true);
                vMaxChar = motorService.getCharacteristic(MotorServiceUuids.V_MAX_UUID);
                enableNotifications(vMaxChar);
                gatt.setCharacteristicNotification(vMaxChar, true);
                hMaxChar = motorService.getCharacteristic(MotorServiceUuids.H_MAX_UUID);
                enableNotifications(hMaxChar);
                gatt.setCharacteristicNotification(hMaxChar, true);
                // Command, config and info are used only for writes or not at all, so they get no
                // notifications.
                commandChar = motorService.getCharacteristic(MotorServiceUuids.COMMAND_UUID);
                configChar = motorService.getCharacteristic(MotorServiceUuids.CONFIG_UUID);
                infoChar = motorService.getCharacteristic(MotorServiceUuids.INFO_UUID);
            }

            if (extraService != null) {
                inputChar = extraService.getCharacteristic(AuxServiceUuids.INPUT_UUID);
            }

            // All three services are required; if any one is missing, the manager is asked to
            // disconnect.
            if (robotService == null || motorService == null || extraService == null) {
                manager.disconnect();
            } else if (manager != null) {
                Logger.debug(TAG, "ROBOT initialization started...");
                // The first ready report and the first RSSI read run on `gattHandler` rather than
                // inside the GATT callback.
                gattHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyManagerReady();
                        requestRssi();
                    }
                });
            }

        } else {
            Logger.error("Robot", "Unable to discover services.");
        }
    }

    /**
     * Reports a successful reading to the manager. The next poll is always scheduled, whatever the
     * status.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.rssi = rssi;
            Logger.debug("Robot", "Robot RSSI (%d) successfully updated.", rssi);
            manager.onRobotRssi(this, rssi);
        }
        // Removing the pending poll before re-posting keeps exactly one poll queued, even if reads
        // overlap.
        gattHandler.removeCallbacks(rssiRunnable);
        gattHandler.postDelayed(rssiRunnable, 10000);
    }

    /**
     * Splits a flat byte array into two-byte commands and queues each one as its own write. For
     * example, {0x43,0x39,0x43,0x32} becomes two writes, {0x43,0x39} and then {0x43,0x32}.
     */
    private void writeCommands(byte[] commands) {
        if (commands != null && commands.length > 0) {

            for (int idx = 0; idx < commands.length; idx = idx + 2) {
                byte[] data = {commands[idx], commands[idx + 1]};
                Logger.debug(TAG, "write data {%s} to characteristic: %s", data, commandChar);
                super.queueCharacteristicWrite(commandChar, data);
            }
        }
    }

    public int getCalibrationState() {
        return calibrationState;
    }


    /**
     * Runs after every notification. Before `ready` it only logs; afterwards it uses
     * `calibrationState` to decide when a move counts as finished and schedules
     * `continueInitialization`.
     */
    private void handleCalibrationValue(BluetoothGattCharacteristic characteristic){

        UUID currentUUID = characteristic.getUuid();
        // The parsed value is only logged here.
        int iValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        Logger.debug(TAG, "UUID: %s, Value: %d", currentUUID.toString(), iValue);

        if (!ready) {
            return;
        }

        // `scheduleFinishMoving` clears `motionHandler` and re-posts, so a stream of notifications
        // keeps pushing the finish back until 1 s after the last one. It also drops any other
        // pending callback, including the 30 s watchdog posted by `moveToTarget`.
        switch (calibrationState) {
            case 0:  // Ready
                scheduleFinishMoving(1000);
                break;
            case 1:  // StepSizes, only once back at home position
                if (currentHorizontal == 0 && currentVertical == 0 && !awaitingStepCapture) {
                    scheduleFinishMoving(1000);
                }
                break;
            case 2:  // BowDown
            case 3:  // BowUp
                if (horizontalState == 0 && verticalState == 0) {
                    scheduleFinishMoving(1000);
                }
                break;
        }


    }

    /**
     * Records the horizontal status and, during step measurement, captures the large step size.
     * Synchronized together with `handleVerticalStatus`, since both read and write the step
     * fields.
     */
    private synchronized void handleHorizontalStatus(int value) {
        switch (value) {
            case 0:
                Logger.debug(TAG, "Horizontal Stop");
                horizontalState = value;
                // The horizontal position at the first stop after `startCalibration` becomes
                // `largeStep`. For example, a stop at 120 with `smallStep` already 20 sets
                // `largeStep` to 120, clears `awaitingStepCapture` and schedules the finish.
                if (awaitingStepCapture && largeStep == 0) {
                    largeStep = currentHorizontal;
                    Logger.debug(TAG, "Captured LARGE step size of: %d", largeStep);
                    if (smallStep > 0) {
                        awaitingStepCapture = false;
                        scheduleFinishMoving(1000);
                    }
                }
                break;
            case 1:
                Logger.debug(TAG, "Rotating Clockwise");
                horizontalState = value;
                listener.onRobotMoving();
                break;
            case 2:
                Logger.debug(TAG, "Rotating Counter Clockwise");
                horizontalState = value;
                listener.onRobotMoving();
                break;
            case 8:
                Logger.debug(TAG, "Horizontal Motor Calibrating");
                horizontalState = value;
                listener.onRobotMoving();
                break;
            // Any status other than 0, 1, 2 or 8 is treated as stopped and nudges calibration
            // forward.
            default:
                Logger.debug(TAG, "Horizontal Motor Status UNKNOWN (%d)", value);
                horizontalState = 0;
                advanceCalibration();
                break;
        }
    }


    /**
     * Mirrors `handleHorizontalStatus`, except that a stop during step measurement captures
     * `smallStep` from the vertical position.
     */
    private synchronized void handleVerticalStatus(int value) {
        switch (value) {
            case 0:
                Logger.debug(TAG, "Vertical Stop");
                verticalState = value;
                if (awaitingStepCapture && smallStep == 0) {
                    smallStep = currentVertical;
                    Logger.debug(TAG, "Captured SMALL step size of: %d", smallStep);
                    if (largeStep > 0) {
                        awaitingStepCapture = false;
                        scheduleFinishMoving(1000);
                    }
                }
                break;
            case 1:
                Logger.debug(TAG, "Rotating Upward");
                verticalState = value;
                listener.onRobotMoving();
                break;
            case 2:
                Logger.debug(TAG, "Rotating Downward");
                verticalState = value;
                listener.onRobotMoving();
                break;
            case 8:
                Logger.debug(TAG, "Vertical Motor Calibrating");
                verticalState = value;
                listener.onRobotMoving();
                break;
            default:
                Logger.debug(TAG, "Vertical Motor Status UNKNOWN (%d)", value);
                verticalState = 0;
                advanceCalibration();
                break;
        }
    }


    /**
     * Override of the write queue's protected hook; here it only logs.
     */
    @Override
    protected void onCharacteristicDequeued(BluetoothGattCharacteristic characteristic) {
        Logger.debug(TAG, "Reading value for Robot characteristic: " + characteristic);
    }

    /**
     * Runs the finish step on the next `motionHandler` turn, after clearing everything pending.
     */
    private void finishMoving() {
        cancelPendingMoves();
        motionHandler.post(finishMovingRunnable);
    }

    /**
     * Shared instance, posted by `finishMoving` and `scheduleFinishMoving` to advance the
     * calibration sequence.
     */
    private final Runnable finishMovingRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.debug(TAG, "DID FINISH MOVING RUNNABLE...");
            continueInitialization();
        }

    };

    private void scheduleFinishMoving(int delay) {
        cancelPendingMoves();
        motionHandler.postDelayed(finishMovingRunnable, delay);
    }

    /**
     * Has two phases. Before `ready`, notifications only mark which of the six motor values have
     * arrived; afterwards, they update status, position and max fields.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger.debug(TAG, "Notification from UUID=%s", characteristic.getUuid().toString());

        UUID charUUID = characteristic.getUuid();
        // Android reads the first two bytes as an unsigned little-endian 16-bit value.
        int iValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

        boolean bMotor_H_Sta = charUUID.equals(MotorServiceUuids.H_STATUS_UUID);
        boolean bMotor_V_Sta = charUUID.equals(MotorServiceUuids.V_STATUS_UUID);
        boolean bMotor_H_Max = charUUID.equals(MotorServiceUuids.H_MAX_UUID);
        boolean bMotor_V_Max = charUUID.equals(MotorServiceUuids.V_MAX_UUID);
        boolean bMotor_H_Pos = charUUID.equals(MotorServiceUuids.H_POSITION_UUID);
        boolean bMotor_V_Pos = charUUID.equals(MotorServiceUuids.V_POSITION_UUID);

        // In this phase no values are stored, so maxima and positions stay at their defaults until
        // later notifications arrive.
        if (!ready) {

            if (bMotor_H_Sta) {
                horizontalStatusSeen = true;
            } else if (bMotor_H_Pos) {
                horizontalPosSeen = true;
            } else if (bMotor_H_Max) {
                horizontalMaxSeen = true;
            } else if (bMotor_V_Sta) {
                verticalStatusSeen = true;
            } else if (bMotor_V_Pos) {
                verticalPosSeen = true;
            } else if (bMotor_V_Max) {
                verticalMaxSeen = true;
            } else {
                Logger.error(TAG, "Strange notification during init: " + characteristic.toString());
            }

            handleCalibrationValue(characteristic);

            if (horizontalStatusSeen && horizontalPosSeen && horizontalMaxSeen && verticalStatusSeen && verticalPosSeen && verticalMaxSeen) {
                ready = true;
                // All motor values seen: restart calibration shortly
                cancelPendingMoves();
                motionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rebootMotor(false);
                    }
                }, 5000);
            }

        } else {

            if (bMotor_H_Sta) {
                handleHorizontalStatus(iValue);
            } else if (bMotor_H_Pos) {
                currentHorizontal = iValue;
            } else if (bMotor_H_Max) {
                // A zero max is ignored, so `moveToTarget`'s positive-range check keeps failing
                // until a real range arrives.
                if (iValue > 0) maxHorizontal = iValue;
            } else if (bMotor_V_Sta) {
                handleVerticalStatus(iValue);
            } else if (bMotor_V_Pos) {
                if (iValue >= 0) currentVertical = iValue;
            } else if (bMotor_V_Max) {
                if (iValue > 0) maxVertical = iValue;
            } else {
                Logger.error(TAG, "Strange notification during operation: " + characteristic.toString());
            }

            handleCalibrationValue(characteristic);
        }

    }

    /**
     * Measures step sizes by sending one large clockwise step, then 1 s later one small upward
     * step; the status handlers capture each axis position when its motor stops. The count byte
     * 0x31 is 0x30 plus one step.
     */
    private void startCalibration() {
        largeStep = 0;
        smallStep = 0;
        awaitingStepCapture = true;
        final int cUpward = 0x75;
        final int cClockwiseBig = 0x43;
        final ByteArrayOutputStream commands = new ByteArrayOutputStream();
        final int continuousStep = 0x31;

        commands.write(cClockwiseBig);              // H-Big
        commands.write(continuousStep);
        writeCommands(commands.toByteArray());

        // `toByteArray` returned a copy, so the first write is unaffected; the delayed runnable
        // sends the rebuilt stream.
        commands.reset();
        commands.write(cUpward);                    // V-Small
        commands.write(continuousStep);

        gattHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeCommands(commands.toByteArray());
            }
        }, 1000);
    }

    /**
     * Converts the difference between current and target positions into step commands, then arms a
     * 30 s watchdog. Direction 0 moves both axes, 1 to 29 only horizontal, and 30 or more only
     * vertical.
     */
    private void moveToTarget(final int movingDirection) {
        if (!ready || largeStep <= 0 || smallStep <= 0 || maxHorizontal <= 0 || maxVertical <= 0) {
            Logger.error(TAG, "ROBOT CANNOT MOVE: MISSING IMPORTANT VALUES!!!");
            // Only the ready state restarts calibration when required values are missing; in other
            // states the request is simply dropped.
            if (calibrationState == 0) {
                Logger.error(TAG, "...restarting CALIBRATION...");
                cancelPendingMoves();
                motionHandler.post(calibrateRunnable);
            }
            return;
        }

        Logger.debug(TAG, "movingDirection=%d", movingDirection);
        Logger.debug(TAG, "current={%d,%d} new={%d,%d}", currentHorizontal, currentVertical,
                targetHorizontal, targetVertical);

        // Returns without scheduling anything while either motor reports status 8.
        if (horizontalState == 8 || verticalState == 8) {
            Logger.debug(TAG, "MOTORS CALIBRATING");
            return;
        }

        prepareMove();

        final int cUpward = 0x75;
        final int cUpwardBig = 0x55;
        final int cDownward = 0x64;
        final int cDownwardBig = 0x44;
        final int cClockwise = 0x63;
        final int cClockwiseBig = 0x43;
        final int cCounterClockwise = 0x72;
        final int cCounterClockwiseBig = 0x52;

        final int maxHorizontalSteps = maxHorizontal;
        final int maxVerticalSteps = maxVertical;

        final ByteArrayOutputStream commandsHorizontal = new ByteArrayOutputStream();
        final ByteArrayOutputStream commandsVertical = new ByteArrayOutputStream();

        // The horizontal axis is handled as a ring of length `maxHorizontal`.
        if (movingDirection >= 0 && movingDirection < 30) {
            // HORIZONTAL MOVE

            boolean moveClockwise = (targetHorizontal - currentHorizontal) > 0;
            int dx = Math.abs(currentHorizontal - targetHorizontal);
            // When current and target sit on opposite halves more than half a ring apart, the move
            // goes the short way across 0. With max 1000, current 900 and target 100, the move is
            // clockwise with dx = |100-900+1000| = 200; with current 100 and target 900, it is
            // counter-clockwise with dx = 200.
            if (targetHorizontal < maxHorizontalSteps / 2 && currentHorizontal > maxHorizontalSteps / 2 && Math.abs(targetHorizontal - currentHorizontal) > (maxHorizontalSteps / 2)) {
                moveClockwise = true;
                dx = Math.abs(targetHorizontal - currentHorizontal + maxHorizontalSteps);
            } else if (targetHorizontal > maxHorizontalSteps / 2 && currentHorizontal < maxHorizontalSteps / 2 && Math.abs(targetHorizontal - currentHorizontal) > (maxHorizontalSteps / 2)) {
                Logger.debug(TAG, "CounterClockwise (flip)");
                moveClockwise = false;
                dx = Math.abs(currentHorizontal - targetHorizontal + maxHorizontalSteps);
            }
            if (moveClockwise) {
                Logger.debug(TAG, "Clockwise");
            } else {
                Logger.debug(TAG, "CounterClockwise");
            }
            Logger.debug(TAG, "dxScaled=%d", dx);

            // Large steps are sent as pairs of at most 9 each. For 21 steps, (int)(21/9.0f) = 2,
            // so the loop emits counts 9, 9 and 21%9 = 3, giving count bytes 0x39, 0x39 and 0x33.
            int steps = dx / largeStep;
            if (steps > 0) {
                Logger.debug(TAG, "big steps=%d", steps);

                // Big steps are sent in chunks of at most 9
                for (int bigStep = 0; bigStep <= (int) (steps / 9.0f); bigStep++) {
                    int continuousStep = 0x30 + 1 * ((bigStep == ((int) (steps / 9.0f)) ? steps % 9 : 9));
                    if (moveClockwise) {
                        commandsHorizontal.write(cClockwiseBig);
                    } else {
                        commandsHorizontal.write(cCounterClockwiseBig);
                    }
                    commandsHorizontal.write(continuousStep);
                }

            }

            // The remainder goes to small steps. With dx 200, `largeStep` 60 and `smallStep` 15,
            // that is 3 large steps, then (200-180)/15 = 1 small step, sent with count 0x31.
            steps = (dx - steps * largeStep) / smallStep;
            if (steps > 0) {
                Logger.debug(TAG, "small steps=%d", steps);
                int continuousStep = 0x30 + 1 * steps;
                if (moveClockwise) {
                    commandsHorizontal.write(cClockwise);
                } else {
                    commandsHorizontal.write(cCounterClockwise);
                }
                commandsHorizontal.write(continuousStep);
            }

        }

        // After the horizontal commands, a 30 s watchdog is armed: a motor reboot if calibration
        // is at -1, otherwise a command-queue reset. Whatever is scheduled here gets replaced by
        // the vertical block below, because both of its branches start by clearing
        // `motionHandler`.
        if (commandsHorizontal.size() > 0) {

            listener.onRobotMoving();
            writeCommands(commandsHorizontal.toByteArray());
            if (calibrationState == -1) {
                cancelPendingMoves();
                motionHandler.postDelayed(rebootRunnable, 30000);
            } else {
                cancelPendingMoves();
                motionHandler.postDelayed(resetRunnable, 30000);
            }


        } else {
            scheduleFinishMoving(1000);
        }

        // VERTICAL MOVE, when at least one small step away from the target
        if (Math.abs(currentVertical - targetVertical) / smallStep > 0 && (movingDirection == 0 || movingDirection >= 30)) {

            boolean moveUp = (targetVertical - currentVertical) > 0;

            int dy = Math.abs(currentVertical - targetVertical);
            if (moveUp) {
                Logger.debug(TAG, "Upward");
            } else {
                Logger.debug(TAG, "Downward");
            }
            Logger.debug(TAG, "dyScaled=%d", dy);

            // Vertical distance uses the same large and small step split and the same chunks of 9
            // as the horizontal axis.
            int steps = dy / largeStep;
            if (steps > 0) {
                Logger.debug(TAG, "big steps=%d", steps);

                for (int bigStep = 0; bigStep <= (int) (steps / 9.0f); bigStep++) {
                    int continuousStep = 0x30 + 1 * ((bigStep == ((int) (steps / 9.0f)) ? steps % 9 : 9));

                    if (moveUp) {
                        commandsVertical.write(cUpwardBig);
                    } else {
                        commandsVertical.write(cDownwardBig);
                    }
                    commandsVertical.write(continuousStep);
                }
            }
            steps = (dy - steps * largeStep) / smallStep;

            if (steps > 0) {
                Logger.debug(TAG, "small steps=%d", steps);
                int continuousStep = 0x30 + 1 * steps;
                // use small Steps
                if (moveUp) {
                    commandsVertical.write(cUpward);
                } else {
                    commandsVertical.write(cDownward);
                }
                commandsVertical.write(continuousStep);
            }

        }

        // With no vertical commands, the finish step runs immediately; otherwise the watchdog is
        // re-armed, and a later settle notification clears it.
        if (commandsVertical.size() > 0) {

            listener.onRobotMoving();
            writeCommands(commandsVertical.toByteArray());

            if (calibrationState == -1) {
                cancelPendingMoves();
                motionHandler.postDelayed(rebootRunnable, 30000);
            } else {
                cancelPendingMoves();
                motionHandler.postDelayed(resetRunnable, 30000);
            }
        } else {
            finishMoving();
        }
    }

    /**
     * Decodes a direction code: 0 recalibrates; 10-19 and 20-29 lower or raise the horizontal
     * target; 30-39 and 40 up move vertically; 50, 60, 70 and 80 sweep a full axis. The last digit
     * is a speed factor, with 0 treated as 1.
     */
    public void onMoveCommand(final int movingDirection) {
        if (!ready) {
            return;
        }

        if (calibrationState != 0) {
            Logger.debug(TAG, "Ignoring movingDirection=%d due to calibration.", movingDirection);
            return;
        }
        Logger.debug(TAG, "movingDirection=%d", movingDirection);

        if (calibrating) {
            Logger.debug(TAG, "calibrating...", movingDirection);
            return;
        }

        boolean isConnected = true;
        listener.onRemoteCommand();
        if (!isConnected) return;

        final int cUpward = 0x75;
        final int cUpwardBig = 0x55;
        final int cDownward = 0x64;
        final int cDownwardBig = 0x44;
        final int cClockwise = 0x63;
        final int cClockwiseBig = 0x43;
        final int cCounterClockwise = 0x72;
        final int cCounterClockwiseBig = 0x52;

        Logger.debug(TAG, "currentPosition={%d, %d} movePosition={%d, %d}",
                currentHorizontal, currentVertical, targetHorizontal, targetVertical);

        // SCALE MOTION MOBILE TO ROBOT ARM
        int iVeritcalLevel = smallStep * 6;

        // Forces state -1 so that `beginCalibration` sends the calibrate command.
        if (movingDirection == 0) {
            Logger.error(TAG, "GOT MOVE DIRECTION OF 0!");
            calibrationState = -1;
            beginCalibration();
            return;

        } else if (movingDirection >= 50 && movingDirection < 90) {
            int stepSmall = 0;  // small step command
            int stepLarge = 0;  // large step command
            int stepsLarge = (movingDirection < 70) ? maxHorizontal / largeStep : maxVertical / largeStep;
            int stepsSmall = (movingDirection < 70) ? (maxHorizontal % largeStep / smallStep) : (maxVertical % largeStep / smallStep);

            if (movingDirection == 50) {        // Horizontal - clockwise
                stepSmall = cClockwise;
                stepLarge = cClockwiseBig;
            } else if (movingDirection == 60) { // Horizontal - counter clockwise
                stepSmall = cCounterClockwise;
                stepLarge = cCounterClockwiseBig;
            } else if (movingDirection == 70) { // Vertical up
                stepSmall = cUpward;
                stepLarge = cUpwardBig;
            } else if (movingDirection == 80) { // Vertical down
                stepSmall = cDownward;
                stepLarge = cDownwardBig;
            }

            final ByteArrayOutputStream commands = new ByteArrayOutputStream();

            if (stepsLarge > 0) {
                Logger.debug(TAG, "big steps=%d", stepsLarge);
                for (int bigStep = 0; bigStep <= (int) (stepsLarge / 9.0f); bigStep++) {
                    int continuousStep = 0x30 + 1 * ((bigStep == ((int) (stepsLarge / 9.0f)) ? stepsLarge % 9 : 9));
                    commands.write(stepLarge);
                    commands.write(continuousStep);
                }
            }

            if (stepsSmall > 0) {
                Logger.debug(TAG, "small steps=%d", stepsSmall);
                int continuousStep = 0x30 + 1 * stepsSmall;
                commands.write(stepSmall);
                commands.write(continuousStep);
            }

            writeCommands(commands.toByteArray());

        } else {
            if (movingDirection >= 10 && movingDirection < 20) {
                // Horizontal: decrease target
                int movementFactor = movingDirection - 10;
                targetHorizontal = currentHorizontal;
                if (movementFactor == 0) movementFactor = 1;
                int xFactor = movementFactor * 7;
                long yFactor = Math.round(movementFactor * (Math.abs((targetVertical - iVeritcalLevel) / (float) (maxVertical - iVeritcalLevel)))) * Math.round(Math.pow(0.6 + ((float) movementFactor * 0.3), 2)) * Math.round(Math.sin(0.315 * (movementFactor))) * (Math.abs(Math.round(Math.sin((float) targetVertical / ((float) (maxVertical - iVeritcalLevel) / 2.0)))));
                Logger.debug(TAG, "dx=%d; f(dy)=%d", xFactor, yFactor);
                // The result may fall below 0 or above the range; the wrap step below brings it
                // back into range.
                targetHorizontal = (int) (targetHorizontal - (xFactor + yFactor));

            } else if (movingDirection >= 20 && movingDirection < 30) {
                // Horizontal: increase target
                int movementFactor = movingDirection - 20;
                targetHorizontal = currentHorizontal;
                if (movementFactor == 0) movementFactor = 1;
                int xFactor = movementFactor * 7;
                long yFactor = Math.round(movementFactor * (Math.abs((targetVertical - iVeritcalLevel) / (float) (maxVertical - iVeritcalLevel)))) * Math.round(Math.pow(0.6 + ((float) movementFactor * 0.3), 2)) * Math.round(Math.sin(0.315 * (movementFactor))) * (Math.abs(Math.round(Math.sin((float) targetVertical / ((float) (maxVertical - iVeritcalLevel) / 2.0)))));
                Logger.debug(TAG, "dx=%d; f(dy)=%d", xFactor, yFactor);
                targetHorizontal = (int) (targetHorizontal + (xFactor + yFactor));

            } else if (movingDirection >= 30 && movingDirection < 40) {
                Logger.debug(TAG, "MOVE UP");
                targetVertical = currentVertical;
                int movementFactor = movingDirection - 30;
                if (movementFactor == 0) movementFactor = 1;

                // With the default listener (this), isFrontCamera always returns true, so this branch
                // runs and "up" lowers the vertical target. Results are clamped to 0..maxVertical.
                if (listener.isFrontCamera()) {
                    Logger.debug(TAG, "Front Camera, subtract");
                    targetVertical -= movementFactor * 7;
                    if (targetVertical < 0) targetVertical = 0;
                } else {
                    Logger.debug(TAG, "Back Camera, add");
                    targetVertical += movementFactor * 7;
                    if (targetVertical > maxVertical) targetVertical = maxVertical;
                }

            } else if (movingDirection >= 40) {
                Logger.debug(TAG, "MOVE DOWN");
                targetVertical = currentVertical;
                int movementFactor = movingDirection - 40;
                if (movementFactor == 0) movementFactor = 1;

                // Mirror of the up branch, with the same clamping.
                if (listener.isFrontCamera()) {
                    Logger.debug(TAG, "Front Camera, add");
                    targetVertical += movementFactor * 7;
                    if (targetVertical > maxVertical) targetVertical = maxVertical;
                } else {
                    Logger.debug(TAG, "Back Camera, subtract");
                    targetVertical -= movementFactor * 7;
                    if (targetVertical < 0) targetVertical = 0;
                }

            }

            // Wraps the horizontal target around the ring. With max 1000, a target of -14 becomes
            // 986 and a target of 1010 becomes 10.
            if (targetHorizontal > maxHorizontal) {
                targetHorizontal -= maxHorizontal;
            } else if (targetHorizontal < 0) {
                targetHorizontal = maxHorizontal + targetHorizontal;
            }
            Logger.debug(TAG, "newMove={%d, %d}", targetHorizontal, targetVertical);
            moveToTarget(movingDirection);
        }
    }

    /**
     * Only in the ready state: refreshes the current positions from the last cached characteristic
     * values, sets the targets as given, and runs `moveToTarget(0)` 1 s later for both axes.
     * `zoom` is not used.
     */
    public void moveToVantage(int horizontal, int vertical, int zoom) {
        try {
            if (calibrationState == 0) {
                currentHorizontal = hPositionChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                currentVertical = vPositionChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                targetHorizontal = horizontal;
                targetVertical = vertical;
                cancelPendingMoves();
                motionHandler.postDelayed(moveRunnable, 1000);
            }
        } catch (Exception e) {
            Logger.error(TAG, "UNABLE TO MOVE ROBOT TO VANTAGE POINT!!!");
        }
    }

    // returns the current horizontal and vertical location packed into a string
    public String getCurrentLocation() {
        // Also updates `currentHorizontal` and `currentVertical` as a side effect. Horizontal 120
        // and vertical 30 give "[0,120,30]"; if the read fails before anything is appended, the
        // result is empty.
        StringBuilder sbLocation = new StringBuilder();
        try {
            currentHorizontal = hPositionChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            currentVertical = vPositionChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

            sbLocation.append("[0,");
            sbLocation.append("" + currentHorizontal);
            sbLocation.append("," + currentVertical);
            sbLocation.append("]");
        } catch (Exception e) {
            Logger.error(TAG, "UNABLE TO GET CURRENT ROBOT LOCATION!!!");
        }

        return sbLocation.toString();
    }

    /**
     * Restarts calibration while either motor status is still unknown. From state 1 it moves to
     * state 2 and heads for horizontal 0, vertical six small steps.
     */
    private void advanceCalibration() {
        if (horizontalState == -1 || verticalState == -1) {
            Logger.debug(TAG, "MOTOR STATUS NOT KNOWN YET");
            calibrationState = -1;
            cancelPendingMoves();
            motionHandler.post(calibrateRunnable);
            return;
        }
        if (calibrationState == 1) {
            calibrationState = 2;
            targetHorizontal = 0;
            targetVertical = smallStep * 6;
            cancelPendingMoves();
            motionHandler.postDelayed(moveRunnable, 1000);
        }
    }

    /**
     * Posted by `continueInitialization` when step measurement finished away from home.
     */
    private final Runnable calibrationCheckRunnable = new Runnable() {
        @Override
        public void run() {
            advanceCalibration();
        }
    };

    private final Runnable calibrateRunnable = new Runnable() {
        @Override
        public void run() {
            beginCalibration();
        }
    };

    /**
     * Only from state -1 does this send the calibrate command and enter state 1. Every call zeroes
     * both current positions and restamps the calibration time.
     */
    private void beginCalibration() {
        if (calibrationState == -1) {
            calibrationState = 1;
            listener.onRobotMoving();
            if (commandChar != null) {
                int calibrate = 0x78;
                byte[] command = {(byte) calibrate};
                super.queueCharacteristicWrite(commandChar, command);
            }
        }
        currentHorizontal = 0;
        currentVertical = 0;
        markCalibrationTime();
    }

    /**
     * Watchdog used when a move is issued while calibration is at -1.
     */
    private final Runnable rebootRunnable = new Runnable() {

        @Override
        public void run() {
            rebootMotor(true);
        }

    };

    /**
     * Watchdog used in every other calibration state.
     */
    private final Runnable resetRunnable = new Runnable() {

        @Override
        public void run() {
            resetCommandQueue();
        }
    };

    /**
     * Direction 0 makes `moveToTarget` drive both axes.
     */
    private final Runnable moveRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "SHOULD MOVE RUNNABLE...");
            moveToTarget(0);
        }
    };

    /**
     * Removes every callback and message on `motionHandler`, including watchdogs and calibration
     * steps; `gattHandler` is not touched.
     */
    private void cancelPendingMoves() {
        motionHandler.removeCallbacksAndMessages(null);
    }

    /**
     * With `sendReboot` true, queues the reboot command and restarts calibration after 25 s; with
     * false, sends nothing and restarts after 1 s. Both clear the ranges, so new max notifications
     * are needed before moves can run.
     */
    private void rebootMotor(boolean sendReboot) {
        Logger.error(TAG, "REBOOTING ROBOT MOTOR!!!");
        int delay = 25000;
        if (sendReboot) {
            if (commandChar != null) {
                int reboot = 0x7A;
                byte[] command = {(byte) reboot};
                super.queueCharacteristicWrite(commandChar, command);
            }
        } else {
            delay = 1000;
        }

        calibrationState = -1;
        maxHorizontal = 0;
        maxVertical = 0;
        readySent = false;
        cancelPendingMoves();
        motionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                beginCalibration();
            }
        }, delay);
    }

    /**
     * Queues the reset command, drops calibration to -1, and retries the current targets 5 s
     * later.
     */
    private void resetCommandQueue() {
        Logger.error(TAG, "RESETTING ROBOT COMMAND QUEUE!!!");
        if (commandChar != null) {
            int reset = 0x71;
            byte[] command = {(byte) reset};
            super.queueCharacteristicWrite(commandChar, command);
        }

        calibrationState = -1;
        cancelPendingMoves();
        motionHandler.postDelayed(moveRunnable, 5000);
    }

    /**
     * Runs after each move settles and picks the next calibration step. A full pass goes from
     * state 1 (step capture away from home) to `advanceCalibration`, then state 2 (`bowDown`,
     * target 0,0), then state 3 (`bowUp`, target 0 and six small steps), then state 0, where the
     * first settle at horizontal 0 reports ready.
     */
    private void continueInitialization() {
        Logger.debug(TAG, "initializationState=%d", calibrationState);
        // Missing ranges take priority: calibration is retried after 30 s without changing
        // `calibrationState`.
        if (maxHorizontal == 0 || maxVertical == 0) {
            Logger.debug(TAG, "Wait for max positions");
            calibrating = false;
            cancelPendingMoves();
            motionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    beginCalibration();
                }
            }, 30000);
        } else if (isCalibrationStale()) {
            Logger.debug(TAG, "Continue Initialization: Recalibrate");
            calibrationState = -1;
            beginCalibration();

        } else if (calibrationState == 0) {

            // Ready requires horizontal position 0 the first time; later settles pass on
            // `readySent` alone. The manager report goes through `gattHandler` after 1 s, once per
            // cycle.
            if (readySent || currentHorizontal == 0) {
                if (!readySent) {
                    readySent = true;
                    gattHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyManagerReady();
                            requestRssi();
                        }
                    }, 1000);
                }
                motionHandler.removeCallbacks(resetRunnable);
                Logger.debug(TAG, "Continue Initialization: Ready");
                prepareReady();
                listener.onRobotStopped();

            } else {   // Horizontal position not at zero, restart calibration
                calibrationState = -1;
                cancelPendingMoves();
                motionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beginCalibration();
                    }
                }, 1000);
            }
        } else if (calibrationState == 1) {
            Logger.debug(TAG, "Continue Initialization: StepSizes");

            // Positions still unknown: restart from -1 after 1 s.
            if (currentHorizontal == -1 || currentVertical == -1) {
                calibrationState = -1;
                cancelPendingMoves();
                motionHandler.postDelayed(calibrateRunnable, 1000);

            } else if (currentHorizontal == 0 && currentVertical == 0) {
                startCalibration();
            } else {
                cancelPendingMoves();
                motionHandler.postDelayed(calibrationCheckRunnable, 1000);
            }
        } else if (calibrationState == 2) {
            Logger.debug(TAG, "Continue Initialization: Bow Down");
            cancelPendingMoves();
            motionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bowDown();
                }
            }, 1000);
        } else if (calibrationState == 3) {
            Logger.debug(TAG, "Continue Initialization: Bow Up");
            cancelPendingMoves();
            motionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bowUp();
                }
            }, 1000);
        }
    }

    /**
     * Queues the stop command for each chosen axis and marks that axis stopped locally. Only
     * stopping both axes schedules the finish step. Nothing happens if the command characteristic
     * was not found.
     */
    public void stopMotion(boolean stopHorizontal, boolean stopVertical) {

        final int cStopHorizontal = 0x68;
        final int cStopVertical = 0x76;

        if (commandChar != null) {

            if (stopHorizontal) {
                horizontalState = 0;
                Logger.debug(TAG, "Stopped Horizontal Movement");
                byte[] command = {(byte) cStopHorizontal};
                super.queueCharacteristicWrite(commandChar, command);

            }

            if (stopVertical) {
                verticalState = 0;
                Logger.debug(TAG, "Stopped Vertical Movement");
                byte[] command = {(byte) cStopVertical};
                super.queueCharacteristicWrite(commandChar, command);
            }

            if (stopHorizontal && stopVertical) {
                scheduleFinishMoving(1000);
            }
        }

    }

    /**
     * Acts only in state 2: moves to state 3 and heads to horizontal 0, vertical 0.
     */
    private void bowDown() {
        Logger.debug(TAG, "BOW DOWN...");
        if (calibrationState == 2) {
            calibrationState = 3;
            targetHorizontal = 0;
            targetVertical = 0;
            cancelPendingMoves();
            motionHandler.postDelayed(moveRunnable, 1000);
        }
    }

    /**
     * Acts only in state 3: enters the ready state, treats the vertical position as 0, and moves
     * up six small steps.
     */
    public void bowUp() {
        Logger.debug(TAG, "BOW UP...");
        if (calibrationState == 3) {
            calibrationState = 0;
            currentVertical = 0;
            targetHorizontal = 0;
            targetVertical = smallStep * 6;
            cancelPendingMoves();
            motionHandler.postDelayed(moveRunnable, 1000);
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * Writes a single byte 1 to the aux input characteristic; `disconnect` calls this before
     * dropping the link.
     */
    private void wakeRobot() {
        byte[] bytes = {1};
        super.queueCharacteristicWrite(inputChar, bytes);
        Logger.debug(TAG, "write data {%s} to characteristic: %s", bytes, inputChar);
    }

    private void markCalibrationTime() {
        lastCalibrationMillis = System.currentTimeMillis();
    }


    /**
     * 86400 seconds is 24 hours. Because `lastCalibrationMillis` starts at 0, this returns true
     * until the first calibration.
     */
    private boolean isCalibrationStale() {
        return (System.currentTimeMillis() - lastCalibrationMillis) / 1000L >= 86400L;  // older than 1 day
    }

}
