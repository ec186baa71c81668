/*
 * Mutable holder pairing a name with a list of server information entries; the fields are public,
 * so the accessors are one of two ways to reach them.
 */
package com.ixrovik.virtuoso.models;

import java.util.List;

public class PPConnectionSettingsModel
{

    public String                      sName = null;

    public List<PPServerInformationModel> serverInfoList;

    public String getName()
    {
        return sName;
    }

    public void setName(String strName)
    {
        this.sName = strName;
    }

    /**
     * Hands back the stored list reference itself, so changes through it also change this model.
     */
    public List<PPServerInformationModel> getServerInformation()
    {
        return serverInfoList;
    }

    public void setServerInformation(
            List<PPServerInformationModel> serverInformationList)
    {
        this.serverInfoList = serverInformationList;
    }

}
