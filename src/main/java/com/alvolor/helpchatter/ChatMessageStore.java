/*
 * Keeps chat messages in a private SharedPreferences file with one JSON string per message id, so
 * saving the same id again replaces the old entry. Every call does nothing while Helpchatter has
 * no context. load parses each stored string back into a ChatMessage and sorts the messages by
 * time. Entries that fail to parse are logged and skipped.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the conversation's messages on the device across launches, one JSON entry per message id.
 */
public class ChatMessageStore {

    private static class SingletonHolder {
        private static final ChatMessageStore instance = new ChatMessageStore();
    }

    public static ChatMessageStore getInstance() {
        return SingletonHolder.instance;
    }

    private SharedPreferences getPreferences() {
        Context context = Helpchatter.getContext();
        return context == null ? null : context.getSharedPreferences("helpchatter_messages", Context.MODE_PRIVATE);
    }

    public void save(ChatMessage message) {
        SharedPreferences preferences = getPreferences();
        // Date titles are not stored; MessageManager rebuilds them from the messages' times.
        if (preferences != null && !message.isDateTitle()) {
            preferences.edit().putString(message.getId(), message.toJson().toString()).apply();
        }
    }

    public void remove(ChatMessage message) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().remove(message.getId()).apply();
        }
    }

    public void clear() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().clear().apply();
        }
    }

    /** Every stored message, oldest first. */
    public List<ChatMessage> load() {
        List<ChatMessage> messages = new ArrayList<>();
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return messages;
        }
        for (Object value : preferences.getAll().values()) {
            try {
                // The cast holds because save only ever puts strings into this file.
                messages.add(ChatMessage.fromJson(new JSONObject((String) value)));
            } catch (JSONException e) {
                Helpchatter.getInstance().logError("ChatMessageStore.load: error=" + e);
            }
        }
        // getAll returns no particular order, so the list is put in order by time here.
        messages.sort((a, b) -> Long.compare(a.getTime(), b.getTime()));
        return messages;
    }
}
