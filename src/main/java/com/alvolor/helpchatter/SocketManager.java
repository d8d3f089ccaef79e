package com.alvolor.helpchatter;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * The chat's one socket.io connection to the support server, signed like the HTTP calls. Its
 * listeners run on the socket's own thread.
 */
public class SocketManager {
    /** Typing notices go out at most once each 2 seconds. */
    private static final long TYPING_INTERVAL_MS = 2000;

    public boolean connected;
    private Socket socket;
    private boolean paused;
    private long lastTypingTime;

    private static class SingletonHolder {
        private static final SocketManager instance = new SocketManager();
    }

    public static SocketManager getInstance() {
        return SingletonHolder.instance;
    }

    private void createSocket() {
        if (socket != null) {
            return;
        }
        HashMap<String, String> auth = new HashMap<>();
        auth.put("bundleId", Helpchatter.getInstance().getBundleId());
        auth.put("deviceId", Helpchatter.getUDID());
        // Adds the signature to auth.
        RequestSigner.sign(auth, Helpchatter.getAppKey());
        IO.Options options = IO.Options.builder().setAuth(auth).setForceNew(true).build();
        socket = IO.socket(URI.create(Helpchatter.getInstance().getServerUrl()), options);
    }

    public void addConnectListener(Emitter.Listener onConnect) {
        createSocket();
        socket.on(Socket.EVENT_CONNECT, onConnect);
    }

    /** Adds the chat's listeners, then connects. */
    public void addEventListeners(Emitter.Listener onMessage, Emitter.Listener onTyping,
                                  Emitter.Listener onDisconnect, Emitter.Listener onReconnect) {
        createSocket();
        socket.on("message", onMessage);
        socket.on("typing", onTyping);
        socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        socket.io().on(Manager.EVENT_RECONNECT, onReconnect);
        socket.connect();
    }

    /** A new connection tells the server whether the chat is paused. */
    public void onConnected() {
        if (socket != null) {
            socket.emit("paused", paused);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (socket != null && connected) {
            socket.emit("paused", paused);
        }
    }

    public void notifyTyping() {
        long now = System.currentTimeMillis();
        if (socket != null && connected && now - lastTypingTime >= TYPING_INTERVAL_MS) {
            lastTypingTime = now;
            socket.emit("typing");
        }
    }

    /**
     * Uploads the message's photo or video first, if it has one, and sends the message once the
     * chat still wants it (isMediaSending). The ack's args[0] is the server's reply. Without a socket the message
     * stays pending, and is sent again as a failed one when the chat next connects.
     */
    public void emitMessage(ChatMessage message, SendListener listener, Ack ack) {
        Attachment attachment = message.attachment;
        if (attachment == null || attachment.data == null) {
            emit(message, ack);
            return;
        }
        ServerApiHelper.getInstance().upload(attachment.data, attachment.isVideo(), (isSuccess, data) -> {
            try {
                if (!isSuccess) {
                    Helpchatter.getInstance().logError("SocketManager.emitMessage: upload failed! data=" + data);
                    return;
                }
                // Cancelled, or the chat closed, while uploading.
                if (!listener.isMediaSending()) {
                    return;
                }
                listener.onSendResult(new JSONObject(data).getString("url"), true);
                emit(message, ack);
            } catch (JSONException e) {
                Helpchatter.getInstance().logError("SocketManager.emitMessage: error=" + e);
            }
        });
    }

    private void emit(ChatMessage message, Ack ack) {
        if (socket == null) {
            Helpchatter.getInstance().debugLog("SocketManager.emit: no connection, message kept pending");
            return;
        }
        socket.emit("message", message.toJson(), ack);
    }

    public void shutdown() {
        if (socket != null) {
            socket.off();
            socket.io().off();
            socket.disconnect();
            socket = null;
        }
        connected = false;
    }
}
