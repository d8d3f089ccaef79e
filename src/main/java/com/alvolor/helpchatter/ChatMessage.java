/*
 * A chat message with defaults for every field, built by createClientMessage for a new outgoing
 * message, by createDateTitle for a separator, or by fromJson. toJson writes the same keys
 * fromJson reads. A zero timestamp marks a client message as pending: getTime then falls back to
 * createTime. setUploadedUrl stores an upload's URL in the field that matches the type, which
 * turns a local video into a playable one.
 */
package com.alvolor.helpchatter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One row of the chat: a date title, a rating request, a chat survey, or a text, photo or video
 * from the client or the support side. A client message is pending until the server's timestamp
 * arrives. The same JSON form goes to the server, comes from it and is stored on the device.
 */
public class ChatMessage {
    public enum SenderType { Client, Support }

    public static class Sender {
        private final SenderType type;
        private final String name;

        public Sender(SenderType type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_ASK_RATING = "askRating";
    public static final String TYPE_CHAT_SURVEY = "chatSurvey";
    public static final String TYPE_DATE_TITLE = "dateTitle";

    /** A survey closed without stars. */
    public static final int RATING_CLOSED = 8;

    /**
     * Each new message gets a fresh random id; fromJson keeps it only when the JSON has none.
     */
    private String id = UUID.randomUUID().toString();
    private String type = TYPE_TEXT;
    private String text = "";
    private Sender sender = new Sender(SenderType.Client, "");
    private long timestamp;
    private long createTime;
    private String imageUrl = "";
    private String videoUrl = "";
    private int askState = 1;
    private int rating;
    private boolean surveyFinished;
    /** The photo or video being sent; null once sent or for any other message. */
    public Attachment attachment;

    public static ChatMessage createClientMessage(long createTime, String text, Attachment attachment) {
        // The type stays text unless an attachment is given, and the timestamp stays 0, so the
        // message is pending.
        ChatMessage message = new ChatMessage();
        message.createTime = createTime;
        message.text = text;
        message.attachment = attachment;
        if (attachment != null) {
            message.type = attachment.isVideo() ? TYPE_VIDEO : TYPE_PHOTO;
        }
        return message;
    }

    public static ChatMessage createDateTitle(long timestamp) {
        ChatMessage message = new ChatMessage();
        message.type = TYPE_DATE_TITLE;
        message.timestamp = timestamp;
        return message;
    }

    public static ChatMessage fromJson(JSONObject json) {
        ChatMessage message = new ChatMessage();
        message.id = json.optString("id", message.id);
        // A missing sender counts as the client; any value other than "client" is read as Support.
        message.type = json.optString("type", TYPE_TEXT);
        message.text = json.optString("text");
        boolean fromClient = "client".equals(json.optString("sender", "client"));
        message.sender = new Sender(fromClient ? SenderType.Client : SenderType.Support, json.optString("senderName"));
        message.timestamp = json.optLong("timestamp");
        // createTime falls back to the timestamp, so a message with only timestamp 500 reads 500
        // for both.
        message.createTime = json.optLong("createTime", message.timestamp);
        message.imageUrl = json.optString("image");
        message.videoUrl = json.optString("video");
        message.askState = json.optInt("askState", 1);
        message.rating = json.optInt("rating");
        message.surveyFinished = json.optBoolean("surveyFinished");
        return message;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("type", type).put("text", text)
                    .put("sender", sender.type == SenderType.Client ? "client" : "agent")
                    .put("senderName", sender.name).put("timestamp", timestamp).put("createTime", createTime)
                    .put("image", imageUrl).put("video", videoUrl).put("askState", askState)
                    .put("rating", rating).put("surveyFinished", surveyFinished);
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("ChatMessage.toJson: error=" + e);
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Sender getSender() {
        return sender;
    }

    public SenderType getSenderType() {
        return sender.type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** The server's time once sent, the local creation time before. */
    public long getTime() {
        // With timestamp 0 and createTime 1200 this returns 1200; once setTimestamp(1500) runs it
        // returns 1500.
        return timestamp != 0 ? timestamp : createTime;
    }

    public String getTimeText() {
        return Utilities.getInstance().formatTime(getTime());
    }

    public boolean isPending() {
        // Stays true until setTimestamp stores a non-zero value.
        return timestamp == 0;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setUploadedUrl(String uploadedUrl) {
        // A null URL leaves the message unchanged, as does any type other than photo or video.
        if (uploadedUrl == null) {
            return;
        }
        if (isPhoto()) {
            imageUrl = uploadedUrl;
        } else if (TYPE_VIDEO.equals(type)) {
            // With videoUrl set, isVideo becomes true and isLocalVideo false.
            videoUrl = uploadedUrl;
        }
    }

    public boolean isDateTitle() {
        return TYPE_DATE_TITLE.equals(type);
    }

    public boolean isAskRating() {
        return TYPE_ASK_RATING.equals(type);
    }

    public boolean isChatSurvey() {
        return TYPE_CHAT_SURVEY.equals(type);
    }

    public boolean isPhoto() {
        return TYPE_PHOTO.equals(type);
    }

    public boolean isVideo() {
        // isVideo and isLocalVideo split video messages on whether videoUrl is empty, so at most
        // one of them holds.
        return TYPE_VIDEO.equals(type) && !videoUrl.isEmpty();
    }

    /** A video still only on this device: not uploaded yet. */
    public boolean isLocalVideo() {
        return TYPE_VIDEO.equals(type) && videoUrl.isEmpty();
    }

    public int getAskState() {
        return askState;
    }

    public void setAskState(int askState) {
        this.askState = askState;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public boolean isSurveyFinished() {
        return surveyFinished;
    }

    /** Closes the survey; with no star given, the rating tells it was closed without one. */
    public void finishSurvey() {
        surveyFinished = true;
        // A star rating given before closing is kept; only 0 becomes RATING_CLOSED.
        if (rating == 0) {
            rating = RATING_CLOSED;
        }
    }
}
