package com.alvolor.hcframework.utils;

import android.util.Log;

/**
 * Logs that only debug builds write (BuildConfig.DEBUG of the app, through Utilities.isDebug).
 */
public class DebugLog
{
    public static void d(String tag, String message)
    {
        if (Utilities.getInstance().isDebug()) Log.d(tag, message);
    }

    public static void i(String tag, String message)
    {
        if (Utilities.getInstance().isDebug()) Log.i(tag, message);
    }
}
