/*
 * Captures uncaught exceptions as text crash reports, keeps them in a persisted queue and hands
 * them one at a time to a Unity receiver for upload. Building the singleton installs it as the
 * default uncaught-exception handler and chains to the handler it replaced. init must then supply
 * a context, so the preferences, serializer and saved queue become available; until then, logs
 * live only in memory and get id 0. sendQueuedLogs posts the head entry, and Unity's
 * onSendCrashLogFinished removes it, saves and posts the next, so only one log is in flight. The
 * saved queue is deleted when the app version code changes.
 */
package com.alvolor.hcframework.crashlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.DebugLog;
import com.alvolor.hcframework.utils.KaObjectSerializer;
import com.alvolor.hcframework.utils.ObjectSerializer;
import com.alvolor.hcframework.utils.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class KaCrashLogger {
    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final String UNITY_ON_SEND_LOG_FUNCTION = "OnSendCrashLog";

    private static final String SYSTEM_NAME = "Android";
    private static final String CRASH_LOGGER_QUEUED_LOGS_FILENAME = "kaCrashLogQueued.sav";
    private static final String PREFERENCE_FILE_NAME = "com.alvolor.hcframework.crashlogger.KaCrashLogger.pref";
    private static final String PREFERENCE_NEXT_LOG_ID_KEY = "NEXT_LOG_ID";
    /**
     * With a value of 1, only the first uncaught exception in a process is recorded and passed on
     * to the previous handler.
     */
    private static final int MAX_LOGGED_CRASH_COUNT = 1;

    private Context applicationContext = null;
    private String appPackageName = null;
    private String appVersionName = null;
    /**
     * Negative until setContext loads the stored counter; while it is negative, generateLogId
     * returns 0.
     */
    private int nextLogId = -10;
    private ObjectSerializer serializer = null;

    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;
    private String deviceModel = null;
    private SharedPreferences preferences = null;
    /**
     * The entry at index 0 is always the next one handed to Unity.
     */
    private ArrayList<String> queuedLogs = new ArrayList<String>();

    private long sessionStartTime = 0;
    private String systemVersion = null;
    private int loggedCrashCount = 0;

    public KaCrashLogger() {
        sessionStartTime = System.currentTimeMillis();
        systemVersion = Integer.toString(Build.VERSION.SDK_INT, 10);
        String model = Build.MODEL;
        // Prefixes the manufacturer unless the model already starts with it. For example,
        // manufacturer "Maker" with model "P5" gives "Maker P5", while a model of "Maker P5" is
        // kept as is.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }
        deviceModel = model;
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Runs on the first getInstance call, before init, so crashes are caught even if init
        // never happens.
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);
    }

    private static class SingletonHolder {
        private static final KaCrashLogger s_Instance = new KaCrashLogger();
    }

    public static KaCrashLogger getInstance() {
        return SingletonHolder.s_Instance;
    }

    /**
     * setContext runs first because it may delete the queue file after a version change, so
     * loadLogs then sees only current-version logs.
     */
    public void init(Context context) {
        setContext(context);
        serializer = KaObjectSerializer.getSharedInstance();
        loadLogs();
    }

    /**
     * Queues the raw description text, not a formatted KaCrashLog, so the entry has no id, date or
     * stack trace.
     */
    public static void addTestCrashLog(String description) {
        Log.d(TAG, "addTestCrashLog: deviceId=" + Utilities.getAndroidId() + ",description=" + description);

        getInstance().logCrash(description);
    }

    private static String generateExceptionStackTraceString(Throwable exception) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);
        return removeDuplicateStackTraceEntries(stringWriter.toString());
    }

    /**
     * Frame lines begin with "\n\tat", so splitting on "\n\t" yields one item per frame. The first
     * item also carries the exception header, and a "Caused by" line stays attached to the frame
     * before it. For example, "E\n\tat a\n\tat b\nCaused by: F\n\tat a" gives "E", "at a", "at
     * b\nCaused by: F", "at a". The LinkedHashSet drops the second "at a" but keeps first-seen
     * order.
     */
    private static String removeDuplicateStackTraceEntries(String stackTraceString) {
        String delimiter = "\n\t";
        Set<String> stackTraceItems = new LinkedHashSet<String>(Arrays.asList(stackTraceString.split(delimiter)));
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        for (String item : stackTraceItems) {
            if (first) {
                first = false;
            } else {
                stringBuilder.append(delimiter);
            }
            stringBuilder.append(item);
        }
        return stringBuilder.toString();
    }

    private void setContext(Context context) {
        applicationContext = context;
        preferences = applicationContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored, which turns on id generation.
        nextLogId = preferences.getInt(PREFERENCE_NEXT_LOG_ID_KEY, 0);
        PackageInfo info = null;
        // Package info is fetched only while a field is still unset, so a later init keeps the
        // first values.
        if (appPackageName == null || appVersionName == null) {
            try {
                info = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "KaCrashLogger: Name not found exception on context package", e);
                info = null;
            }
            if (appPackageName == null) {
                appPackageName = info != null ? info.packageName : "";
            }
            if (appVersionName == null) {
                appVersionName = info != null ? info.versionName : "";
                // Append "d" to mark debug builds.
                if (Utilities.getInstance().isDebug() == true) {
                    appVersionName = appVersionName + "d";
                }
            }
        }

        deletePreviousLogs();
    }

    private void deletePreviousLogs() {
        // Delete old logs
        if (applicationContext != null && analyzeVersionCode() == true) {
            boolean deleted = applicationContext.deleteFile(CRASH_LOGGER_QUEUED_LOGS_FILENAME);
            DebugLog.d(TAG, "KaCrashLogger: Old logs deleted : " + deleted);
        }
    }

    /**
     * Compares the stored version code with the installed one. A stored -1 counts as changed. When
     * the package lookup fails, 0 is used and stored. Storing the new code means a given change
     * reports true only once.
     */
    private boolean analyzeVersionCode() {
        final String VERSION_KEY = "com.kooapp.app.versionkey";
        boolean versionCodeChanged = false;

        // Analyze app version code.
        if (applicationContext != null) {
            int currentVersion = UserDefaults.getInt(VERSION_KEY);
            PackageInfo packageInfo = null;

            int packageVersionCode = 0;
            try {
                packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                packageVersionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (currentVersion == -1) {
                versionCodeChanged = true;
            } else if (currentVersion != packageVersionCode) {
                versionCodeChanged = true;
            }

            if (versionCodeChanged) {
                UserDefaults.putInt(VERSION_KEY, packageVersionCode);
            }
        }

        return versionCodeChanged;
    }

    /**
     * For example, with a stored counter of 4 this returns 5 and persists 5. commit writes
     * synchronously, which matters because it runs inside the crash handler just before the
     * process dies.
     */
    private int generateLogId() {
        int logId = 0;
        if (preferences != null && nextLogId >= 0) {
            nextLogId += 1;
            logId = nextLogId;
            preferences.edit().putInt(PREFERENCE_NEXT_LOG_ID_KEY, nextLogId).commit();
        }
        return logId;
    }

    /**
     * Every addition rewrites the whole queue file.
     */
    private void logCrash(String data) {
        queuedLogs.add(data);
        saveLogs();
    }

    private void logCrash(KaCrashLog crashLog) {
        logCrash(crashLog.toString());
    }

    private void logCrash(Throwable throwable) {
        KaCrashLog crashLog = new KaCrashLog();
        crashLog.appVersionName = appVersionName;
        crashLog.date = generateFormattedDate();
        crashLog.deviceId = Utilities.getAndroidId();
        crashLog.deviceModel = deviceModel;
        crashLog.errorDescription = throwable.toString();
        crashLog.logId = generateLogId();
        crashLog.stackTrace = generateExceptionStackTraceString(throwable);
        crashLog.systemName = SYSTEM_NAME;
        crashLog.systemVersion = systemVersion;
        crashLog.timeSinceSessionStart = calculateSecondsSinceSessionStart();

        logCrash(crashLog);
    }

    /**
     * Sends only the head entry; the rest follow through onSendCrashLogFinished callbacks.
     */
    public static void sendQueuedLogs() {
        ArrayList<String> queuedLogs = getInstance().queuedLogs;

        if (queuedLogs.isEmpty() == false) {
            DebugLog.i(TAG, String.format("Sending %d crash logs to the server...", queuedLogs.size()));

            String logData = queuedLogs.get(0);
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, UNITY_ON_SEND_LOG_FUNCTION, logData);
        } else {
            DebugLog.i(TAG, "No crash logs to send.");
        }
    }

    /**
     * Must be called only after a send, because remove(0) on an empty queue throws
     * IndexOutOfBoundsException.
     */
    public static void onSendCrashLogFinished() {
        // Remove sent log and save.
        getInstance().queuedLogs.remove(0);
        getInstance().saveLogs();

        // Send next logs
        ArrayList<String> queuedLogs = getInstance().queuedLogs;
        if (queuedLogs.isEmpty() == false) {
            DebugLog.i(TAG, "Sending the next " + queuedLogs.size() + " crash log");

            String logData = queuedLogs.get(0);
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, UNITY_ON_SEND_LOG_FUNCTION, logData);
        } else {
            DebugLog.i(TAG, "No crash logs to send.");
        }
    }

    /**
     * Whole seconds, truncated; for example, 125400 ms gives 125.
     */
    private long calculateSecondsSinceSessionStart() {
        long currentTime = System.currentTimeMillis();
        return (currentTime - sessionStartTime) / 1000;
    }

    private String generateFormattedDate() {
        // Locale.US keeps the digits ASCII, and Z appends the numeric offset such as +0000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * After the limit is reached, later exceptions return here without being logged or passed to
     * the previous handler.
     */
    private void handleUncaughtException(Thread thread, Throwable throwable) {
        if (loggedCrashCount < MAX_LOGGED_CRASH_COUNT) {
            loggedCrashCount += 1;
            logCrash(throwable);
            defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadLogs() {
        if (applicationContext == null) {
            Log.e(TAG, "Unable to setContext crash log data. context not set.");
        } else if (serializer == null) {
            Log.e(TAG, "Unable to setContext crash log data. serializer not set.");
        } else {
            // Replaces the in-memory queue only when the stored value is a non-empty ArrayList
            // whose first element is a String; otherwise the current queue is kept.
            Object value = serializer.deserialize(applicationContext, CRASH_LOGGER_QUEUED_LOGS_FILENAME);
            if (value instanceof ArrayList<?>) {
                ArrayList<?> queuedLogs = (ArrayList<?>) value;
                if (queuedLogs.isEmpty() == false && queuedLogs.get(0) instanceof String) {
                    this.queuedLogs = (ArrayList<String>) queuedLogs;
                }
            }
        }
    }

    /**
     * Without init, saving is skipped and queued entries exist only in memory.
     */
    private void saveLogs() {
        if (applicationContext == null) {
            Log.e(TAG, "Unable to save crash log data. context not set.");
        } else if (serializer == null) {
            Log.e(TAG, "Unable to save crash log data. serializer not set.");
        } else {
            serializer.serialize(applicationContext, CRASH_LOGGER_QUEUED_LOGS_FILENAME, queuedLogs);
        }
    }

    /**
     * toString emits "key = value;" lines starting with logId, and the stack trace begins on its
     * own line after "stackTrace =".
     */
    private static class KaCrashLog {
        public String appVersionName = "";
        public String date = "";
        public String deviceId = "";
        public String deviceModel = "";
        public String errorDescription = "";
        public int logId = 0;
        public String stackTrace = "";
        public String systemName = "";
        public String systemVersion = "";
        public long timeSinceSessionStart = 0;

        public String toString() {
            String data = "";
            data += String.format(Locale.US, "logId = %d;", logId);
            data += String.format("\ndate = %s;", date);
            data += String.format("\nbuildVersion = %s;", appVersionName);
            data += String.format("\nmodel = %s;", deviceModel);
            data += String.format("\nsystemName = %s;", systemName);
            data += String.format("\nsystemVersion = %s;", systemVersion);
            data += String.format("\ntimeSpent = %s;", Long.toString(timeSinceSessionStart, 10));
            data += String.format("\nuid = %s;", deviceId);
            data += String.format("\nreason = %s;", errorDescription);
            data += String.format("\nstackTrace = \n%s;", stackTrace);

            return data;
        }
    }
}
