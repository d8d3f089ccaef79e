package com.alvolor.helpchatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Puts a message's photo on a view: the attachment's bytes while it is being sent, else the
 * photo's URL, downloaded once and kept by ResourceManager.
 */
public class ImageLoader {

    private static class SingletonHolder {
        private static final ImageLoader instance = new ImageLoader();
    }

    public static ImageLoader getInstance() {
        return SingletonHolder.instance;
    }

    /** sampleSize as BitmapFactory.Options.inSampleSize: 1 keeps the full size, 2 halves it. */
    public void load(Context context, ChatMessage message, ImageView view, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Attachment attachment = message.attachment;
        if (attachment != null && attachment.data != null) {
            view.setImageBitmap(BitmapFactory.decodeByteArray(attachment.data, 0, attachment.data.length, options));
            return;
        }
        String url = message.getImageUrl();
        // The tag marks which photo the (recycled) view waits for.
        view.setTag(url);
        if (url.isEmpty()) {
            view.setImageBitmap(null);
            return;
        }
        Bitmap cached = ResourceManager.getInstance().getImage(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) {
                Helpchatter.getInstance().debugLog("ImageLoader.load: url=" + url + ",error=" + e);
            }
            ResourceManager.getInstance().putImage(url, bitmap);
            Bitmap loaded = bitmap;
            view.post(() -> {
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(loaded);
                }
            });
        });
    }
}
