/*
 * Bundles app-wide helpers behind one lazily created singleton: dialogs, memory and storage
 * checks, date and byte formatting, keyboard and clipboard access, URL extraction, query building,
 * and reflective calls into a player class found by name. init must run first, because it stores
 * the Context, the prefix and the time format. Methods that read the stored context check it for
 * null and then return an empty string, false or nothing, or run the cancel callback. Each dialog
 * method checks the activity before posting to the UI thread and again inside the posted task,
 * because the activity can finish in between. getUnityActivity caches the activity it finds in a
 * weak reference, and sendUnityMessage reuses it.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.ImageButton;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    /**
     * Holder idiom: the JVM creates the single instance once, when this nested class is first
     * touched, which is the first getInstance call.
     */
    public static class InstanceHolder {
        public static final Utilities instance = new Utilities();
    }

    public static Utilities getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Fixed at 10 by the constructor and never read by the code in this class.
     */
    public final int limit;
    /**
     * Position of the most recent ACTION_DOWN seen by any view wired through setOnTapListener, so
     * all those views share these two fields.
     */
    public float touchDownX;
    public float touchDownY;

    public Context context;
    /**
     * Held weakly so this singleton does not keep a finished activity in memory.
     */
    public WeakReference<Activity> unityActivity;
    public SimpleDateFormat timeFormat;
    public String prefix;
    /**
     * Stays false unless init loads both HTTP client classes.
     */
    public boolean asyncHttpSupported;

    public Utilities() {
        limit = 10;
    }

    /**
     * Must run before formatRelativeDate or formatTime, which dereference timeFormat. Locale.US
     * keeps the AM/PM marker in English on every device, so 15:05 prints as "3:05 PM".
     */
    public void init(Context context, String prefix) {
        this.context = context;
        this.prefix = prefix;
        this.timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        // Probes for two HTTP client classes by name; if either is absent, ClassNotFoundException
        // is caught and only a debug line is written.
        try {
            Class.forName("cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory");
            Class.forName("cz.msebera.android.httpclient.client.HttpRequestRetryHandler");
            asyncHttpSupported = true;
        }
        catch (Exception exception) {
            Helpchatter.getInstance().debugLog("Not support AsyncHttpClient: " + exception);
        }
    }

    /**
     * MULTIPLY scales each pixel by the color, so white parts of the icon take the color and
     * transparent parts stay transparent; nothing happens before init.
     */
    public void tintButton(ImageButton button, int colorResID) {
        if (context != null) {
            int color = ContextCompat.getColor(context, colorResID);
            button.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    public long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Heap headroom for this VM, not device RAM: with max 256 MB, total 100 MB and free 40 MB,
        // used is 60 MB and 196 MB is returned.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * The parameter shadows the stored context, and only an Activity is accepted; anything else is
     * logged and dropped.
     */
    public void showSingleButtonAlert(Context context, final int titleResID, final int messageResID) {
        if (!(context instanceof Activity)) {
            Helpchatter.getInstance().logError("Utilities.showSingleButtonAlert: context is not Activity.");
            return;
        }
        final Activity activity = (Activity) context;
        showSingleButtonDialog(activity, titleResID, messageResID);
    }

    /**
     * Before init, onCancel runs. Otherwise the dialog appears only when memoryToCheck exceeds
     * getAvailableMemory and the given context is a live Activity; in every other case, including
     * low memory with no usable activity, onOk runs directly.
     */
    public void checkAvailableMemory(Context context, long memoryToCheck, final Callback onOk, final Callback onCancel) {
        if (this.context == null) {
            if (onCancel != null) {
                onCancel.run();
            }
            return;
        }
        long availableMemory = getAvailableMemory();
        boolean notEnoughMemory = memoryToCheck > availableMemory;

        // A non-Activity context becomes null, which isDialogContextValid rejects, so no dialog is
        // tried.
        final Activity activity = (context instanceof Activity) ? (Activity) context : null;
        if (notEnoughMemory && isDialogContextValid(activity)) {
            Helpchatter.getInstance().debugLog("checkSize=" + memoryToCheck + ",availableMemory=" + availableMemory);

            activity.runOnUiThread(() -> {
                // The activity may have finished between posting and running, so it is checked
                // again here.
                if (!isDialogContextValid(activity)) {
                    return;
                }

                MessageDialog alertDialog = new MessageDialog(activity);
                alertDialog.setTitle(R.string.hc_popup_title);
                alertDialog.setMessage(R.string.hc_available_memory_alert_message);
                alertDialog.setPositiveButton(R.string.hc_button_ok, (dialogInterface, i) -> {
                    if (onOk != null) {
                        onOk.run();
                    }
                });
                alertDialog.setNegativeButton(
                        R.string.hc_button_cancel,
                        (dialogInterface, i) -> {
                            if (onCancel != null) {
                                onCancel.run();
                            }
                        }
                );
                alertDialog.show();
            });
        }
        else if (onOk != null) {
            onOk.run();
        }
    }

    // Runs the callback on a tap: a touch that ends within 10 pixels of where it started.
    public void setOnTapListener(View view, final Callback callback) {
        // Example: down at (100,200) and up at (108,195) gives offsets 8 and 5, so the callback
        // runs; up at (115,200) does not. performClick runs on every ACTION_UP. Returning false
        // leaves the event unconsumed, so ACTION_UP only arrives if the view's own touch handling
        // consumes ACTION_DOWN.
        view.setOnTouchListener((touchedView, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getX();
                touchDownY = event.getY();
            } else if (action == MotionEvent.ACTION_UP) {
                if (Math.abs(event.getX() - touchDownX) <= 10.0F && Math.abs(event.getY() - touchDownY) <= 10.0F) {
                    callback.run();
                }
                touchedView.performClick();
            }
            return false;
        });
    }

    /**
     * Uses Helpchatter's context, not the stored field. It tries drawable first, then mipmap, and
     * returns 0 when neither has the name.
     */
    public int getImageResourceId(String drawableName) {
        Context context = Helpchatter.getContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int resId = resources.getIdentifier(drawableName, "drawable", packageName);
        if (resId == 0) {
            resId = resources.getIdentifier(drawableName, "mipmap", packageName);
        }
        return resId;
    }

    public void trackEvent(String category, String label) {
        // Nothing is logged until Helpchatter reports it is initialised. The key joins prefix and
        // category, so prefix "app" and category "chat" give "app;chat".
        if (Helpchatter.getInstance().isInit()) {
            ErrorLogManager.getInstance().logError(prefix + ";" + category, label);
        }
    }

    public String getLocalizedString(int resourceID) {
        return context != null ? context.getResources().getString(resourceID) : "";
    }

    public String getLanguageCode() {
        if (context == null) {
            return "";
        }

        // Reads the first locale in the configuration list and returns its language code, such as
        // "en".
        return context.getResources().getConfiguration().getLocales()
                .get(0).getLanguage();
    }

    public String getCountryName() {
        if (context == null) {
            return "";
        }

        // Gives the country name in English, such as "United States", or an empty string when the
        // locale has no country.
        return context.getResources().getConfiguration().getLocales()
                .get(0).getDisplayCountry(Locale.US);
    }

    /**
     * Works in the default time zone. Today gives the localized today text, " | " and the time,
     * such as "3:05 PM"; yesterday works the same way. Any other day gives full weekday, full
     * month, two-digit day and four-digit year.
     */
    public String formatRelativeDate(long timeStampLong) {
        Calendar calDate = Calendar.getInstance();
        Date date = new Date(timeStampLong);
        calDate.setTime(date);

        Calendar calToday = Calendar.getInstance();
        Calendar calYesterday = Calendar.getInstance();
        // Now minus one calendar day; isSameDay then compares only year and day of year, so the
        // hour does not matter.
        calYesterday.add(Calendar.DATE, -1);
        String time;
        if (isSameDay(calToday.getTimeInMillis(), timeStampLong))
        {
            time = getLocalizedString(R.string.hc_today_text) + " | " + timeFormat.format(date);
        }
        else if (isSameDay(calYesterday.getTimeInMillis(), timeStampLong))
        {
            time = getLocalizedString(R.string.hc_yesterday_text) + " | " + timeFormat.format(date);
        }
        else
        {
            time = DateFormat.format("EEEE MMMM dd, yyyy", calDate).toString();
        }

        return time;
    }

    public String formatTime(long timeStamp) {
        return timeFormat.format(new Date(timeStamp));
    }

    /**
     * Null returns false without logging. A finishing or destroyed Activity returns false. Any
     * other Context type is logged and returns false.
     */
    public final boolean isDialogContextValid(Context context) {
        if (context == null)
            return false;
        else if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed())
            {
                return false;
            }
            else
            {
                return true;
            }
        } else {
            Helpchatter.getInstance().logError("Utilities.checkDialogContext: Cannot show dialog using a non-Activity Context.");
            return false;
        }
    }

    public void showSingleButtonDialog(final Activity activity, final int titleResID, final int messageResID) {
        if (!isDialogContextValid(activity)) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (!isDialogContextValid(activity)) {
                return;
            }

            MessageDialog alertDialog = new MessageDialog(activity);
            alertDialog.setTitle(titleResID);
            alertDialog.setMessage(messageResID);
            // The OK button dismisses the dialog through another UI-thread post.
            alertDialog.setPositiveButton(R.string.hc_button_ok, (dialog, which) -> activity.runOnUiThread(alertDialog::dismiss));
            alertDialog.show();
        });
    }

    /**
     * Shows an error dialog whose OK button opens a share/send chooser target with a support mail
     * prefilled; the negative button gets no listener.
     */
    public void showSystemErrorDialog(final Activity activity) {
        if (context == null) {
            return;
        }
        if (!isDialogContextValid(activity)) {
            return;
        }

        activity.runOnUiThread(() -> {
            if (!isDialogContextValid(activity)) {
                return;
            }

            MessageDialog alertDialog = new MessageDialog(activity);
            alertDialog.setTitle(R.string.hc_system_error_title);
            alertDialog.setMessage(R.string.hc_system_error_message);
            alertDialog.setPositiveButton(
                    R.string.hc_button_ok,
                    (dialogInterface, i) -> {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    Intent.EXTRA_EMAIL,
                                    new String[]{"support@helpdesk.example"}
                            );
                            intent.putExtra(
                                    Intent.EXTRA_SUBJECT,
                                    getLocalizedString(R.string.hc_system_error_email_subject)
                            );
                            // The device identifier, model and SDK level are gathered for the mail
                            // body.
                            String udid = Helpchatter.getUDID();
                            String model = android.os.Build.MODEL;
                            String version = "" + Build.VERSION.SDK_INT;

                            // @mark: Read Android version and app version
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            // The literal "null" strings stay in the body when no PackageInfo is
                            // returned.
                            String appName = "null";
                            String bundleId = "null";
                            String appVersion = "null";
                            if (packageInfo != null) {
                                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                                appName = applicationInfo.loadLabel(context.getPackageManager()).toString();
                                bundleId = packageInfo.packageName;
                                appVersion = packageInfo.versionName;
                            }
                            // Body layout: "App Name: label(package)", "UDID: id", then
                            // "Technical: versionName/<fixed segment>/model/sdk", a blank line and
                            // the localized description in parentheses.
                            StringBuilder sb = new StringBuilder();
                            sb.append("App Name: ");
                            sb.append(appName);
                            sb.append('(');
                            sb.append(bundleId);
                            sb.append(")\n");
                            sb.append("UDID: ");
                            sb.append(udid);
                            sb.append('\n');
                            sb.append("Technical: ");
                            sb.append(appVersion);
                            sb.append("/22.0.7.9/");
                            sb.append(model);
                            sb.append('/');
                            sb.append(version);
                            sb.append("\n\n(");
                            sb.append(getLocalizedString(R.string.hc_system_error_email_description));
                            sb.append(')');

                            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                            activity.startActivity(intent);
                        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    });
            alertDialog.setNegativeButton(R.string.hc_button_cancel, null);
            alertDialog.show();
        });
    }

    /**
     * Returns {available, total} as formatBytes text. An exception can leave slot 0 filled and
     * slot 1 empty. Both slots stay empty when the services are missing. On API 26+, total comes
     * from StorageStatsManager for the primary volume; older levels use the data directory for
     * both values.
     */
    public String[] getStorageInfo(boolean addComma) {
        String[] availableAndTotalSizes = new String[]{"", ""};

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context != null) {
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager == null || storageStatsManager == null) {
                return availableAndTotalSizes;
            }
            try {
                availableAndTotalSizes[0] = formatBytes(Environment.getDataDirectory().getFreeSpace());
                // A null volume UUID is mapped to UUID_DEFAULT before asking for total bytes.
                String uuid = storageManager.getPrimaryStorageVolume().getUuid();
                long totalSize = storageStatsManager.getTotalBytes(
                        uuid == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuid));
                availableAndTotalSizes[1] = formatBytes(totalSize);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            try {
                long availableSize = Environment.getDataDirectory().getFreeSpace();
                long totalSize = Environment.getDataDirectory().getTotalSpace();
                availableAndTotalSizes[0] = formatBytes(availableSize);
                availableAndTotalSizes[1] = formatBytes(totalSize);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return availableAndTotalSizes;
    }

    /**
     * Re-resolves whenever nothing is cached or the weak reference was cleared, so the return can
     * still be null if the lookup fails.
     */
    public Activity getUnityActivity() {
        if (unityActivity == null || unityActivity.get() == null) {
            resolveUnityActivity();
        }

        return unityActivity != null ? unityActivity.get() : null;
    }

    /**
     * Integer division truncates: 1536 gives "1 KB" and 5,000,000 gives "4 MB". 1024*1024*1024
     * still fits in an int, and negative input falls in the " B" branch.
     */
    public final String formatBytes(long bytes) {
        String suffix;

        if (bytes < 1024) {
            suffix = " B";
        }
        else if (bytes < 1024 * 1024) {
            bytes /= 1024;
            suffix = " KB";
        }
        else if (bytes < 1024 * 1024 * 1024) {
            bytes /= 1024 * 1024;
            suffix = " MB";
        }
        else {
            bytes /= 1024 * 1024 * 1024;
            suffix = " GB";
        }

        return bytes + suffix;
    }

    /**
     * Resolution runs only while unityActivity is null or holds no activity, so a failed lookup
     * is retried on the next call. The weak reference keeps this singleton from holding the activity alive, and get() can
     * later return null.
     */
    public final void resolveUnityActivity() {
        if (unityActivity == null || unityActivity.get() == null) {
            try {
                Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                Field f = c.getDeclaredField("currentActivity");
                // Reads a static field, so the object passed to get is ignored. A wrong type
                // raises ClassCastException, which the catch also logs.
                unityActivity = new WeakReference<>((Activity)f.get(c));
            }
            catch (Exception e) {
                Helpchatter.getInstance().logError("Utilities.getUnityActivity: error=" + e);
            }
        }
    }

    public boolean isAsyncHttpSupported() {
        return asyncHttpSupported;
    }

    /**
     * True only for an ACTION_VIEW intent that carries a data Uri.
     */
    public boolean isViewIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        return Intent.ACTION_VIEW.equals(action) && null != data;
    }

    /**
     * Needs an exact process-name match at IMPORTANCE_FOREGROUND. A null process list returns
     * false.
     */
    public boolean isProcessInForeground(Context c, String processName) {
        ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && processInfo.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void toggleKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Toggling flips the soft keyboard between shown and hidden, so the result depends on
            // its current state.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * The focused view supplies the window token; with nothing focused, the keyboard is left
     * alone.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean checkPackage(Activity activity, String packageName) {
        // A null activity returns false instead of throwing.
        return activity != null && activity.getPackageName().equals(packageName);
    }

    public boolean isNotificationsEnabled() {
        if (context != null) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return false;
    }

    /**
     * Does nothing when no activity is found. Reflection or invocation errors are logged with
     * their message and not rethrown.
     */
    public void sendUnityMessage(String gameObjectName, String methodName, String message) {
        try {
            Activity activity = getUnityActivity();
            if (activity != null) {
                Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                c.getMethod("UnitySendMessage",
                        String.class, String.class, String.class)
                        .invoke(activity, gameObjectName, methodName, message);
            }
        }
        catch (Exception e) {
            Helpchatter.getInstance().logError("UnitySendMessage error! error=" + e.getMessage());
        }
    }

    public void copyToClipboard(String textToCopy) {
        if (context != null) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is fixed; the text is copied as given, and nothing happens before
            // init.
            ClipData clip = ClipData.newPlainText("Copied Text", textToCopy);
            clipboard.setPrimaryClip(clip);
        }
    }

    /*
     * @mark: Convert message string to Spanned data and wrap any link in an <a href="xxxx"> tag
     **/
    public Spanned linkifyToHtml(String message) {
        // Each distinct URL is replaced everywhere it occurs. Deep or internal links get the
        // anchor text "Link", and others show the URL itself. Newlines then become <br /> before
        // the compact HTML parse.
        List<String> urls = extractUrls(message);
        for (String url: urls) {
            if (LinkFilter.getInstance().isDeepLink(url) || LinkFilter.getInstance().isInternalLink(url)) {
                message = message.replace(
                        url,
                        "<a href=\"" + url + "\">Link</a>");
            }
            else {
                message = message.replace(
                        url,
                        "<a href=\"" + url + "\">" + url + "</a>");
            }
        }
        return Html.fromHtml(message.replaceAll("\n", "<br />"), Html.FROM_HTML_MODE_COMPACT);
    }

    public List<String> extractUrls(String input) {
        List<String> result = new ArrayList<>();

        // Matches one of six schemes, a colon, one or more "//" or backslashes, then a run of word
        // characters and the listed punctuation, so a match stops at whitespace, commas, quotes or
        // '<'. CASE_INSENSITIVE lets "HTTP:" match too.
        String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+\\-=\\\\\\.&]*)";

        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);

        while (m.find()) {
            String url = input.substring(m.start(0), m.end(0));

            // Repeated URLs are kept once, in order of first appearance.
            if (result.contains(url)) {
                continue;
            }
            result.add(url);
        }

        return result;
    }

    /**
     * get es6 support status
     */
    public boolean isEs6Supported() {
        // Reads the default WebView user agent and finds the "Chrome/" token: "Chrome/61.5" gives
        // major 61 and true, while "Chrome/60.9" gives false. A missing token or a parse error
        // returns false.
        if (context == null) {
            return false;
        }

        try {
            final String userAgent = WebSettings.getDefaultUserAgent(context);
            Helpchatter.getInstance().debugLog("Default User Agent: " + userAgent);
            final String[] userAgentParts = userAgent.split(" ");
            for (final String uaLine : userAgentParts) {
                if (uaLine.startsWith("Chrome/")) {
                    final String[] version = uaLine.split("/");
                    final String majorVersion = version[1].split("\\.")[0];
                    return Integer.parseInt(majorVersion) >= 61;
                }
            }
        } catch (Exception e) {
            Helpchatter.getInstance().debugLog("Utilities.isSupportES6: Error! " + e);
        }
        return false;
    }

    /**
     * Builds the query string with no encoding. Order follows HashMap iteration, so {a=1,b=2} on
     * "u" may give "u?a=1&b=2" or "u?b=2&a=1". An empty map returns the url unchanged. The "?"
     * check keeps '&' off the first pair.
     */
    public String buildUrl(HashMap<String, String> args, String url) {
        String parameters = args.size() > 0 ? "?" : "";
        for (String key : args.keySet()) {
            String val = args.get(key);
            if (!parameters.equals("?")) {
                parameters += "&";
            }
            parameters += key + "=" + val;
        }
        return url + parameters;
    }

    /**
     * Copies each top-level name with its value as a string, since getString turns numbers into
     * text, then signs with the app key. No names means an empty map, and a JSONException stops
     * copying but keeps the pairs already taken.
     */
    public String buildSignedQuery(JSONObject data) {
        HashMap<String, String> parameters = new HashMap<>();
        JSONArray names = data.names();
        try {
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.getString(i);
                String value = data.getString(key);
                parameters.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestSigner.sign(parameters, Helpchatter.getAppKey());
    }

    /**
     * Compares year and day of year in the default time zone, so 23:59 and 00:01 the next morning
     * are different days.
     */
    public boolean isSameDay(long date1, long date2) {
        final Calendar cal1 = Calendar.getInstance();
        cal1.setTime(new Date(date1));
        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date(date2));
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
}
