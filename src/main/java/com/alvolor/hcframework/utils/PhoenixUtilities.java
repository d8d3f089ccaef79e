/*
 * Keeps a single shared instance holding the Context given to init, plus an activity read from
 * Unity by reflection. The static helpers read device details through that context. The
 * advertising ID comes from UserDefaults and is refreshed in the background only once per process,
 * so a freshly fetched ID is returned by later calls, not the one that started the fetch.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.alvolor.hcframework.core.UserDefaults;

import java.lang.reflect.Field;

public class PhoenixUtilities {

    private static final String TAG = "HCFramework";
    private static PhoenixUtilities instance;
    private Activity unityActivity;
    private Context context;

    private static final String ADVERTISING_ID_KEY = "kpf_advertising_id";
    /**
     * Set before the fetch starts, so a fetch that fails is not retried during this process.
     */
    private boolean didRequestAdvertisingId = false;

    public static PhoenixUtilities getInstance() {
        if(instance == null){
            instance = new PhoenixUtilities();
        }

        return instance;
    }

    public void init(Context context) {
        this.context = context;

        // Look up the current Unity activity by reflection
        try {
            // Reads UnityPlayer's static currentActivity field, for which the argument to get is
            // ignored. If the Unity class or field is absent, the error is logged and
            // unityActivity stays null.
            Class<?> classDefinition = Class.forName("com.unity3d.player.UnityPlayer");
            Field activityField = classDefinition.getDeclaredField("currentActivity");

            unityActivity = (Activity) activityField.get(classDefinition);
        }
        catch (Exception e) {
            Log.e(TAG, "Get UnityActivity error! error=" + e.getMessage());
        }
    }

    public static String getAndroidAdvertisingId() {
        String advertisingId = UserDefaults.getString(ADVERTISING_ID_KEY, "");

        // Only try to request the Advertising ID once; the cached value is returned meanwhile.
        if (!getInstance().didRequestAdvertisingId) {
            getInstance().didRequestAdvertisingId = true;

            // The task runs on AsyncTask's thread pool and only writes storage, so this call
            // returns the value stored before it. With nothing stored, the first call returns the
            // default, and a call after the fetch finishes returns the fetched ID.
            AsyncTask.execute(() -> {
                AdvertisingIdClient.Info info = null;

                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(getInstance().context);
                    String id = info.getId();

                    // Storage is written only when the fetched ID is non-null and differs from the
                    // value read before the fetch.
                    if (id != null && !id.equals(advertisingId)) {
                        UserDefaults.putString(ADVERTISING_ID_KEY, id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        return advertisingId;
    }

    public static String getAndroidCarrier() {
        String carrierName = "none";

        // "none" is kept when there is no telephony service or the operator name is empty. It is
        // also kept when anything throws, including the null context before init.
        try {
            Object telephonyService = getInstance().context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyService != null) {
                TelephonyManager telephonyManager = (TelephonyManager) telephonyService;
                String networkOperator = telephonyManager.getNetworkOperatorName();

                if (!networkOperator.isEmpty())
                    carrierName = networkOperator;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return carrierName;
    }
}
