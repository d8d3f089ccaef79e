package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alvolor.helpchatter.faq.FaqContentActivity;
import com.alvolor.helpchatter.faq.FaqMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The support SDK's entry: the host (the game's scripts) calls init once after the start, then
 * opens the chat or the FAQ list. The server URL is the host's setting; the SDK names none.
 */
public class Helpchatter {
    private static final String TAG = "Helpchatter";

    private Context context;
    private String appKey;
    private String serverUrl;
    private String udid = "";
    private String companyName = "";
    private String appName = "";
    private String appStoreLink = "";
    private boolean canSendImage;
    private boolean canSendVideo;
    private String chatInputText = "";
    private CustomActionBarInfo customActionBarInfo;

    private static class SingletonHolder {
        private static final Helpchatter instance = new Helpchatter();
    }

    public static Helpchatter getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Uses the application context the plug-in core holds after the start. shakeReport lets the
     * player report by shaking the device (see ShakeReportManager). Fetches the app's info.
     */
    public static void init(String appKey, String serverUrl, boolean shakeReport) {
        Context context = com.alvolor.hcframework.utils.Utilities.getInstance().getApplicationContext();
        if (context == null) {
            getInstance().logError("Helpchatter.init: no context; call it after the start");
            return;
        }
        Helpchatter helpchatter = getInstance();
        helpchatter.context = context;
        helpchatter.appKey = appKey;
        helpchatter.serverUrl = serverUrl;
        Utilities.getInstance().init(context, "hc");
        // The device's id for the server, made once and kept.
        helpchatter.udid = PreferenceStore.getString("hcUdid");
        if (helpchatter.udid.isEmpty()) {
            helpchatter.udid = UUID.randomUUID().toString();
            PreferenceStore.putString("hcUdid", helpchatter.udid);
            PreferenceStore.save();
        }
        ShakeReportManager.getInstance().setShakeReportEnabled(shakeReport);
        ServerApiHelper.getInstance().getAppInfo((isSuccess, data) -> {
            if (isSuccess) {
                helpchatter.setAppInfo(data);
            }
        });
    }

    public static void openConversation() {
        start(HelpchatterActivity.class, -1);
    }

    public static void openFaqList() {
        start(FaqMainActivity.class, -1);
    }

    public static void openFaqContent(int faqIndex) {
        start(FaqContentActivity.class, faqIndex);
    }

    private static void start(Class<? extends Activity> activityClass, int faqIndex) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, activityClass);
        // Started from the application context, outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (faqIndex != -1) {
            intent.putExtra("faqIndex", faqIndex);
        }
        context.startActivity(intent);
    }

    /** A title ("" keeps the default), a colour (-1 = none), a drawable name ("" = none). */
    public static void setCustomActionBar(String title, int backgroundColor, String headerIcon) {
        getInstance().customActionBarInfo = new CustomActionBarInfo(title, backgroundColor, headerIcon);
    }

    /** Text the chat's input box starts with the next time it opens. */
    public static void setChatInputText(String text) {
        getInstance().chatInputText = text;
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static String getAppKey() {
        return getInstance().appKey;
    }

    public static String getUDID() {
        return getInstance().udid;
    }

    public boolean isInit() {
        return appKey != null;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getBundleId() {
        return context == null ? "" : context.getPackageName();
    }

    /** The server's answer to getAppInfo. */
    public void setAppInfo(String data) {
        try {
            JSONObject info = new JSONObject(data);
            companyName = info.optString("companyName");
            appName = info.optString("appName");
            appStoreLink = info.optString("appStoreLink");
            canSendImage = info.optBoolean("canSendImage");
            canSendVideo = info.optBoolean("canSendVideo");
        } catch (JSONException e) {
            logError("Helpchatter.setAppInfo: error=" + e);
        }
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppStoreLink() {
        return appStoreLink;
    }

    public boolean canSendingImage() {
        return canSendImage;
    }

    public boolean canSendingVideo() {
        return canSendVideo;
    }

    public String getChatInputText() {
        return chatInputText;
    }

    public CustomActionBarInfo getCustomActionBarInfo() {
        return customActionBarInfo;
    }

    /** A tapped support notification opens the chat when it is for this app. */
    public boolean handleHcClick(Activity activity, Bundle data) {
        return isInit() && getBundleId().equals(data.getString("bundleId"));
    }

    public void debugLog(String message) {
        Log.d(TAG, message);
    }

    /** Logged here and sent to the server's error log. */
    public void logError(String message) {
        Log.e(TAG, message);
        Utilities.getInstance().trackEvent("error", message);
    }
}
