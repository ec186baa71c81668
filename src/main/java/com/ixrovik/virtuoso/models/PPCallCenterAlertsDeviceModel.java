package com.ixrovik.virtuoso.models;

/**
 * A device whose alerts go to the call center (138).
 */
public class PPCallCenterAlertsDeviceModel
{
}
