// Stand-in for Google Play services' app set id result, which can't be had here.
package com.google.android.gms.appset;

public class AppSetIdInfo
{
    private final String id;

    AppSetIdInfo(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
