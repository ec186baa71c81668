package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceUploadFileModel;

/**
 * {@link DeviceFileManager}
 * The service class to manage communication with controller about the files (videos and
 * pictures) of the location: pages of files (211), the oldest file (226), attributes (215),
 * delete (216) and picture uploads (210).
 */
public class DeviceFileManager extends BaseService implements ResponseListener {

    private static final String TAG = DeviceFileManager.class.getSimpleName();
    private static DeviceFileManager instance = null;

    /** The files loaded so far; a first page (offset 0) starts the list again (FileListParser). */
    private PPDeviceFileInfoModel fileInfo = null;
    private PPDeviceFileInfoModel oldestFileInfo = null;
    private PPDeviceFileInfoModel deletedFileInfo = null;
    /** The model the last file reply filled. */
    private PPDeviceFileInfoModel lastFileInfo = null;
    private PPDeviceUploadFileModel uploadFile = null;

    /**
     * Creates a new {@link DeviceFileManager} instance with response callback
     */
    private DeviceFileManager() {

        this.initModels();
    }

    public static DeviceFileManager getInstance() {
        synchronized (DeviceFileManager.class) {
            if (instance == null) {
                instance = new DeviceFileManager();
            }
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /**
     * Start the service and creates the models
     */
    private void initModels() {
        this.start(this);
        fileInfo = new PPDeviceFileInfoModel();
        oldestFileInfo = new PPDeviceFileInfoModel();
        deletedFileInfo = new PPDeviceFileInfoModel();
        uploadFile = new PPDeviceUploadFileModel();
    }

    @Override
    public void onSuccess(int what, int arg1, int arg2, Object obj, String tag) {
        if (what == 211) {
            lastFileInfo = fileInfo;
        } else if (what == 226) {
            lastFileInfo = oldestFileInfo;
        } else if (what == 212) {
            lastFileInfo = deletedFileInfo;
        }
        dispatchResult(what, arg1, arg2, obj, tag);
    }

    @Override
    public void onFailure(int what, int arg1, int arg2, Object obj, String tag) {
        dispatchResult(what, arg1, arg2, obj, tag);
    }

    public void addHandler(final Handler handler, final String keyTag) {
        registerHandler(handler, keyTag);
    }

    public void removeHandler(final String keyTag) {
        unregisterHandler(keyTag);
    }

    /**
     * Request a page of the files
     *
     * @param keyTag     a string of custom id for the handler
     * @param pageSize   the number of files
     * @param offset     the number of files to skip; 0 starts the list again, others add to it
     * @param collection what is listed ("files")
     * @param sortBy     the field the files are sorted by ("creationTime")
     * @param sortOrder  "desc" or "asc"
     */
    public void requestFiles(final String keyTag, int pageSize, int offset, String collection, String sortBy, String sortOrder) {
        requestFriendFileList(keyTag, pageSize, offset, 0, collection, sortBy, sortOrder);
    }

    public void requestFileList(final String keyTag, int pageSize, int offset, String collection, String sortBy, String sortOrder) {
        requestFriendFileList(keyTag, pageSize, offset, 0, collection, sortBy, sortOrder);
    }

    /**
     * Request a page of the files a friend shares
     *
     * @param userId the friend's user id, or 0 for the user's own files
     */
    public void requestFriendFileList(final String keyTag, int pageSize, int offset, int userId, String collection, String sortBy, String sortOrder) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("pageSize", pageSize);
        jsonObj.put("offset", offset);
        if (userId != 0) {
            jsonObj.put("userId", userId);
        }
        jsonObj.put("collection", collection);
        jsonObj.put("sortBy", sortBy);
        jsonObj.put("sortOrder", sortOrder);
        jsonObj.put("TAG", keyTag);

        lastFileInfo = fileInfo;
        client.fetch(211, jsonObj, fileInfo);
    }

    /**
     * Request the oldest file
     *
     * @param keyTag     a string of custom id for the handler
     * @param collection what is listed ("files")
     * @param sortBy     the field that decides what is oldest ("creationTime")
     */
    public void requestOldestFiles(final String keyTag, String collection, String sortBy) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("collection", collection);
        jsonObj.put("sortBy", sortBy);
        jsonObj.put("TAG", keyTag);

        lastFileInfo = oldestFileInfo;
        client.fetch(226, jsonObj, oldestFileInfo);
    }

