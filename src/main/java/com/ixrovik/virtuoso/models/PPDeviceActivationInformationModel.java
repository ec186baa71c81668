package com.ixrovik.virtuoso.models;

/**
 * Where and with which key a device activates itself at the location (159). All values are
 * kept as the strings the reply gives.
 */
public class PPDeviceActivationInformationModel
{
    private String sDeviceActivationKey = null;
    private String sHost = null;
    private String sPort = null;
    private String sUri = null;
    private String sSsl = null;

    public void setDeviceActivationKey(String key)
    {
        this.sDeviceActivationKey = key;
    }

    /**
     * Reads the value stored by setDeviceActivationKey; this getter name is what callers use.
     */
    public String getDevcieActivationKey()
    {
        return sDeviceActivationKey;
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

    public String getUri()
    {
        return sUri;
    }

    public void setUri(String uri)
    {
        this.sUri = uri;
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
