package com.alvolor.hcframework.utils;

import android.content.Context;

/**
 * Saves an object to an app-private file and reads it back.
 */
public interface ObjectSerializer
{
    void serialize(Context context, String fileName, Object object);

    /** null when the file is missing or unreadable. */
    Object deserialize(Context context, String fileName);
}
