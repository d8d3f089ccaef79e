package com.alvolor.helpchatter;

/**
 * Hears how sending a message goes: onSendResult when an attachment has been uploaded (animated:
 * the upload is finished), and isMediaSending to learn whether the chat still wants the media.
 */
public interface SendListener {
    void onSendResult(String uploadedUrl, boolean animated);

    boolean isMediaSending();
}
