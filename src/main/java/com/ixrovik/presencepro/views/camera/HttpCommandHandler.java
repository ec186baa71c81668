/*
 * Restarts the activity's HTTP command through startHttpCommand for codes 0 to 4, as long as the
 * static httpCommandPending flag is set and the activity still exists. Code 3 is a retry with a
 * cap, and any other code is only logged.
 */
package com.ixrovik.presencepro.views.camera;

import android.os.Message;

import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.presencepro.util.WeakReferenceHandler;

public class HttpCommandHandler extends WeakReferenceHandler<PPLocalCameraActivity> {
    public static final String logTag = HttpCommandHandler.class.getSimpleName();
    /**
     * Counts code-3 restarts over this handler's lifetime. Nothing here resets it, so code 3
     * restarts at most five times in total.
     */
    private int iRedoCount = 0;

    public HttpCommandHandler(PPLocalCameraActivity aWkRef) {
        super(aWkRef);
    }

    @Override
    public void handleMessage(Message msg) {
        PPLocalCameraActivity wkRef = this.get();

        switch (msg.what) {
            case 0:
            case 1:
            case 2:
                Logger.debug(logTag, "Http command Get ============================= startHttpGetCommand FOR Next msg = " + msg.what);
                if (PPLocalCameraActivity.httpCommandPending && wkRef != null) {
                    wkRef.startHttpCommand();
                }
                break;
            case 3:
                // The count is checked before it is incremented. Example: with iRedoCount at 4 the
                // restart runs and the count reaches 5, after which code 3 is ignored.
                if (PPLocalCameraActivity.httpCommandPending && wkRef != null && iRedoCount < 5) {
                    wkRef.startHttpCommand();
                    iRedoCount++;
                    Logger.debug(logTag, "Http command Get ============================= restartCommand retry count == " + iRedoCount);
                }
                break;
            case 4:
                Logger.debug(logTag, "REQ_HTTP_COMMAND_GET_RESPONSE get command start!! msg = " + msg.what);
                if (PPLocalCameraActivity.httpCommandPending && wkRef != null) wkRef.startHttpCommand();
                break;
            default:
                Logger.error(logTag, "Unhandled HTTP Command Task Response: " + msg);
        }
    }


}
