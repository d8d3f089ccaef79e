package com.rentato.helix;

import android.os.Environment;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The host's part in tests: starts the game's activity and reads what Unity was sent. */
public final class Host
{
    private static final String RECEIVER = "HCFrameworkReceiver.";

    /** MainActivity through its whole start: created, started, resumed and visible. */
    public static MainActivity start()
    {
        // FileProvider keeps each authority's roots in a static cache, while Robolectric gives
        // every test new folders: start from none so the roots are read for this test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Each message sent to the receiver, as "method value". */
    public static List<String> unity()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(RECEIVER)) messages.add(item.msg.substring(RECEIVER.length()));
        }
        return messages;
    }

    /** Value of the last message with this method, or null. */
    public static String lastValue(String method)
    {
        String value = null;
        for (String message : unity()) {
            if (message.startsWith(method + " ")) value = message.substring(method.length() + 1);
        }
        return value;
    }
}
