package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONObject;

/**
 * {@link JsonParser}
 * Fills the models a service passed with its request from the server's reply.
 */
public interface JsonParser {

    /**
     * Parses the reply into the models
     *
     * @param reply the reply of the server
     * @param models the models in the order the service passed them
     * @return false if the reply could not be parsed
     */
    boolean parse(JSONObject reply, Object[] models);
}
