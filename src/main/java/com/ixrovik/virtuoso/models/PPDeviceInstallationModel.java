/*
 * Holds a single installation detail string; the setter and getter read and write the public field
 * sInstalltionDetail.
 */
package com.ixrovik.virtuoso.models;

public class PPDeviceInstallationModel {
    public String sInstalltionDetail = null;
    
    public void setInstallationDetail(String sInstallationDetail) {
    
        this.sInstalltionDetail = sInstallationDetail;
    }
    
    public String getInstallationDetail() {
    
        return sInstalltionDetail;
    }
    
}
