// Stand-in for Google Play services' app set id client, which can't be had here: the id is a
// random UUID made on first use and kept on the device, as the service keeps its own.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class AppSetIdClient
{
    private static final String PREFERENCES_NAME = "app_set_id_service";
    private static final String ID_KEY = "app_set_id";

    private final Context context;

    AppSetIdClient(Context context)
    {
        this.context = context;
    }

    /** A local read, so the task is already complete; its listeners still run on the main thread. */
    public Task<AppSetIdInfo> getAppSetIdInfo()
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        synchronized (AppSetIdClient.class) {
            String id = preferences.getString(ID_KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(ID_KEY, id).commit();
            }
            return Tasks.forResult(new AppSetIdInfo(id));
        }
    }
}
