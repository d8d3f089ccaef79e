/*
 * Records the screen, plus the microphone when that permission is allowed, into a temporary MP4
 * using a MediaRecorder whose input surface is fed by a VirtualDisplay from a MediaProjection.
 * onCreate puts the service in the foreground and measures the real display size and density.
 * initializeRecording then posts work to the main thread that prepares the recorder, gets its
 * surface, gets or reuses the projection, mirrors the display and starts recording. Stopping tears
 * down the recorder, the virtual display and the projection in that order. Outcomes and errors go
 * to the Unity receiver as messages, and saving moves the temporary file on a worker thread.
 */
package com.alvolor.hcframework.screenrecording;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScreenRecordingService
        extends Service
{
    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final String VIDEO_FOLDER_NAME = "Movies";

    /**
     * Local binder: getService hands the bound client a direct reference to this instance, so
     * calls run in-process without IPC.
     */
    private final IBinder binder = new ScreenRecorderBinder();
    public class ScreenRecorderBinder extends Binder {
        ScreenRecordingService getService()
        {
            return ScreenRecordingService.this;
        }
    }

    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private Surface mSurface;

    private MediaRecorder mMediaRecorder;
    private File mCurrentVideoFile;

    private int mScreenDensity;

    /**
     * Fallback size, used once surfaceFromCodecFailed is set after the recorder could not supply a
     * surface at the real display size.
     */
    private final int DEFAULT_SCREEN_WIDTH = 720;
    private final int DEFAULT_SCREEN_HEIGHT = 1280;

    /**
     * True only after prepare() succeeds; cleared whenever the recorder is stopped or reset, so
     * the next start builds a new recorder.
     */
    private boolean isInitialized = false; // has mediaRecorder been initiated
    private boolean isRecording;
    private boolean surfaceFromCodecFailed;

    private MediaProjectionCallback mMediaProjectionCallback;

    private int mScreenWidth = DEFAULT_SCREEN_WIDTH;
    private int mScreenHeight = DEFAULT_SCREEN_HEIGHT;


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Below API 26 nothing is set up, so mProjectionManager stays null.
        if(!isUsingForeground())
            return;

        createNotificationChannel(); // needed so that updateForegroundNotification can be called later
        updateForegroundNotification("Recording Started");

        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjectionCallback = new MediaProjectionCallback();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        setScreenDensity(metrics.densityDpi);

        // Use getRealSize instead of metrics or resources.getDisplayMetrics()
        // as they may return a different value depending on device and forced resolution
        Point realDisplaySize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realDisplaySize);
        // Example: a 1080×2340 panel gives mScreenWidth 1080 and mScreenHeight 2340. These are
        // used for both the recorder and the virtual display unless the fallback is active.
        setScreenDimensions(realDisplaySize.x, realDisplaySize.y);
    }

    @Override
    public void onDestroy()
    {
        // Ensure any running recording is stopped before the service goes away
        stopRecording(false);
        endService();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_LOW)
        {
            stopRecording(true);
            endService();
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * START_NOT_STICKY keeps the system from recreating the service with a null intent after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Do not restart the service if it gets killed
        return START_NOT_STICKY;
    }

    /**
     * The width and the height switch to the defaults together, so the recorder size and the
     * virtual display size always stay the same.
     */
    private int getScreenWidth()
    {
        if (surfaceFromCodecFailed == false)
        {
            return mScreenWidth;
        }
        return DEFAULT_SCREEN_WIDTH;
    }

    private int getScreenHeight()
    {
        if (surfaceFromCodecFailed == false)
        {
            return mScreenHeight;
        }
        return DEFAULT_SCREEN_HEIGHT;
    }

    private void setScreenDensity(int screenDensity)
    {
        mScreenDensity = screenDensity;
    }

    private void setScreenDimensions(int screenWidth, int screenHeight)
    {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    private void updateForegroundNotification(String content)
    {
        if (!isUsingForeground()) { return; }

        Context context = Utilities.getInstance().getApplicationContext();

        if (context == null) return;

        PendingIntent pendingIntent = NotificationUtils.getInstance().getNotificationPendingIntent(context, "screen_recording", "", 50);
        NotificationUtils.createNotificationChannel((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE), NotificationUtils.ChannelType.ScreenRecording);
        // Calling startForeground again with the same id of 10 replaces the visible notification,
        // which is how the status text gets updated.
        startForeground(10, NotificationUtils.getNotification(context, "Screen Recording", content, pendingIntent, NotificationUtils.ChannelType.ScreenRecording));
    }

    private void createNotificationChannel()
    {
        if (!isUsingForeground()) { return; }

        String channelId = NotificationUtils.getChannelId(NotificationUtils.ChannelType.ScreenRecording);
        CharSequence channelName = NotificationUtils.getChannelName(NotificationUtils.ChannelType.ScreenRecording);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    private boolean isUsingForeground()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * Called when the projection ends from outside, for example when the user revokes capture. It
     * tears down the recorder, the display and the projection so nothing keeps writing into a dead
     * surface.
     */
    private class MediaProjectionCallback
            extends MediaProjection.Callback
    {
        @Override
        public void onStop()
        {
            if (isRecording)
            {
                stopMediaRecorder();
                Log.v(TAG, "Recording Stopped");
            }
            stopScreenSharing();
            stopMediaProjection();
            Log.i(TAG, "MediaProjection Stopped");
        }
    }

    public void onActivityResult(int resultCode, Intent data)
    {
        initializeRecording(resultCode, data);
    }

    public void shareScreen()
    {
        // Null data tells initializeRecording to skip getting a projection and reuse
        // mMediaProjection; the result code is then ignored.
        initializeRecording(0, null);
    }

    /**
     * This function takes care of several steps for initializing and starting video recording
     * - init the media recorder
     * - project the screen feed to our media recorder surface
     * - supply our media recorder with audio
     * @param data === null when the existing media projection is reused
     */
    private void initializeRecording(int resultCode, Intent data)
    {
        // Posted to the main looper, so setup runs after this method returns and a later call
        // cannot assume recording has started.
        Handler h =  new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg)
            {
                if (!isUsingForeground())
                    return;

                if(isInitialized == false)
                {
                    initRecorder();
                }

                if (mMediaRecorder == null)
                    return;

                try
                {
                    // getSurface throws IllegalStateException when the recorder was not prepared,
                    // for example when the codec rejects the requested size.
                    mSurface = mMediaRecorder.getSurface();
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    handleError(e);
                    // Some devices cannot provide a surface from the recorder;
                    // retry once with the default screen dimensions
                    if (surfaceFromCodecFailed != true)
                    {
                        surfaceFromCodecFailed = true;
                        // reset recorder and initialize with new dimensions
                        resetRecorder();
                        // The retry posts a new message. Because the flag is now set, initRecorder
                        // uses 720×1280. Example: a 1440×3200 screen that fails is retried once at
                        // 720×1280.
                        initializeRecording(resultCode, data);
                        return;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }

                if (data != null) // screen recording
                {
                    try {
                        // init session
                        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                        // The callback is registered so that an external stop triggers
                        // MediaProjectionCallback.onStop.
                        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }

                }

                // Returns null when there is no recorder or surface, in which case the recorder is
                // never started.
                mVirtualDisplay = createVirtualDisplay();
                if (mVirtualDisplay == null) { return; }

                try
                {
                    mMediaRecorder.start();
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    handleError(e);
                    resetRecorder();
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
                // Set only after start() succeeds; the stop, pause and resume paths all check it
                // first.
                isRecording = true;
                
                // Only the path that reuses a projection resets the notification text here.
                if (data == null)
                {
                    updateForegroundNotification("Recording Started");
                }
            }
        };
        Message completeMessage = h.obtainMessage();
        completeMessage.sendToTarget();
    }

    public MediaProjectionManager getProjectionManager() { return mProjectionManager; }
    public MediaProjection getMediaProjection() { return mMediaProjection; }
    public void stopRecording(boolean saveCurrentVideoFile)
    {
        // Order matters: the recorder is stopped while its surface is still being fed, then the
        // display and recorder are released, then the projection ends.
        if (!isRecording) { return; }

        stopMediaRecorder();
        stopScreenSharing();
        stopMediaProjection();
        updateForegroundNotification("Recording Stopped");

        // The file path is reported only when the caller asks for it and the file exists, for
        // example after a stop on low memory, but not on destroy.
        if (saveCurrentVideoFile)
        {
            if (mCurrentVideoFile != null && mCurrentVideoFile.exists())
            {
                Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenRecordingVideoAvailable", mCurrentVideoFile.getAbsolutePath());
            }
        }
    }

    public boolean isRecording()
    {
        return isRecording;
    }

    private void resetRecorder()
    {
        isInitialized = false;
        if (mMediaRecorder != null)
        {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        // The temporary file is deleted because a reset recorder cannot append to it; the next
        // initRecorder creates a new one.
        if (mCurrentVideoFile != null && mCurrentVideoFile.exists()) // remove current file
        {
            try
            {
                mCurrentVideoFile.delete();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    /** Stop Recordings */
    private void stopMediaRecorder()
    {
        // isInitialized is cleared too, so a later initializeRecording builds a new recorder
        // instead of reusing this one.
        if (!isRecording)
            return;
        isRecording = false;
        isInitialized = false;

        if (mMediaRecorder != null)
        {
            try
            {
                mMediaRecorder.stop();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                handleError(e);
                // the current video recording file is invalid
                // when mediaRecorder.stop() fails
                deleteCurrentVideoFile();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // reset() returns the recorder to its idle state. stopScreenSharing, which runs next
            // in stopRecording, releases it.
            mMediaRecorder.reset();
        }
    }

    /** Terminates our Virtual Display and Destroys associated Recorders*/
    private void stopScreenSharing()
    {
        if (mVirtualDisplay != null)
        {
            mVirtualDisplay.release();
        }
        if (mMediaRecorder != null)
        {
            mMediaRecorder.release();
        }
        mMediaRecorder = null;
        mVirtualDisplay = null;
    }

    /**
     * The callback is unregistered before stop() so that this deliberate stop does not run the
     * onStop teardown a second time.
     */
    private void stopMediaProjection()
    {
        if (mMediaProjection != null)
        {
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    /** Pauses screen recording and audio recording */
    public void pauseScreenRecording()
    {
        // Both flags must hold: a recorder that is only prepared but not started cannot be paused.
        if (!isInitialized || !isRecording) { return; }

        if (mMediaRecorder != null)
        {
            try
            {
                mMediaRecorder.pause();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                handleError(e);
                // A failed pause leaves the recording in an unknown state. The session is stopped
                // without announcing the file, and the partial file is deleted.
                stopRecording(false);
                deleteCurrentVideoFile();
            }
        }
    }

    /**Resumes screen recording and audio recording */
    public void resumeScreenRecording()
    {
        if (!isInitialized || !isRecording) { return; }

        if (mMediaRecorder != null)
        {
            try
            {
                mMediaRecorder.resume();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                handleError(e);
                stopRecording(false);
                deleteCurrentVideoFile();
            }
        }
    }

    public void saveCurrentVideoFile(Context context, String videoName)
    {
        // The rename runs off the calling thread. The handler unbinds right after this returns,
        // and the service stops itself only if the save succeeds.
        new Thread(() ->
        {

            if (mCurrentVideoFile == null) return;

            if (!mCurrentVideoFile.exists()) return;

            final boolean result;
            try
            {
                String videofileDirectory = getVideoFileDirectoryLocation();
                // Null means external storage was unavailable before API 29; the save is then
                // skipped, and getVideoFileDirectoryLocation has already reported the error.
                if (videofileDirectory != null)
                {
                    File destination = new File(""+videofileDirectory+ File.separator +videoName+".mp4");
                    int count = 1;
                    // Example: for videoName "clip" with clip.mp4 and clip(1).mp4 already present,
                    // the loop settles on clip(2).mp4.
                    while (destination.exists()) // pick a free name: videoName(1).mp4 etc
                    {
                        destination = new File("" + videofileDirectory + File.separator + videoName + "(" + count + ").mp4");
                        count++;
                    }

                    // renameTo moves the file without copying. It works here because the
                    // destination is in the same app-specific directory as the temporary file.
                    result = mCurrentVideoFile.renameTo(destination);

                    if (!result)
                    {
                        // The temp file is kept: it is the only copy of the recording.
                        handleError("Failed to save file: " + videoName);
                    }
                    else
                    {
                        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenRecordingVideoSaved", destination.getAbsolutePath());
                        mCurrentVideoFile.delete();
                        endService();
                    }

                }
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
                handleError(e);
                return;
            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
                handleError(e);
            }

        }).start();
    }

    public void deleteCurrentVideoFile()
    {
        if (mCurrentVideoFile == null) { return; }
        if (!mCurrentVideoFile.exists()) return;

        final boolean result;

        result = mCurrentVideoFile.delete();

        Log.i(TAG, "ScreenRecording.deleteCurrentVideoFile: result=" + result);
        stopSelf(); // destroy service
    }

    public void endService()
    {
        if(isUsingForeground())
        {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Inserts a MediaStore row and streams the file into it in 4096-byte chunks. It returns true
     * only when an output stream opened and the copy finished; a null URI, a null stream or any
     * exception returns false.
     */
    public boolean addVideoToGallery(File videoFile, String videoName)
    {

        ContentValues values = new ContentValues(3);
        // MediaStore date columns are in seconds, so milliseconds are divided by 1000. DATE_TAKEN
        // below is in milliseconds.
        long current = System.currentTimeMillis() / 1000;

        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, current);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        }

        values.put(MediaStore.Video.Media.DATE_MODIFIED, current);
        values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());

        try
        {
            Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            if (uri == null)
            {
                throw new IOException("Failed to create new MediaStore record.");
            }
            try (InputStream inputStream = new FileInputStream(videoFile);
                 OutputStream outputStream = getContentResolver().openOutputStream(uri))
            {
                if (outputStream != null)
                {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1)
                    {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "exception while writing video: ", e);
            return false;
        }

        return false;
    }

    private boolean shouldSaveToMediaStore()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private VirtualDisplay createVirtualDisplay()
    {
        if (mMediaRecorder == null || mSurface == null)
            return  null;

        // AUTO_MIRROR makes the virtual display show the default display's content, rendered into
        // the recorder's input surface.
        return mMediaProjection.createVirtualDisplay(TAG + "_ScreenRecording",
                getScreenWidth(), getScreenHeight(), mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null /*Callbacks*/, null /*Handler*/);
    }

    private boolean prepareRecorder()
    {
        try
        {
            // IOException is logged but not reported to Unity; either failure returns false, which
            // leaves isInitialized unset.
            mMediaRecorder.prepare();
            return true;
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            handleError(e);
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns an empty string when there is no application context. It returns null only below API
     * 29 when external storage is not mounted. Otherwise it returns the app's external files
     * directory plus /Movies.
     */
    public String getVideoFileDirectoryLocation()
    {
        Context applicationContext  = Utilities.getInstance().getApplicationContext();

        if(applicationContext == null)
            return "";
        String videofileDirectory = applicationContext.getExternalFilesDir("").getAbsolutePath()+ File.separator + VIDEO_FOLDER_NAME;

        if (!shouldSaveToMediaStore() && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // External storage is not available
            Log.e(TAG, "Failed to get External Storage");
            handleError("Failed to access external storage");
            return null;
        }

        Log.d(TAG,"ScreenRecording.getVideoFileDirectoryLocation: directory="+videofileDirectory);
        return videofileDirectory;
    }

    public File getVideoFile()
    {
        String videofileDirectory = getVideoFileDirectoryLocation();
        if(videofileDirectory == null)
            return  null;

        File videoFileDirectory = new File(videofileDirectory);

        if (!videoFileDirectory.exists())
        {
            // mkdir creates only the last path segment; the parent external files directory must
            // already exist.
            boolean result = videoFileDirectory.mkdir();
            if (!result)
            {
                Log.e(TAG, "Failed to create Movies directory");
                return null;
            }
        }

        try
        {
            // create a new temp file
            return File.createTempFile("ScreenRecording",".mp4", videoFileDirectory);
        }
        catch(IOException e)
        {
            // failed to create the file
            handleError(e);
            return null;
        }

    }

    private void initRecorder()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) // OREO
            return;

        mCurrentVideoFile = getVideoFile();

        if (mCurrentVideoFile == null)
            return;

        // An existing recorder is kept as is. resetRecorder and stopScreenSharing set the field to
        // null, which forces a rebuild here.
        if (mMediaRecorder == null)
        {
            mMediaRecorder = new MediaRecorder();

            // The audio source and the audio encoder are both set under the same permission check,
            // so they are set together or not at all. MediaRecorder requires sources before the
            // output format and encoders after it.
            if (PermissionHelper.isAudioRecordingPermissionAllowed())
            {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

            // Video input comes from a surface fed by the virtual display
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            if (PermissionHelper.isAudioRecordingPermissionAllowed())
            {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }

            mMediaRecorder.setVideoSize(getScreenWidth(), getScreenHeight());
            mMediaRecorder.setVideoFrameRate(30);
            if (isUsingForeground())
            {
                // The File overload of setOutputFile exists only from API 26; the path overload
                // covers earlier versions.
                mMediaRecorder.setOutputFile(mCurrentVideoFile);
            }
            else
            {
                mMediaRecorder.setOutputFile(mCurrentVideoFile.getAbsolutePath());
            }
            // 5 × 1024 × 1000 = 5,120,000 bits per second, about 5.1 Mbps.
            mMediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1000);

            if (prepareRecorder())
            {
                isInitialized = true;
            }
        }
    }

    /**
     * Every error path reports only the localized message text to the same Unity receiver method.
     */
    private void handleError(final Exception e)
    {
        handleError(e.getLocalizedMessage());
    }
    private void handleError(final String errorMessage)
    {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenRecordingError", errorMessage);

    }




}
