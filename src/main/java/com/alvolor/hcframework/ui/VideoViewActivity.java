package com.alvolor.hcframework.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alvolor.hcframework.utils.VideoUtilities;
import com.alvolor.helpchatter.ChatMessage;

/**
 * Full-screen player. A YouTube link plays in a WebView through its embed URL; any other URL or
 * content uri plays in a VideoView with media controls.
 */
public class VideoViewActivity extends Activity
{
    private static final String TAG = "HCFramework";
    public static final String EXTRA_VIDEO_URL = "videoURL";
    /** The chat's video message to play when started with no URL or uri. */
    public static ChatMessage currentMessage;

    public static void openURL(Context context, Intent intent, String videoURL)
    {
        intent.putExtra(EXTRA_VIDEO_URL, videoURL);
        context.startActivity(intent);
    }

    /** The uri comes from the FileProvider, so the player is granted read access to it. */
    public static void openFile(Context context, Intent intent, Uri videoUri)
    {
        intent.setData(videoUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Uri videoUri = getIntent().getData();
        String videoURL = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        if (videoUri == null && videoURL == null && currentMessage != null) videoURL = currentMessage.getVideoUrl();
        if (videoUri == null && videoURL == null) {
            Log.e(TAG, "VideoViewActivity: nothing to play");
            finish();
            return;
        }

        VideoUtilities videoUtilities = VideoUtilities.getInstance();
        if (videoURL != null && videoUtilities.isYoutubeUrl(videoURL)) {
            WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            setContentView(webView);
            webView.loadUrl(videoUtilities.getYoutubeEmbedUrl(videoURL));
            return;
        }

        VideoView videoView = new VideoView(this);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        setContentView(videoView);
        videoView.setVideoURI(videoUri != null ? videoUri : Uri.parse(videoURL));
        videoView.setOnCompletionListener(player -> finish());
        videoView.start();
    }
}
