package com.ixrovik.virtuoso.models;

import java.util.List;

/**
 * The files of the user's location as the server lists them. fileList is null when there are no
 * files; sTempKey is the key the file URLs carry; the spaces are byte counts as text.
 */
public class PPDeviceFileInfoModel {

    public List<PPDeviceFileDetailsModel> fileList = null;
    public String sTempKey = null;
    public String sTotalFilesSpace = null;
    public String sUsedFilesSpace = null;

    public PPDeviceFileInfoModel() {}
}
