// Stand-in for Google Play services' app set id service (AppSet), which can't be had here.
package com.google.android.gms.appset;

import android.content.Context;

public class AppSet
{
    public static AppSetIdClient getClient(Context context)
    {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
