/*
 * Holds a photo or video's size and bytes. A uri-based attachment learns its size from readInfo,
 * which isSizeAllowed then checks against the limit for its kind, and is filled by copyImage or
 * copyVideo. fromScreenshot fills both fields at once from a JPEG.
 */
package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A photo or video to send: its size first (readInfo), then its bytes in memory (copy), freed by
 * release once the server has it.
 */
public class Attachment {
    /**
     * 10 MiB, 10,485,760 bytes; the video limit is 50 MiB, 52,428,800 bytes.
     */
    private static final long MAX_PHOTO_BYTES = 10L * 1024 * 1024;
    private static final long MAX_VIDEO_BYTES = 50L * 1024 * 1024;

    public long requiredBytes;
    public byte[] data;
    private final boolean video;

    private Attachment(boolean video) {
        this.video = video;
    }

    public static Attachment createImageAttachment() {
        return new Attachment(false);
    }

    public static Attachment createVideoAttachment() {
        return new Attachment(true);
    }

    public static Attachment fromScreenshot(Bitmap screenshot) {
        Attachment attachment = new Attachment(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; requiredBytes is the compressed length, so the size check sees the
        // real payload.
        screenshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        attachment.data = out.toByteArray();
        attachment.requiredBytes = attachment.data.length;
        return attachment;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean readInfo(Uri uri, ContentResolver resolver) {
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
            // getStatSize gives -1 when the size is unknown, so an unknown size or an empty file
            // makes readInfo return false.
            requiredBytes = descriptor.getStatSize();
            return requiredBytes > 0;
        } catch (Exception e) {
            Helpchatter.getInstance().logError("Attachment.readInfo: uri=" + uri + ",error=" + e);
            return false;
        }
    }

    /** Past the limit, tells the user so and refuses. */
    public boolean isSizeAllowed(Context context) {
        // The limit is inclusive: a photo of exactly 10,485,760 bytes passes, and one byte more is
        // refused.
        if (requiredBytes <= (video ? MAX_VIDEO_BYTES : MAX_PHOTO_BYTES)) {
            return true;
        }
        Utilities.getInstance().showSingleButtonAlert(context,
                video ? R.string.hc_video_size_alert_title : R.string.hc_photo_size_alert_title,
                video ? R.string.hc_video_size_alert_message : R.string.hc_photo_size_alert_message);
        return false;
    }

    public boolean copyImage(Uri uri, ContentResolver resolver) {
        return copy(uri, resolver);
    }

    public boolean copyVideo(Uri uri, ContentResolver resolver) {
        return copy(uri, resolver);
    }

    private boolean copy(Uri uri, ContentResolver resolver) {
        try (InputStream in = resolver.openInputStream(uri)) {
            // Pre-sizes the buffer from readInfo's size; it still grows if the stream is longer.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) requiredBytes);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
            return true;
        } catch (Exception e) {
            Helpchatter.getInstance().logError("Attachment.copy: uri=" + uri + ",error=" + e);
            return false;
        }
    }

    public void release() {
        // Drops the reference so the bytes can be garbage collected.
        data = null;
    }
}
