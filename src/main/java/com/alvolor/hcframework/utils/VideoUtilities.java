/*
 * Opens the in-app video screen for a remote URL or a local file, and parses YouTube links. Both
 * play methods take the application context from Utilities, so Utilities.init must have run, or
 * they do nothing. Local files are exposed through a FileProvider whose authority is the package
 * name plus ".provider". The YouTube helpers chain: isYoutubeUrl tests a link, getYoutubeVideoId
 * extracts the ID, and getYoutubeEmbedUrl builds an embed address from it.
 */
package com.alvolor.hcframework.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alvolor.hcframework.ui.VideoViewActivity;

import java.io.File;

public class VideoUtilities 
{ 
    private static final String TAG = "Helpchatter";

    private static class SingletonHolder
    {
        private static final VideoUtilities s_Instance = new VideoUtilities();
    }

    static public VideoUtilities getInstance() {
        return SingletonHolder.s_Instance;
    }

    static public void playVideoURL(String videoURL) {
        Context applicationContext = Utilities.getInstance().getApplicationContext();
        if (applicationContext != null) {
            Intent i = new Intent(applicationContext, VideoViewActivity.class); 
            // Starting an activity from a non-activity context requires NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            VideoViewActivity.openURL(applicationContext, i, videoURL);
        }
    } 

    static public void playVideoFile(String videoPath) {
        try {
            Context applicationContext = Utilities.getInstance().getApplicationContext();
            if (applicationContext != null) {
                File file = new File(videoPath);
                // getUriForFile throws if the file lies outside the provider's configured paths;
                // that exception is caught below and nothing is played.
                Uri uri = FileProvider.getUriForFile(applicationContext, applicationContext.getPackageName() + ".provider", file);
                Intent i = new Intent(applicationContext, VideoViewActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                VideoViewActivity.openFile(applicationContext, i, uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean isSupportedVideoFormat(String videoPath)
    {
        // The extension is the text after the last dot, lowercased: "clip.MP4" passes, while
        // "video" with no dot fails.
        String[] videoPathParts = videoPath.split("\\.");
        if (videoPathParts.length > 1) {
            int partsCount = videoPathParts.length;
            String videoExtension = videoPathParts[partsCount - 1].toLowerCase();

            if (videoExtension.equals("mp4")
                || videoExtension.equals("3gp")
                || videoExtension.equals("ogg")
                || videoExtension.equals("webm")
                || videoExtension.equals("mkv")) {
                return true;
            }
        }
        return false;
    }

    public boolean isYoutubeUrl(String link)
    {
        // Plain substring tests anywhere in the link, not a URL parse.
        return link.contains("youtube.com/watch?") || link.contains("youtube.com/embed/") || link.contains("youtu.be/") || link.contains("youtube-nocookie.com/embed/");
    }

    public String getYoutubeVideoId(String youtubeUrl)
    {
        String video_id = "";
        int video_id_start = -1;

        if (youtubeUrl.contains("watch?") && youtubeUrl.contains("v=")) {
            video_id_start = youtubeUrl.indexOf("v=") + "v=".length();
        } else if (youtubeUrl.contains("/embed/")) {
            video_id_start = youtubeUrl.indexOf("/embed/") + "/embed/".length();
        } else if (youtubeUrl.contains("youtu.be/")) {
            video_id_start = youtubeUrl.indexOf("youtu.be/") + "youtu.be/".length();
        }
        
        if (video_id_start != -1) {
            try {
                int video_id_end = youtubeUrl.indexOf("&", video_id_start);
                if (video_id_end == -1) {
                    video_id_end = youtubeUrl.indexOf("#", video_id_start);
                    if (video_id_end == -1) {
                        video_id_end = youtubeUrl.length();
                    }
                }
                video_id = youtubeUrl.substring(video_id_start, video_id_end);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return video_id;
    }
    
    ///Checks the url passed as input 
    ///If the youtube videoID is found, it returns the iframe embed url with the videoID appended to it
    ///If the videoID is not found, the url passed as input is returned
    public String getYoutubeEmbedUrl(String url)
    {
        String youtube_video_id = getYoutubeVideoId(url);
        if (!youtube_video_id.isEmpty()) {
            // Any detected ID replaces the input with an autoplaying embed URL; input with no ID
            // is returned unchanged.
            url = "http://www.youtube.com/embed/" + youtube_video_id + "?autoplay=1&vq=auto";
        }
        return url;
    }
}
