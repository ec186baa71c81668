/*
 * Holds a push alert's text, date and time, and orders alerts by comparing their time strings as
 * text; this matches time order only while every time has the same zero-padded width.
 */
package com.ixrovik.virtuoso.models;

/**
 * A push alert kept on the phone. Ordered by its time ("yyyy-MM-dd HH:mm:ss"), oldest first.
 */
public class PPNotificationMessage implements Comparable<PPNotificationMessage>
{
    private String sMessage = null;
    private String sDate = null;
    private String sTime = null;

    public String getMessage()
    {
        return sMessage;
    }

    public void setMessage(String message)
    {
        this.sMessage = message;
    }

    public void setDate(String date)
    {
        this.sDate = date;
    }

    public String getTime()
    {
        return sTime;
    }

    public void setTime(String time)
    {
        this.sTime = time;
    }

    @Override
    public int compareTo(PPNotificationMessage other)
    {
        // String.valueOf turns a missing time into the text "null". Such a message sorts after any
        // time that starts with a digit, because "n" follows the digits, and equal times return 0.
        return String.valueOf(sTime).compareTo(String.valueOf(other.sTime));
    }
}
