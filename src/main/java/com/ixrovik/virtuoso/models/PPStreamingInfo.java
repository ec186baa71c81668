package com.ixrovik.virtuoso.models;

/**
 * A streaming session (600 for the camera, 601 for a viewer): its id, the video server and the
 * websocket server the camera and its viewers talk through.
 */
public class PPStreamingInfo
{
    public String sSessionId = null;
    public String sVideoServer = null;
    public boolean bVideoServerSsl = false;
    public String sWebsocketServer = null;
    public String sWebsocketPort = null;
    public boolean bWebsocketServerSsl = false;
}
