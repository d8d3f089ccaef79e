package com.alvolor.hcframework.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvolor.hcframework.utils.Utilities;

import java.util.HashSet;
import java.util.Set;

/**
 * Key-value store of the plug-in, in the shared preferences file "com.alvolor.userdefaults".
 * Each put is visible at once; synchronize writes it to disk. Until Utilities.init has run there
 * is no context: getters return their defaults and puts are dropped.
 */
public class UserDefaults
{
    private static final String PREFERENCES_NAME = "com.alvolor.userdefaults";

    private static SharedPreferences getPreferences()
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) return null;
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit()
    {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? null : preferences.edit();
    }

    public static String getString(String key, String defaultValue)
    {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value)
    {
        SharedPreferences.Editor editor = edit();
        if (editor != null) editor.putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = edit();
        if (editor != null) editor.putBoolean(key, value).apply();
    }

    /** 0 when the key was never stored. */
    public static int getInt(String key)
    {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? 0 : preferences.getInt(key, 0);
    }

    public static void putInt(String key, int value)
    {
        SharedPreferences.Editor editor = edit();
        if (editor != null) editor.putInt(key, value).apply();
    }

    /** A copy; empty when the key was never stored. */
    public static Set<String> getStringSet(String key)
    {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) return new HashSet<String>();
        return new HashSet<String>(preferences.getStringSet(key, new HashSet<String>()));
    }

    /** Once the set holds limit values, new ones are dropped. */
    public static void addToStringSet(String key, String value, int limit)
    {
        SharedPreferences.Editor editor = edit();
        if (editor == null) return;

        Set<String> set = getStringSet(key);
        if (set.size() < limit && set.add(value)) {
            editor.putStringSet(key, set).apply();
        }
    }

    public static void remove(String key)
    {
        SharedPreferences.Editor editor = edit();
        if (editor != null) editor.remove(key).apply();
    }

    /** Blocks until every earlier put is on disk. */
    public static void synchronize()
    {
        SharedPreferences.Editor editor = edit();
        if (editor != null) editor.commit();
    }
}
