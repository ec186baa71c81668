/*
 * Parses a device-list JSON response into PPDeviceInfoModel entries placed in the caller's list
 * passed as obj[0]. parse clears that list and maps the JSON to PPDeviceGetListModel with
 * fastjson. convertDeviceList then copies each device's fields, picks its list icon from the type
 * attributes, and records ids in the session's DeviceStore. Type-15 devices are also saved under
 * indexed keys with a running count, and they set the static hdPlugFound flag. Any exception
 * yields false, with the list left cleared or partly filled.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.util.DeviceStore;
import com.ixrovik.virtuoso.util.Logger;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceGetListModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceParameterModel;
import com.ixrovik.virtuoso.models.devices.PPDeviceTypeAttributeModel;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * <pre>
 *     Device info response parser
 * </pre>
 *
 */
public class DeviceInfoJsonParser implements JsonParser {
	List<PPDeviceInfoModel> deviceInfos;
	/**
	 * Fetched from the session when the parser is constructed, so SessionManager must already hold
	 * its preferences store by then.
	 */
	DeviceStore deviceStore =  SessionManager.getInstance().getPrefs();
	/**
	 * Static, so every parser instance shares it; this code only ever sets it to true, never back
	 * to false.
	 */
	public static boolean hdPlugFound = false;


    /**
     * @param jso : json object
     * @param obj : obj[0] is the target list of device info models
     */
	@Override
	public boolean parse(JSONObject jso, Object[] obj) {
		// The caller owns this list and must pass a non-null one: with null, the first add of a
		// converted device throws, which parse catches and reports as false.
		deviceInfos = (List<PPDeviceInfoModel>)obj[0];

		if(deviceInfos != null)
			deviceInfos.clear();

        try {
            PPDeviceGetListModel response = JSON.parseObject(jso.toString(), PPDeviceGetListModel.class);

            if(response == null) {
                return false;
            }

            List<PPDeviceModel> deviceList = response.getDevices();

            // A response without a device list leaves the cleared list empty and still returns
            // true.
            convertDeviceList(deviceList);

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Runtime.getRuntime().gc();
        }

        return false;
	}

    /**
     * The server's date ("2026-12-15T10:00:00-0800") in ms; 0 when there is none.
     */
    private static long toMillis(String date) {
        try {
            // SimpleDateFormat is not thread-safe, so a new one is built for each call.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private void convertDeviceList(List<PPDeviceModel> deviceList) {
        if(deviceList != null) {
            // Counts type-15 devices within this call only, so their indexed keys restart at 0 on
            // each parse.
            int j = 0;

            for(PPDeviceModel device : deviceList) {
                PPDeviceInfoModel deviceInfo = new PPDeviceInfoModel();

                deviceInfo.sDeviceId = device.getId();
                deviceInfo.nDeviceType = device.getType();
                deviceInfo.nDeviceCategory = device.getTypeCategory();
                deviceInfo.nGoalId = device.getGoalId();
                deviceInfo.nLocationId = device.getLocationId();
                deviceInfo.sDescription = device.getDesc();
                deviceInfo.sLastDataReceivedDate = device.getLastDataReceivedDate();
                deviceInfo.sLastMeasureDate = device.getLastMeasureDate();
                deviceInfo.lastMeasureDateMs = toMillis(device.getLastMeasureDate());
                deviceInfo.sLastDate = device.getLastMeasureDate();
                deviceInfo.bConnected = device.isConnected();
                deviceInfo.bNewDevice = device.isNewDevice();
                deviceInfo.bShared = device.isShared();
                deviceInfo.sProxyId = device.getProxyId();

                List<PPDeviceParameterModel> parameters = device.getParameters();

                if(parameters != null && parameters.size() > 0)
                    deviceInfo.addDeviceParameters(parameters);

                List<PPDeviceTypeAttributeModel> typeAttributes = device.getTypeAttributes();

                if(typeAttributes != null && typeAttributes.size() > 0) {
                    Iterator<PPDeviceTypeAttributeModel> iterator = typeAttributes.iterator();
                    while(iterator.hasNext()) {
                        PPDeviceTypeAttributeModel attr = iterator.next();
                        // Only the first attribute named deviceListIcon is used, because the loop
                        // stops there.
                        if(attr.getName().equals("deviceListIcon")) {
                            deviceInfo.sDeviceListIcon = attr.getValue();

                            break;
                        }
                    }
                }

                String localDeviceId = deviceStore.getStoredValue(deviceStore.getLocalDeviceKey());

                // Only a type-23 device whose id matches the id saved under the store's local
                // device key is marked as the local camera.
                if (deviceInfo.nDeviceType == 23 &&
                    deviceInfo.sDeviceId.equals(localDeviceId)) {

                    deviceInfo.bLocalCamera = true;
                }

                deviceStore.storeDeviceId(deviceInfo.sDeviceId);

                if (deviceInfo.nDeviceType == 15) {

                    hdPlugFound = true;
                    // Keys join the type and the index, so three type-15 devices are saved as
                    // "150", "151" and "152", and "hdplug" ends at 3.
                    deviceStore.saveDeviceValue(Integer.toString(deviceInfo.nDeviceType) + Integer.toString(j), deviceInfo.sDeviceId);
                    deviceStore.saveInt("hdplug", j + 1);
                    j++;

                    Logger.log("PPDeviceInfoJsonParser", "Num = " + deviceStore.getInt("hdplug"));
                }

                // Type-1004 devices are still recorded in the store above but are left out of the
                // returned list.
                if (deviceInfo.nDeviceType != 1004)
                    deviceInfos.add(deviceInfo);
            }
        }
    }
}
