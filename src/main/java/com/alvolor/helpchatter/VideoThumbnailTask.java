/*
 * Fetches the first frame of a video message on a background thread, keeps it in ResourceManager's
 * image cache under the video URL, and sets it on the given button when done.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ImageButton;

import java.util.HashMap;

/**
 * Takes a video message's first frame off the main thread and shows it on the video button.
 */
public class VideoThumbnailTask extends AsyncTask<ChatMessage, Void, Bitmap> {
    private final Context context;
    private final ImageButton button;

    public VideoThumbnailTask(Context context, ImageButton button) {
        this.context = context;
        this.button = button;
    }

    @Override
    protected Bitmap doInBackground(ChatMessage... messages) {
        // Only the first message passed in is used.
        String url = messages[0].getVideoUrl();
        Bitmap cached = ResourceManager.getInstance().getImage(url);
        // An empty URL skips the retriever and returns null, so the button keeps its current look.
        if (cached != null || url.isEmpty()) {
            return cached;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This setDataSource form, with a header map, lets the retriever read a remote URL.
            retriever.setDataSource(url, new HashMap<>());
            Bitmap frame = retriever.getFrameAtTime(0);
            ResourceManager.getInstance().putImage(url, frame);
            return frame;
        } catch (Exception e) {
            Helpchatter.getInstance().debugLog("VideoThumbnailTask: url=" + url + ",error=" + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap frame) {
        // A cancelled task leaves the button as it is.
        if (frame != null && !isCancelled()) {
            button.setBackgroundColor(context.getResources().getColor(android.R.color.black));
            button.setImageBitmap(frame);
        }
    }
}
