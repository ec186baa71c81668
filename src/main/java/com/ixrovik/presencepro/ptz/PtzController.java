/*
 * Turns move codes into pan-tilt commands sent to one device through the shared DeviceManager.
 * Each directional move sends its command at once and schedules a stop command one second later on
 * the handler. A newer move cancels any stop still pending, so only the latest timer runs. Stop
 * and reset send their command without scheduling a stop. Command replies reach CommandHandler,
 * which the constructor registers under TAG and finalize unregisters.
 */
package com.ixrovik.presencepro.ptz;

import android.os.Message;

import com.ixrovik.presencepro.alarm.MoveRequestListener;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.WeakReferenceHandler;
import com.ixrovik.virtuoso.managers.DeviceManager;

public class PtzController implements MoveRequestListener {

    public static final String TAG = PtzController.class.getSimpleName();

    /**
     * Target device id passed with every command.
     */
    private String deviceId;
    private String deviceDesc;
    private int deviceType = 0;

    /**
     * Receives command replies and also runs the delayed stop runnables posted to it.
     */
    private final CommandHandler handler = new CommandHandler(this);
    /**
     * Last scheduled stop, kept so a following move can cancel it before scheduling its own.
     */
    private Runnable pendingStop;
    private DeviceManager service = DeviceManager.getInstance();

    public PtzController(String deviceId, String deviceDesc, int deviceType) {
        this.deviceId = deviceId;
        this.deviceDesc = deviceDesc;
        this.deviceType = deviceType;
        service.registerHandler(handler, TAG);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        service.unregisterHandler(TAG);
    }

    /**
     * Static nested class, so it carries no implicit reference to the controller instance.
     */
    private static class CommandHandler extends WeakReferenceHandler<PtzController> {

        public CommandHandler(PtzController owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PtzController controller = get();
            switch (msg.what) {
                // Reply to a sent command; arg1 is 1 on success
                case 144:
                    // Any arg1 other than 1 is only logged; no retry is made.
                    if (msg.arg1 != 1) {
                        Logger.error(TAG, "Error sending command to camera!");
                    }
                    break;
                default:
                    Logger.error(TAG, "Unknown message in FOSCAM server communications handler.");
                    break;
            }
        }
    }

    @Override
    public void onMoveRequest(int move, float angle) {
        // Directional moves leave bSendStop true, while stop and reset clear it. A code outside
        // the listed cases sends nothing at once but still schedules a stop; for example, move 5
        // yields only the delayed stop command after 1000 ms.
        boolean bSendStop = true;
        long lMovementTimeMS = 1000;
        switch (move) {
            // Stop
            case 0:
                sendPtzCommand("sr");
                bSendStop = false;
                break;

            // Reset
            case 1:
                sendPtzCommand("reset");
                bSendStop = false;
                break;

            // Moving RIGHT
            case 10:
                sendPtzCommand("r");
                Logger.debug(TAG, "Moving RIGHT with angle of: %.1f", angle);
                break;
            // Moving LEFT
            case 20:
                sendPtzCommand("l");
                Logger.debug(TAG, "Moving LEFT with angle of: %.1f", angle);
                break;
            // Moving DOWN
            case 30:
                sendPtzCommand("d");
                Logger.debug(TAG, "Moving DOWN with angle of: %.1f", angle);
                break;
            // Moving UP
            case 40:
                sendPtzCommand("u");
                Logger.debug(TAG, "Moving UP with angle of: %.1f", angle);
                break;

            // Moving TOP RIGHT
            case 50:
                sendPtzCommand("tr");
                Logger.debug(TAG, "Moving TOP RIGHT with angle of: %.1f", angle);
                break;

            // Moving TOP LEFT
            case 60:
                sendPtzCommand("tl");
                Logger.debug(TAG, "Moving TOP LEFT with angle of: %.1f", angle);
                break;

            // Moving BOTTOM RIGHT
            case 70:
                sendPtzCommand("br");
                Logger.debug(TAG, "Moving BOTTOM RIGHT with angle of: %.1f", angle);
                break;

            // Moving BOTTOM LEFT
            case 80:
                sendPtzCommand("bl");
                Logger.debug(TAG, "Moving BOTTOM LEFT with angle of: %.1f", angle);
                break;
        }

        // Example: move 10 at t=0 schedules a stop for t=1000; move 40 at t=600 cancels it and
        // schedules one for t=1600, so a single stop follows one second after the last directional
        // move.
        if (bSendStop) {
            // After one second, send stop command
            if (pendingStop != null) {
                handler.removeCallbacks(pendingStop);
            }
            pendingStop = new Runnable() {
                @Override
                public void run() {
                    sendPtzCommand("sr");
                }
            };
            handler.postDelayed(pendingStop, lMovementTimeMS);
        }
    }

    // For PTZ functionality
    public void sendPtzCommand(String ptzCommand) {
        // Sends the command string to deviceId as an ipc.ptz command; replies come back to the
        // handler registered under TAG.
        service.sendDeviceCommand(TAG, "ipc.ptz", ptzCommand, deviceId);
    }
}
