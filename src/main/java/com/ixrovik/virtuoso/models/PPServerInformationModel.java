package com.ixrovik.virtuoso.models;

/**
 * One server of a cloud's connection settings: its type ("deviceio", "streaming", ...), host,
 * port and whether it uses SSL ("true"/"false").
 */
public class PPServerInformationModel
{
    public String sType = null;
    public String sHost = null;
    public String sPort = null;
    public String sSsl = null;

    public String getType()
    {
        return sType;
    }

    public void setType(String type)
    {
        this.sType = type;
    }

    public String getHost()
    {
        return sHost;
    }

    public void setHost(String host)
    {
        this.sHost = host;
    }

    public String getPort()
    {
        return sPort;
    }

    public void setPort(String port)
    {
        this.sPort = port;
    }

    public String getSsl()
    {
        return sSsl;
    }

    public void setSsl(String ssl)
    {
        this.sSsl = ssl;
    }
}
