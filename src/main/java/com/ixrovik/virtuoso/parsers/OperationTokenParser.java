/*
 * Copies the reply's token into the caller's model.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.models.PPOperationTokenModel;

/**
 * Fills the PPOperationTokenModel in args[0] from "token" (297).
 */
public class OperationTokenParser implements JsonParser
{
    /**
     * There is no catch here, so a wrong args[0] type throws out of parse instead of returning
     * false.
     */
    @Override
    public boolean parse(JSONObject jso, Object[] args)
    {
        ((PPOperationTokenModel) args[0]).sToken = jso.getString("token");
        return jso.containsKey("token");
    }
}
