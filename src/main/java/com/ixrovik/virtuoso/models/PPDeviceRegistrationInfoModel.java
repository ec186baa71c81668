package com.ixrovik.virtuoso.models;

/**
 * The reply of a device registration (150) or of a device added by its QR code (166): the id
 * the device was registered under and the token it uses at the device-io host.
 */
public class PPDeviceRegistrationInfoModel
{
    public String sDeviceId = null;
    public String sAuthToken = null;
}
