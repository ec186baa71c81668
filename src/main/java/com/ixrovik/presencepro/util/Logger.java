package com.ixrovik.presencepro.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Utility class for logging messages
 *
 */
public class Logger
{
	/**
	 * Global switch: false silences debug, error and errorWithThrowable.
	 */
	public static boolean enabled = true; // control all enable disable of this class
	
	public static void setEnabled(boolean bflag)
	{
		enabled = bflag;
	}
	
	/**
	 * Wrapper method to Log debug message
	 *
	 * @param strTag tag
	 * @param strMsg Message
	 * @param args arguments
	 */
	public static void debug(String strTag, String strMsg, Object... args)
	{
		// A format string that does not match its arguments prints a stack trace, and the message
		// is not logged.
		try
		{
			if (enabled)
			{
				// Formats only when arguments are given, so a message containing % with no
				// arguments is logged as is.
				Log.d(strTag, strMsg != null && args.length > 0 ? String.format(strMsg, args) : strMsg);
			}
		}
		catch (IllegalFormatException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Wrapper method to Log error message
	 *
	 * @param strTag tag
	 * @param strMsg msg
	 * @param args arguments
	 */
	public static void error(String strTag, String strMsg, Object... args)
	{
		try
		{
			if (enabled)
			{
				Log.e(strTag, strMsg != null && args.length > 0 ? String.format(strMsg, args) : strMsg);
			}
		}
		catch (IllegalFormatException e)
		{
			e.printStackTrace();
		}
    }

    /**
     * Wrapper method to Log error message
     * @param strTag
     * @param strMsg
     * @param thr
     */
	public static void errorWithThrowable(String strTag, String strMsg, Throwable thr)
	{
        // The message is passed unformatted, together with the throwable.
        if(enabled)
        {
            Log.e(strTag, strMsg, thr);
        }
	}
}
