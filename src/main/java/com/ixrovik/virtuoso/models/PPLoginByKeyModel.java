package com.ixrovik.virtuoso.models;

/**
 * The reply of a login by key (111). The temporary key goes to the preference store, where the
 * web views read it.
 */
public class PPLoginByKeyModel
{
}
