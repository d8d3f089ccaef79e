/*
 * Gathers device, locale, storage, memory and connectivity details and forwards calls into the
 * Unity player, all through one shared instance. init must run first: it stores the application
 * context and, by reflection, a weak reference to Unity's current activity. Most lookups return a
 * fallback ("", "unknown", -1, 0 or false) while that context is still null. getAndroidId caches
 * its result in UserDefaults, so only the first successful call queries the system. Small helpers
 * cover comma-separated lists, stack logging and time elapsed since setAppCreateTime.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.alvolor.hcframework.core.UserDefaults;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Utilities
{
    private static final String TAG = "HCFramework";
    /**
     * Key under which getAndroidId caches the device ID in UserDefaults, so the value survives
     * restarts.
     */
    private static final String USER_UDID = "userUdid";

    private Context applicationContext;
    /**
     * Held weakly so this long-lived singleton does not keep the activity alive; get() returns
     * null once the activity has been collected.
     */
    private WeakReference<Activity> unityActivityRef;

    /**
     * Stays 0 until setAppCreateTime runs, and getAppElapsedTime would then return the raw current
     * epoch time.
     */
    private long appCreateTime;

    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and JVM
     * class initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder
    {
        private static final Utilities s_Instance = new Utilities();
    }

    static public Utilities getInstance() {
        return SingletonHolder.s_Instance;
    }

    public void setAppCreateTime() {
        appCreateTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds since setAppCreateTime; e.g. set at 1000 and called at 4500, it returns 3500.
     */
    static public long getAppElapsedTime() {
        return System.currentTimeMillis() - getInstance().appCreateTime;
    }
    
    public void init(Context applicationContext) 
    {
        this.applicationContext = applicationContext;
        try {
            // Reflection avoids a compile-time dependency on Unity. If the class or field is
            // missing, the error is only logged and unityActivityRef keeps its previous value,
            // null on a first call.
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = c.getDeclaredField("currentActivity");
            unityActivityRef = new WeakReference<Activity>((Activity)field.get(c));
        } catch (Exception e) {
            Log.e(TAG, "Get UnityActivity error! error=" + e.getMessage());
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Activity getUnityActivity() 
    {
        // Returns null when init never captured an activity or the captured one has since been
        // garbage collected.
        if (getInstance().unityActivityRef != null) {
            return getInstance().unityActivityRef.get();
        }

        return null;
    }

    public void UnitySendMessage(String goName, String methodName, String parameter) 
    {
        try {
            Activity activity = getUnityActivity();
            // The activity only serves as a check that Unity is running; when it is null the
            // message is silently dropped, and reflection failures are logged rather than thrown.
            if (null != activity) {
                Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
                method.invoke(activity, goName, methodName, parameter);
            }
        } catch (Exception e) {
            Log.e(TAG, "UnitySendMessage error! error=" + e.getMessage());
        }
    }

    public void printStacktrace()
    {
        Log.i(TAG, "Printing stack trace:");
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (int i = 2; i < elements.length; i++) { // Start from 2 to skip getStackTrace and this method
            StackTraceElement s = elements[i];
            Log.i(TAG, "\tat " + s.getClassName() + "." + s.getMethodName()
                + "(" + s.getFileName() + ":" + s.getLineNumber() + ")");
        }
    }

    /**
     * @return empty or Android device ID
     */
    static public String getAndroidId()
    {
        // The cached value wins; the system setting is read only while the cache is empty. Without
        // a context the method logs, dumps the stack and returns "".
        String androidId = UserDefaults.getString(USER_UDID, "");
        boolean createNewUdid = androidId.isEmpty();

        if (createNewUdid) {
            Context context = getInstance().applicationContext;
            if (context != null) {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                UserDefaults.putString(USER_UDID, androidId);
                UserDefaults.synchronize();
            } else {
				Log.e(TAG, "getAndroidId: Error! unityActivity = null");
                getInstance().printStacktrace();
			}
        }

        return androidId;
    }

    static public String getAndroidBrowser() {
        try {
            Context applicationContext = getInstance().applicationContext;

            if (applicationContext != null) {
                // Resolves the default handler for a plain web URL, so its label is the browser's
                // name. If nothing resolves, the resulting exception is caught and "unknown"
                // returned.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
                ResolveInfo resolveInfo = applicationContext.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
                return resolveInfo.loadLabel(applicationContext.getPackageManager()).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    static public String getAdvertisingId() {
        String ad_id = "";
        try {
            if(getInstance().applicationContext != null) {
                // The Play services lookup blocks and throws if called on the main thread. Any
                // such exception is caught here, leaving "" as the result.
                ad_id = AdvertisingIdClient.getAdvertisingIdInfo(getInstance().applicationContext).getId();

                if (ad_id == null || ad_id.isEmpty()) {
                    // Falls back to the secure setting, and finally to "Not Supported" when both
                    // sources give nothing.
                    ad_id = Settings.Secure.getString(getInstance().applicationContext.getContentResolver(), "advertising_id");
                    if (ad_id == null || ad_id.isEmpty()) ad_id = "Not Supported";
                }
            }

            Log.i(TAG, "Advertising ID: " + ad_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ad_id;
    }

    static public float getRefreshRate() {
        // -1 marks that no context was available to read a display from.
        float refresh_rate = -1;

        Context applicationContext = getInstance().applicationContext;
        if (applicationContext != null) {
            WindowManager window_manager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
            refresh_rate = window_manager.getDefaultDisplay().getRefreshRate();
        }
        return refresh_rate;
    }

    static public String getLanguageCode() {
        Context applicationContext = getInstance().applicationContext;
        if (applicationContext == null) return "";

        // Takes the first entry of the configuration's locale list, the user's top preference,
        // unlike getRegion, which reads the JVM default locale.
        return applicationContext.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    static public String getDisplayCountry() {
        Context applicationContext = getInstance().applicationContext;
        if (applicationContext == null) return "";

        // Locale.US makes the name English, e.g. "Germany" rather than "Deutschland".
        return applicationContext.getResources().getConfiguration().getLocales().get(0).getDisplayCountry(Locale.US);
    }

    static public String getRegion() {
        String region;
        try {
            // Can return "" when the default locale has no country; "US" is used only if the
            // lookup throws.
            region = Locale.getDefault().getCountry();
        } catch (Exception e) {
            region = "US";
        }
        return region;
    }

    /**
     * Builds "free,total" as formatted sizes, e.g. "12.34 GB,64.00 GB". Returns "" without a
     * context, "," when a storage service is missing, and, if a step throws, whatever part was
     * built before the failure.
     */
    static public String getDeviceSpace() {
        Context applicationContext = getInstance().applicationContext;
        if (applicationContext == null) return "";

        String space = "";

        // Before API 26 there is no StorageStatsManager, so both sizes come from the data
        // directory's file system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                long freeSize = Environment.getDataDirectory().getFreeSpace();
                long totalSize = Environment.getDataDirectory().getTotalSpace();
    
                space = Formatter.formatFileSize(applicationContext, freeSize);
                String t_size = Formatter.formatFileSize(applicationContext, totalSize);

                space = space + "," + t_size;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
        else {
            StorageStatsManager storageStatsManager = (StorageStatsManager) applicationContext.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager) applicationContext.getSystemService(Context.STORAGE_SERVICE);

            if (storageManager != null && storageStatsManager != null) {
                try {
                    long freeSize = Environment.getDataDirectory().getFreeSpace();
                    space = Formatter.formatFileSize(applicationContext, freeSize);

                    // A null UUID denotes primary internal storage; it is mapped to UUID_DEFAULT
                    // because getTotalBytes needs a UUID.
                    String uuidStr = storageManager.getPrimaryStorageVolume().getUuid();
                    
                    long totalSize = storageStatsManager.getTotalBytes(uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr));
    
                    String t_size = Formatter.formatFileSize(applicationContext, totalSize);
                    
                    space = space + "," + t_size;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                space = ",";
            }
        }

        return space;
    }

        /**
         * Multiplies blocks by block size in BigInteger so the product cannot overflow, then
         * divides by 1 MiB; e.g. 1,000,000 blocks of 4096 bytes give 3906.
         */
        static public long getFreeSpaceMB(boolean is_SDcard) {
            StatFs stat = getStats(is_SDcard);
            long availableBlocks = stat.getAvailableBlocksLong();
            long blockSize = stat.getBlockSizeLong();

            return BigInteger.valueOf(availableBlocks).multiply(BigInteger.valueOf(blockSize)).divide(BigInteger.valueOf(1024 * 1024)).intValue();
        }

        private static StatFs getStats(boolean is_SDcard) {
            File path;
            if (is_SDcard) {
                path = Environment.getExternalStorageDirectory();
            } else {
                // The non-SD branch measures the data directory, where apps and their files live.
                path = Environment.getDataDirectory();
            }

            return new StatFs(path.getAbsolutePath());
        }

    /**
     * Device-wide RAM in use, in MiB: total minus available, e.g. 4096 and 1024 give 3072. A null
     * context throws inside the try and yields 0.
     */
    static public long getMemoryUsed() {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            Context applicationContext = getInstance().applicationContext;

            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            return (mi.totalMem - mi.availMem) / 1048576L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The -1 limit keeps trailing empty fields, which the loop then drops with the others: "a,,b,"
     * becomes [a, b]. Items are not trimmed, so "a, b" keeps " b". Null or empty input gives an
     * empty list.
     */
    public List<String> stringToList(String input)
    {
        List<String> parts = new ArrayList<String>();
        if (input != null && !input.isEmpty()) {
            String[] inputParts = input.split(",", -1);
            for (String s : inputParts) {
                if (!s.isEmpty()) {
                    parts.add(s);
                }
            }
        }
        return parts;
    }

    /**
     * Joins with commas and no spaces; an empty list gives "". It does not restore the empty items
     * that stringToList discards.
     */
    public String listToString(List<String> inputs)
    {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < inputs.size(); i++) {
            if (i != 0) {
                str.append(",");
            }
            str.append(inputs.get(i));
        }
        return str.toString();
    }

    public boolean isDebug()
    {
        try {
            if (applicationContext != null) {
                // Reads the DEBUG flag of the BuildConfig class named after the package name. If
                // no such class or field exists, the error is logged and false returned.
                Class<?> c = Class.forName(applicationContext.getPackageName() + ".BuildConfig");
                Field field = c.getField("DEBUG");
                return (Boolean)field.get(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Get BuildConfig.DEBUG error! error=" + e.getMessage());
        }
        return false;
    }

    public String getString(int stringId)
    {
        if (applicationContext != null) {
            // An unknown ID makes getString throw, and nothing here catches it.
            return applicationContext.getResources().getString(stringId);
        }
        return "";
    }

    static public boolean isPackageInstalled(String packagename) {
        boolean installed = false;
        try {
            if (getInstance().applicationContext != null) {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the next line means the package was found.
                getInstance().applicationContext.getPackageManager().getPackageInfo(packagename, 0);
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isPackageInstalled: error=" + e.getMessage());
        }
        return installed;
    }

    public boolean isNetworkConnected() {
        if (applicationContext != null) {
            ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // True only when an active network exists and reports itself connected; no context or
            // no active network gives false.
            if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
                return true;
            }
        }
        return false;
    }
}
