/*
 * Static access to the private "helpchatter" SharedPreferences file. Reads go straight to the file
 * and return 0 or "" when there is no context. Puts collect in one shared Editor that save()
 * applies and then drops, so a put reaches the file only after save() runs.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings on the device. Puts are gathered and written together by save().
 */
public class PreferenceStore {
    /**
     * Shared by every put until save() sets it back to null.
     */
    private static SharedPreferences.Editor editor;

    private static SharedPreferences getPreferences() {
        Context context = Helpchatter.getContext();
        return context == null ? null : context.getSharedPreferences("helpchatter", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit() {
        if (editor == null && getPreferences() != null) {
            editor = getPreferences().edit();
        }
        return editor;
    }

    public static int getInt(String key) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? 0 : preferences.getInt(key, 0);
    }

    public static String getString(String key) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? "" : preferences.getString(key, "");
    }

    public static void putInt(String key, int value) {
        // Without a context, the put is dropped.
        if (edit() != null) {
            editor.putInt(key, value);
        }
    }

    public static void putString(String key, String value) {
        if (edit() != null) {
            editor.putString(key, value);
        }
    }

    public static void save() {
        if (editor != null) {
            editor.apply();
            // Set to null so the next put opens a fresh editor.
            editor = null;
        }
    }
}
