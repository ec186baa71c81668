/*
 * Reads one page of a device's file listing into a shared PPDeviceFileInfoModel, so that
 * successive calls build up the whole list. The key and storage figures are overwritten on every
 * page. Each entry of "files" becomes a PPDeviceFileDetailsModel with at most one recording device
 * attached. Pages must come in order starting at offset 0, since only that page discards the files
 * gathered before.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;

import java.util.ArrayList;

/**
 * Fills the PPDeviceFileInfoModel in args[0] (211, 226): the key of the file URLs, the storage
 * space, and the files of "files". A page at "offset" 0 starts the fileList again, a later page
 * is added to it; the list stays null while there are no files.
 */
public class FileListParser implements JsonParser {

    @Override
    public boolean parse(JSONObject jso, Object[] args) {
        try {
            PPDeviceFileInfoModel fileInfo = (PPDeviceFileInfoModel) args[0];

            // These three fields are replaced on each page, so they hold the latest page's values,
            // or null where that page left them out.
            fileInfo.sTempKey = jso.getString("tempKey");
            fileInfo.sTotalFilesSpace = jso.getString("totalFilesSpace");
            fileInfo.sUsedFilesSpace = jso.getString("usedFilesSpace");

            // A missing "offset" reads as 0 through getIntValue, so a reply without it also drops
            // earlier pages; for example, offset 0 with 20 files gives 20 entries, then offset 20
            // with 5 more gives 25.
            if (jso.getIntValue("offset") == 0) {
                fileInfo.fileList = null;
            }
            JSONArray files = jso.getJSONArray("files");
            if (files != null) {
                for (int i = 0; i < files.size(); i++) {
                    JSONObject json = files.getJSONObject(i);
                    PPDeviceFileDetailsModel file = new PPDeviceFileDetailsModel();

                    file.sId = json.getString("id");
                    file.sName = json.getString("name");
                    file.sType = json.getString("type");
                    file.sCreationDate = json.getString("creationDate");
                    // Missing numbers become 0 and missing flags false, so a file without "size"
                    // looks the same as an empty one.
                    file.creationTime = json.getLongValue("creationTime");
                    file.duration = json.getString("duration");
                    file.size = json.getIntValue("size");
                    file.shared = json.getIntValue("shared");
                    file.isPublicAccess = json.getBooleanValue("publicAccess");
                    file.rotate = json.getIntValue("rotate");
                    file.isFavourite = json.getBooleanValue("favourite");
                    file.isIncomplete = json.getBooleanValue("incomplete");
                    file.isThumbnail = json.getBooleanValue("thumbnail");
                    file.isViewed = json.getBooleanValue("viewed");

                    // The device that recorded the file
                    file.deviceInfoList = new ArrayList<PPDeviceInfoModel>();
                    JSONObject device = json.getJSONObject("device");
                    // The list is created even when there is no "device" object, so callers see an
                    // empty list rather than null; here it never holds more than one entry.
                    if (device != null) {
                        PPDeviceInfoModel deviceInfo = new PPDeviceInfoModel();
                        deviceInfo.sDeviceId = device.getString("id");
                        deviceInfo.nDeviceType = device.getIntValue("type");
                        deviceInfo.sDescription = device.getString("desc");
                        file.deviceInfoList.add(deviceInfo);
                    }

                    // The list is created only when a file arrives, so a first page with no files
                    // leaves fileList null rather than empty.
                    if (fileInfo.fileList == null) {
                        fileInfo.fileList = new ArrayList<PPDeviceFileDetailsModel>();
                    }
                    fileInfo.fileList.add(file);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
