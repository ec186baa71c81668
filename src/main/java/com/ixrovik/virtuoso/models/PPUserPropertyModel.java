package com.ixrovik.virtuoso.models;

/**
 * One name/value entry of "properties".
 */
public class PPUserPropertyModel
{
    public String sName = null;
    public String sValue = null;
}
