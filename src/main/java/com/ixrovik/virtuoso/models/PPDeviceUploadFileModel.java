package com.ixrovik.virtuoso.models;

/**
 * The reply to a file upload: fileRef is the id of the file the server stored (0 = none).
 */
public class PPDeviceUploadFileModel {

    public int fileRef = 0;

    public PPDeviceUploadFileModel() {}
}
