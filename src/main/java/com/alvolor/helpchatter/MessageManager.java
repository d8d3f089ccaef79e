package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation on screen. Every message is kept oldest first; the newest ones are shown (with
 * a date title before each day) and the older ones stay hidden until revealed. Client messages the
 * server never acknowledged are the failed ones, sent again once the chat is connected. The shown
 * list is the chat adapter's, so it changes on the main thread only; the calls that take a
 * callback run there and call it after.
 */
public class MessageManager {
    public final List<ChatMessage> messages = new ArrayList<>();
    private final List<ChatMessage> allMessages = new ArrayList<>();
    private final List<ChatMessage> failedMessages = new ArrayList<>();
    private int shownCount;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static class SingletonHolder {
        private static final MessageManager instance = new MessageManager();
    }

    public static MessageManager getInstance() {
        return SingletonHolder.instance;
    }

    /** Loads the stored conversation: the newest messages shown, the rest hidden. */
    public void prepare() {
        allMessages.clear();
        failedMessages.clear();
        allMessages.addAll(ChatMessageStore.getInstance().load());
        for (ChatMessage message : allMessages) {
            if (message.isPending()) {
                failedMessages.add(message);
            }
        }
        shownCount = Math.min(Utilities.getInstance().limit, allMessages.size());
        rebuild();
    }

    /** Nothing on the device and nothing on the server: the conversation starts clean. */
    public void initialize(Context context) {
        allMessages.clear();
        failedMessages.clear();
        shownCount = 0;
        ChatMessageStore.getInstance().clear();
    }

    public void onLeaveChat() {
        for (ChatMessage message : allMessages) {
            ChatMessageStore.getInstance().save(message);
        }
    }

    public int getMessageCount() {
        return messages.size();
    }

    public int getHiddenMessageCount() {
        return allMessages.size() - shownCount;
    }

    public long getLastTimestamp() {
        long last = 0;
        for (ChatMessage message : allMessages) {
            last = Math.max(last, message.getTimestamp());
        }
        return last;
    }

    public boolean isNewestMessage(ChatMessage message) {
        return !messages.isEmpty() && messages.get(messages.size() - 1) == message;
    }

    /** The chat waits for an open survey to be answered before taking new messages. */
    public boolean shouldHideChatbox() {
        if (allMessages.isEmpty()) {
            return false;
        }
        ChatMessage last = allMessages.get(allMessages.size() - 1);
        return last.isChatSurvey() && !last.isSurveyFinished();
    }

    public void revealHiddenMessages(int count, CompletionCallback callback) {
        mainHandler.post(() -> {
            shownCount += Math.min(count, getHiddenMessageCount());
            rebuild();
            callback.onComplete();
        });
    }

    public void addNewMessage(JSONObject json, CompletionCallback callback) {
        mainHandler.post(() -> {
            add(ChatMessage.fromJson(json), allMessages.size());
            callback.onComplete();
        });
    }

    public void addSocketMessage(JSONObject json, CompletionCallback callback) {
        addNewMessage(json, callback);
    }

    public void insertOldMessage(JSONObject json, CompletionCallback callback) {
        mainHandler.post(() -> {
            add(ChatMessage.fromJson(json), 0);
            callback.onComplete();
        });
    }

    /** A client message, pending until the server acknowledges it. */
    public ChatMessage createMessage(long createTime, String content, Attachment attachment) {
        ChatMessage message = ChatMessage.createClientMessage(createTime, content, attachment);
        onMainThread(() -> {
            add(message, allMessages.size());
            Activity activity = HelpchatterActivity.getCurrentActivity();
            if (activity instanceof HelpchatterActivity) {
                ((HelpchatterActivity) activity).updateMessage(message);
            }
        });
        return message;
    }

    public void updateSentMessage(ChatMessage message, long timestamp, String videoUrl) {
        message.setTimestamp(timestamp);
        if (!videoUrl.isEmpty()) {
            message.setVideoUrl(videoUrl);
        }
        ChatMessageStore.getInstance().save(message);
    }

    public void updateResentMessage(ChatMessage message, long timestamp) {
        message.setTimestamp(timestamp);
        failedMessages.remove(message);
        ChatMessageStore.getInstance().save(message);
    }

    public ChatMessage getFailedMessage() {
        return failedMessages.isEmpty() ? null : failedMessages.get(0);
    }

    public void removeMessage(ChatMessage message) {
        if (allMessages.indexOf(message) >= allMessages.size() - shownCount) {
            shownCount--;
        }
        allMessages.remove(message);
        failedMessages.remove(message);
        messages.remove(message);
        ChatMessageStore.getInstance().remove(message);
    }

    public ChatMessage findMessage(String id) {
        for (ChatMessage message : allMessages) {
            if (message.getId().equals(id)) {
                return message;
            }
        }
        return null;
    }

    /** Adds a message not held yet, shown, and stores it. */
    private void add(ChatMessage message, int index) {
        if (findMessage(message.getId()) != null) {
            return;
        }
        allMessages.add(index, message);
        shownCount++;
        ChatMessageStore.getInstance().save(message);
        rebuild();
    }

    private void rebuild() {
        messages.clear();
        ChatMessage previous = null;
        for (ChatMessage message : allMessages.subList(allMessages.size() - shownCount, allMessages.size())) {
            if (previous == null || !Utilities.getInstance().isSameDay(previous.getTime(), message.getTime())) {
                messages.add(ChatMessage.createDateTitle(message.getTime()));
            }
            messages.add(message);
            previous = message;
        }
    }

    private void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
