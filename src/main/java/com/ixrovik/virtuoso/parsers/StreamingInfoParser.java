package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPStreamingInfo;

/**
 * Reads the streaming session "sessionId", its "videoServer" (host:port) and "videoServerSsl"
 * into the PPStreamingInfo in args[0] (600, 601). The websocket fields stay as the caller set
 * them.
 */
public class StreamingInfoParser implements JsonParser
{
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        try
        {
            PPStreamingInfo streamingInfo = (PPStreamingInfo) args[0];

            streamingInfo.sSessionId = jso.getString("sessionId");
            streamingInfo.sVideoServer = jso.getString("videoServer");
            streamingInfo.bVideoServerSsl = jso.getBooleanValue("videoServerSsl");

            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
