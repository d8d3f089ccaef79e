// Stand-in for Google Play services' advertising id service, which can't be had here: the id is a
// random UUID made on first use and kept on the device, as the service keeps its own.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
    private static final String PREFERENCES_NAME = "advertising_id_service";
    private static final String ID_KEY = "advertising_id";

    public static final class Info
    {
        private final String id;

        Info(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }
    }

    /** Blocks like the service call, so it is refused on the main thread. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException
    {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAdvertisingIdInfo blocks: call it off the main thread");
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = preferences.getString(ID_KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(ID_KEY, id).commit();
            }
            return new Info(id);
        }
    }
}
