package com.alvolor.helpchatter;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The support server's HTTP calls. Each one is signed (Utilities.buildSignedQuery), runs on one
 * background thread with a looper, and answers there with (isSuccess, data), data being the
 * server's reply.
 */
public class ServerApiHelper {

    public interface ResultCallback {
        void onResult(boolean isSuccess, String data);
    }

    /** Whether the last call reached the server; true until a call finds it out of reach. */
    private volatile boolean connected = true;
    private HandlerThread thread;
    private Handler handler;

    private static class SingletonHolder {
        private static final ServerApiHelper instance = new ServerApiHelper();
    }

    public static ServerApiHelper getInstance() {
        return SingletonHolder.instance;
    }

    public boolean isConnected() {
        return connected;
    }

    public void logMetaData(boolean chatOpen, ResultCallback callback) {
        Utilities utilities = Utilities.getInstance();
        request("POST", "/log/meta", params("chatOpen", chatOpen, "language", utilities.getLanguageCode(),
                "country", utilities.getCountryName(), "model", Build.MODEL, "osVersion", Build.VERSION.SDK_INT,
                "freeStorage", utilities.getStorageInfo(false)[0], "notifications", utilities.isNotificationsEnabled()), null, callback);
    }

    public void getAppInfo(ResultCallback callback) {
        request("GET", "/app", params(), null, callback);
    }

    public void getFaqInfo(ResultCallback callback) {
        request("GET", "/faqs", params(), null, callback);
    }

    public void getNewMessages(long fromTimestamp, ResultCallback callback) {
        request("GET", "/messages", params("from", fromTimestamp), null, callback);
    }

    public void getOldMessages(long beforeTimestamp, ResultCallback callback) {
        request("GET", "/messages/old", params("before", beforeTimestamp), null, callback);
    }

    public void addHelpfulVote(int faqId, boolean helpful, ResultCallback callback) {
        request("POST", "/faq/vote", params("faqId", faqId, "helpful", helpful), null, callback);
    }

    /** Sends the survey's rating and whether it is finished, as the message holds them now. */
    public void ratingConversation(String messageId, long timestamp, ResultCallback callback) {
        ChatMessage message = MessageManager.getInstance().findMessage(messageId);
        if (message == null) {
            callback.onResult(false, "no such message");
            return;
        }
        request("POST", "/rating", params("id", messageId, "timestamp", timestamp,
                "rating", message.getRating(), "finished", message.isSurveyFinished()), null, callback);
    }

    public void tagEvent(String name, String attributes) {
        request("POST", "/event", params("name", name, "attributes", attributes), null, null);
    }

    public void openPush() {
        request("POST", "/push/open", params(), null, null);
    }

    public void logError(String category, String label) {
        request("POST", "/log/error", params("category", category, "label", label), null, null);
    }

    /** Uploads a photo or a video; the reply's "url" is where the server keeps it. */
    public void upload(byte[] data, boolean isVideo, ResultCallback callback) {
        request("POST", "/upload", params("type", isVideo ? "video" : "image"), data, callback);
    }

    private static JSONObject params(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            json.put("bundleId", Helpchatter.getInstance().getBundleId());
            json.put("deviceId", Helpchatter.getUDID());
        } catch (JSONException e) {
            Helpchatter.getInstance().debugLog("ServerApiHelper.params: error=" + e);
        }
        return json;
    }

    private synchronized Handler getHandler() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("HelpchatterApi");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    private void request(String method, String path, JSONObject params, byte[] body, ResultCallback callback) {
        getHandler().post(() -> {
            boolean isSuccess = false;
            String data = null;
            try {
                URL url = new URL(Helpchatter.getInstance().getServerUrl() + path + Utilities.getInstance().buildSignedQuery(params));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int code = connection.getResponseCode();
                connected = true;
                data = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                isSuccess = code == HttpURLConnection.HTTP_OK;
                connection.disconnect();
            } catch (IOException e) {
                connected = false;
                data = e.toString();
            }
            // Not logError here: that sends a request again.
            Helpchatter.getInstance().debugLog("ServerApiHelper " + path + ": isSuccess=" + isSuccess);
            if (callback != null) {
                callback.onResult(isSuccess, data);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
