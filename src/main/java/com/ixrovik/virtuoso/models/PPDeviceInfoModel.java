/*
 * Holds one row of the device list: either a device, or a separator row marked by bSeparator and
 * titled by sListTitle. Parameters build up in a private list through addDeviceParameters and are
 * read back through getDeviceParameters. getDeviceDetailURL combines the device's type, location
 * and id with the server address and the session's temporary key.
 */
package com.ixrovik.virtuoso.models;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.models.devices.PPDeviceParameterModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One device of the location (151, 165), or a separator row of the device list.
 */
public class PPDeviceInfoModel
{
    public String sDeviceId = null;
    public int nDeviceType = 0;
    public int nDeviceCategory = 0;
    public int nGoalId = 0;
    public int nLocationId = 0;
    public String sDescription = null;
    public String sLastDataReceivedDate = null;
    public String sLastMeasureDate = null;
    public String sLastDate = null;
    public long lastMeasureDateMs = 0;
    public boolean bConnected = false;
    public boolean bNewDevice = false;
    public boolean bShared = false;
    public String sProxyId = null;
    public String sDeviceListIcon = null;
    public boolean bLocalCamera = false;
    public int iRobotType = 0;
    public int nLastLevel = 0;

    /**
     * When true, the row is only a heading in the device list, and its text is sListTitle.
     */
    public boolean bSeparator = false;
    public String sListTitle = null;

    /**
     * Starts empty and only grows, since nothing removes entries; getDeviceParameters returns this
     * same list, so a caller's changes show up here.
     */
    private List<PPDeviceParameterInfoModel> deviceParameters = new ArrayList<PPDeviceParameterInfoModel>();

    public void addDeviceParameters(List<PPDeviceParameterModel> parameters)
    {
        deviceParameters.addAll(parameters);
    }

    public List<PPDeviceParameterInfoModel> getDeviceParameters()
    {
        return deviceParameters;
    }

    /**
     * The device's product page at the server, opened with the temporary key.
     */
    public String getDeviceDetailURL()
    {
        // Reads the temporary key from the session preferences on each call, so the URL follows a
        // refreshed key; a null sDeviceId prints as "null". For type 10, location 5 and id "abc",
        // the URL ends in "/products/10/?tempKey=…&locationId=5&id=abc&header=false&footer=false".
        return PPApp.getServerUrl() + "/products/" + nDeviceType + "/?tempKey=" + SessionManager.getInstance().getPrefs().getTempKey()
                + "&locationId=" + nLocationId + "&id=" + sDeviceId + "&header=false&footer=false";
    }
}
