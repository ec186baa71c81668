package com.ixrovik.virtuoso.models;

/**
 * A notification subscription (176) of one type (7 = a new motion file): by e-mail and by push,
 * each at most once per period (seconds, 0 = every time).
 */
public class PPNotificationSubscriptions
{
    public int type = 0;
    public boolean isEmail = false;
    public boolean isPush = false;
    public int emailPeriod = 0;
    public int pushPeriod = 0;
}
