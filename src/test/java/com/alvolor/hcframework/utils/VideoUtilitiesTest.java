/*
 * Robolectric tests for VideoUtilities. A URL is opened in VideoViewActivity through an extra, and
 * a local file is opened as a content URI with a read grant. A path the provider does not map
 * starts nothing. The instance methods pull a video id out of three URL forms, build an embed URL
 * from that id, and check file extensions.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.alvolor.hcframework.ui.VideoViewActivity;
import com.rentato.helix.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilitiesTest {
    /**
     * The Robolectric application, whose started activities the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playUrlAndFileOpenThePlayer() throws Exception {
        Host.start();
        // A URL goes to VideoViewActivity unchanged, as a string extra on an explicit intent.
        VideoUtilities.playVideoURL("https://youtu.be/abc123");
        Intent url = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), url.getComponent().getClassName());
        assertEquals("https://youtu.be/abc123", url.getStringExtra(VideoViewActivity.EXTRA_VIDEO_URL));

        // The Movies folder under the external files directory is mapped to the "movies" path of
        // the content URI.
        File movie = new File(app.getExternalFilesDir(""), "Movies/clip.mp4");
        assertTrue(movie.getParentFile().mkdirs() && movie.createNewFile());
        VideoUtilities.playVideoFile(movie.getPath());
        Intent file = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.rentato.helix.provider/movies/clip.mp4"), file.getData());
        // The read grant lets whichever app handles the intent open the content URI.
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A file the FileProvider does not cover opens nothing.
        VideoUtilities.playVideoFile("/data/elsewhere/clip.mp4");
        // A null here means no activity was started at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void youtubeIdAndEmbedUrl() {
        VideoUtilities video = VideoUtilities.getInstance();
        // The id is the text after "v=", "embed/" or the short host, cut at "&" or "#". A URL
        // matching none of these forms gives an empty string.
        assertEquals("abc", video.getYoutubeVideoId("https://www.youtube.com/watch?v=abc&t=10"));
        assertEquals("abc", video.getYoutubeVideoId("https://www.youtube.com/embed/abc"));
        assertEquals("abc", video.getYoutubeVideoId("https://youtu.be/abc#t=5"));
        assertEquals("", video.getYoutubeVideoId("https://example.com/clip.mp4"));
        // Only the id from the short URL is kept, placed in an embed URL with autoplay. A URL with
        // no id is returned unchanged.
        assertEquals("http://www.youtube.com/embed/abc?autoplay=1&vq=auto", video.getYoutubeEmbedUrl("https://youtu.be/abc"));
        assertEquals("https://example.com/clip.mp4", video.getYoutubeEmbedUrl("https://example.com/clip.mp4"));
        // The extension check ignores case, and a bare "mp4" with no dot before it is rejected.
        assertTrue(video.isSupportedVideoFormat("clip.MP4"));
        assertFalse(video.isSupportedVideoFormat("mp4"));
    }
}
