package com.alvolor.helpchatter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.rentato.helix.Host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the SDK as the host opens it, against the support server stand-in. */
final class SupportServer {
    /** The app key in stubs/support-server/apps.json. */
    static final String APP_KEY = "helix-support-key";
    /** The setting the build points at the server stand-in. */
    static final String URL = System.getProperty("helpchatter.serverUrl");
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** The start, then Helpchatter.init as the game's scripts call it; waits for the app info. */
    static void init(String appKey, String serverUrl) {
        Host.start();
        Helpchatter.init(appKey, serverUrl, false);
    }

    static void init() {
        init(APP_KEY, URL);
        waitFor(() -> Helpchatter.getInstance().canSendingImage());
    }

    /** A URL on this machine where nothing listens. */
    static String deadUrl() {
        return URL.replaceFirst(":\\d+$", ":1");
    }

    /** Builds the activity the SDK last started. */
    static <T extends Activity> ActivityController<T> open(Class<T> activityClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Destroys what a test opened: a chat's socket and its static activity must not outlive it. */
    static void closeAll() {
        for (ActivityController<?> controller : opened) {
            controller.close();
        }
        opened.clear();
    }

    /** Opens the chat as the host does and waits until it is connected and loaded. */
    static ActivityController<HelpchatterActivity> openChat() {
        Helpchatter.openConversation();
        ActivityController<HelpchatterActivity> controller = open(HelpchatterActivity.class);
        HelpchatterActivity chat = controller.get();
        waitFor(() -> chat.socketConnected && chat.progressBar.getVisibility() == View.GONE);
        return controller;
    }

    /** The support side: /agent/message, /agent/typing or /agent/device for this device. */
    static JSONObject agent(String call, String... pairs) {
        try {
            return post(call, pairs);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The last message the server holds for this device. */
    static JSONObject lastOnServer() {
        try {
            JSONArray messages = agent("device").getJSONArray("messages");
            return messages.getJSONObject(messages.length() - 1);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject post(String call, String... pairs) throws Exception {
        StringBuilder query = new StringBuilder("?bundleId=" + Helpchatter.getInstance().getBundleId()
                + "&deviceId=" + Helpchatter.getUDID());
        for (int i = 0; i < pairs.length; i += 2) {
            query.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + "/agent/" + call + query).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Runs the main looper, with time moving, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private SupportServer() {
    }
}