    public void requestFileCount(final String keyTag, String collection, String sortBy) {
        requestOldestFiles(keyTag, collection, sortBy);
    }

    /**
     * Request a page of the deleted files that can still be recovered
     *
     * @param keyTag   a string of custom id for the handler
     * @param pageSize the number of files
     * @param offset   the number of files to skip
     */
    public void requestDeletedFiles(final String keyTag, int pageSize, int offset) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("pageSize", pageSize);
        jsonObj.put("offset", offset);
        jsonObj.put("TAG", keyTag);

        lastFileInfo = deletedFileInfo;
        client.fetch(212, jsonObj, deletedFileInfo);
    }

    /**
     * Recovers a deleted file
     *
     * @param keyTag a string of custom id for the handler
     * @param fileId the id of the file
     */
    public void recoverFile(final String keyTag, String fileId) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("fileId", fileId);
        jsonObj.put("TAG", keyTag);

        client.submit(217, jsonObj);
    }

    /**
     * Sets an attribute of a file
     *
     * @param keyTag a string of custom id for the handler
     * @param value  the new value
     * @param fileId the id of the file
     * @param action the attribute: 5 favourite, 6 viewed
     */
    public void setFavourite(final String keyTag, boolean value, String fileId, int action) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("fileId", fileId);
        jsonObj.put("action", action);
        jsonObj.put("value", value);
        jsonObj.put("TAG", keyTag);

        client.submit(215, jsonObj);
    }

    public void updateDeviceFile(final String keyTag, boolean value, String fileId, int action) {
        setFavourite(keyTag, value, fileId, action);
    }

    /**
     * Deletes a file
     *
     * @param keyTag a string of custom id for the handler
     * @param fileId the id of the file; "" deletes every file that is not a favourite
     */
    public void deleteFile(final String keyTag, String fileId) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("fileId", fileId);
        jsonObj.put("TAG", keyTag);

        client.remove(216, jsonObj);
    }

    public void deleteFiles(final String keyTag, String fileId) {
        deleteFile(keyTag, fileId);
    }

    /**
     * Uploads a picture the device took
     *
     * @param keyTag   a string of custom id for the handler
     * @param deviceId the id of the device
     * @param data     the picture (JPEG)
     */
    public void uploadPicture(final String keyTag, String deviceId, byte[] data) {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("deviceId", deviceId);
        jsonObj.put("TAG", keyTag);

        client.uploadFile(210, jsonObj, uploadFile, data);
    }

    public void uploadSnapshot(final String keyTag, String deviceId, byte[] data) {
        uploadPicture(keyTag, deviceId, data);
    }

    public PPDeviceFileInfoModel getFileInfo() {
        return fileInfo;
    }

    public PPDeviceFileInfoModel getDeviceFileInfo() {
        return fileInfo;
    }

    public PPDeviceFileInfoModel getCurrentFileInfo() {
        return fileInfo;
    }

    public PPDeviceFileInfoModel getDeletedFileInfo() {
        return deletedFileInfo;
    }

    public PPDeviceFileInfoModel getOldestFileInfo() {
        return oldestFileInfo;
    }

    /**
     * The number of files the last file reply (211 or 226) holds
     */
    public int getFileCount() {
        if (lastFileInfo == null || lastFileInfo.fileList == null) {
            return 0;
        }
        return lastFileInfo.fileList.size();
    }

    public PPDeviceUploadFileModel getUploadFile() {
        return uploadFile;
    }
}
