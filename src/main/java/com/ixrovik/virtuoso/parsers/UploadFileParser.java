package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPDeviceUploadFileModel;

/**
 * Reads "fileRef", the id of the stored file, into the PPDeviceUploadFileModel in args[0] (210,
 * 800, 801).
 */
public class UploadFileParser implements JsonParser {

    @Override
    public boolean parse(JSONObject jso, Object[] args) {
        try {
            PPDeviceUploadFileModel uploadFile = (PPDeviceUploadFileModel) args[0];
            uploadFile.fileRef = jso.getIntValue("fileRef");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
