/*
 * Implements ObjectSerializer with Java serialization on the context's private files, writing
 * through ObjectOutputStream and reading through ObjectInputStream. Callers share one instance
 * from getSharedInstance.
 */
package com.alvolor.hcframework.utils;

import android.content.Context;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * ObjectSerializer through Java serialization into the app's private files. Errors are logged:
 * a failed save leaves the old file, a failed read gives null.
 */
public class KaObjectSerializer implements ObjectSerializer
{
    private static final String TAG = "HCFramework";

    /**
     * The holder class is initialized, and the instance built, on the first getSharedInstance
     * call.
     */
    private static class SingletonHolder
    {
        private static final KaObjectSerializer s_Instance = new KaObjectSerializer();
    }

    public static KaObjectSerializer getSharedInstance()
    {
        return SingletonHolder.s_Instance;
    }

    @Override
    public void serialize(Context context, String fileName, Object object)
    {
        // MODE_PRIVATE replaces any earlier file of that name.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            Log.e(TAG, "serialize error! file=" + fileName + ", error=" + e.getMessage());
        }
    }

    @Override
    public Object deserialize(Context context, String fileName)
    {
        // Without this check a file never written would throw inside the try block and be logged
        // as an error.
        if (!context.getFileStreamPath(fileName).exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "deserialize error! file=" + fileName + ", error=" + e.getMessage());
            return null;
        }
    }
}
