package com.alvolor.hcframework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.alvolor.hcframework.utils.CallbackListener;
import com.alvolor.hcframework.utils.Utilities;

/**
 * Keeps connectedStatus in step with the default network once registerNetworkCallback has run.
 * Until then it is true, so nothing is refused before anyone listens.
 */
public class NetworkChangeHandler
{
    private static final String TAG = "HCFramework";

    public volatile boolean connectedStatus = true;
    private boolean registered;

    private static class SingletonHolder
    {
        private static final NetworkChangeHandler s_Instance = new NetworkChangeHandler();
    }

    public static NetworkChangeHandler getInstance()
    {
        return SingletonHolder.s_Instance;
    }

    /**
     * Registers once; a later call only reads the current state again. The listener, which may be
     * null, hears each change.
     */
    public void registerNetworkCallback(final CallbackListener listener)
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) return;

        connectedStatus = Utilities.getInstance().isNetworkConnected();
        if (registered) return;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network)
            {
                onChange(true, listener);
            }

            @Override
            public void onLost(Network network)
            {
                onChange(false, listener);
            }
        });
        registered = true;
    }

    private void onChange(boolean connected, CallbackListener listener)
    {
        Log.d(TAG, "Network connected=" + connected);
        connectedStatus = connected;
        if (listener != null) listener.onCallback();
    }
}
