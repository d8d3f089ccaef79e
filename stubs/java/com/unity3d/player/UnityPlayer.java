// Stand-in for the Unity engine's UnityPlayer (the host program, not rebuilt here): it holds the
// game's activity and, in place of the engine's scripts, logs each message the plug-in sends.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    /** Tag of the log line written for each message Unity is sent. */
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    /** Logged as "gameObject.method value", e.g. "HCFrameworkReceiver.OnInitSuccess ". */
    public static void UnitySendMessage(String gameObject, String method, String value)
    {
        Log.i(TAG, gameObject + "." + method + " " + value);
    }
}
