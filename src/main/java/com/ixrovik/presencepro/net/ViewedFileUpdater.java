/*
 * Marks a device file as viewed by calling DeviceFileManager.updateDeviceFile on a pool thread as
 * soon as an instance is constructed. If a PlayerControl was given, its scrolling is disabled
 * after the update call returns. When the task finishes, it cancels itself and drops its
 * reference.
 */
package com.ixrovik.presencepro.net;

import android.os.AsyncTask;

import com.ixrovik.presencepro.alarm.PlayerControl;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.managers.DeviceFileManager;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

public class ViewedFileUpdater {

    private DeviceFileManager deviceService = null;
    private int position = 0;
    private PPDeviceFileDetailsModel fileDetails ;
    private UpdateTask updateTask;
    private PlayerControl listOperation;
    private String tag = null;

    /**
     * Construction starts the work, since there is no separate start call; this form leaves
     * scrolling untouched.
     */
    public ViewedFileUpdater(String tag, int position, PPDeviceFileDetailsModel details ) {

        this.deviceService = DeviceFileManager.getInstance();
        this.position = position;
        this.fileDetails = details;
        this.tag = tag;
        updateTask = new UpdateTask();
        // THREAD_POOL_EXECUTOR lets several updates run at once instead of queueing on AsyncTask's
        // serial default executor.
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Logger.debug("PPVideoPicViewedFileUpdate", "PPVideoPicViewedFileUpdate");
    }

    public ViewedFileUpdater(String tag, int position, PPDeviceFileDetailsModel details, PlayerControl listOperation ) {

        this.deviceService = DeviceFileManager.getInstance();
        this.position = position;
        this.fileDetails = details;
        this.tag = tag;
        this.listOperation = listOperation;
        updateTask = new UpdateTask();
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Logger.debug("PPVideoPicViewedFileUpdate", "PPVideoPicViewedFileUpdate");
    }

    /**
     * FileUpdates Asynchronous Task
     * Updates the 'view' state of a downloaded File
     */
    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Logger.debug("PPVideoPicViewedFileUpdate","doInBackground REQ_PUT_DEVICE_FILE_UPDATE");
            // The file is identified by its sId; tag and the fixed arguments true and 6 are passed
            // through unchanged.
            deviceService.updateDeviceFile(tag, true, fileDetails.sId, 6);
            if (listOperation != null) {
                // Runs on the worker thread, after the update call has returned.
                listOperation.setScrollEnabled(false);
            }
            return null;
        }

        /**
         * Post Update process
         * @param aVoid Result of the Update
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The task has already finished here, so cancel does not stop any work; clearing the
            // field releases the finished task.
            if (updateTask != null) {
                updateTask.cancel(true);
                updateTask = null;
            }
        }
    }
}
