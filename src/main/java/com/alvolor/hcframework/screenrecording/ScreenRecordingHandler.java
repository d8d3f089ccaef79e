/*
 * Keeps one process-wide controller that starts, binds to and commands the screen-recording
 * service on behalf of the hosting Activity, reporting permission outcomes to Unity. init must
 * supply the context first, and the connection callback casts that context to Activity, so it has
 * to be one. startRecording drops any earlier binding, then starts and binds the service. On
 * connection it either resumes sharing with an existing projection or asks the user for capture
 * consent, and that result must be routed back through onActivityResult. Every other control call
 * is forwarded only while mBound is true.
 */
package com.alvolor.hcframework.screenrecording;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.Utilities;

public class ScreenRecordingHandler
{
    private static final String TAG = "HCFramework";
    private static final String BASE = ScreenRecordingHandler.class.getName();
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    /**
     * Request code used with startActivityForResult for the capture-consent screen;
     * onActivityResult acts only when it sees this value.
     */
    private static final int PERMISSION_CODE = 1;

    /**
     * Holder idiom: the nested class is initialised on the first getInstance call, so the JVM
     * creates the instance lazily and exactly once.
     */
    private static class SingletonHolder
    {
        private static final ScreenRecordingHandler s_Instance = new ScreenRecordingHandler();
    }

    public static ScreenRecordingHandler getInstance()
    {
        return ScreenRecordingHandler.SingletonHolder.s_Instance;
    }

    protected ScreenRecordingHandler readResolve()
    {
        // Instead of using the deserialized object, force the singleton by returning
        // the instance that we already have
        return ScreenRecordingHandler.getInstance();
    }

    /**
     * Set only in onServiceConnected and cleared on unbind or disconnect; it gates every use of
     * screenRecordingService.
     */
    private boolean mBound = false;
    private Context applicationContext;
    private ScreenRecordingService screenRecordingService;

    public void init(Context applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    /**
     * A result for any other request code is ignored. If the service was unbound in the meantime,
     * a granted result is dropped without reaching the service.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_CODE)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                Log.e(TAG, "Screen Cast Permission Denied");
                sendRecordingPermissionUnityMessage(false);
                // The service was already bound to ask for consent, so a denial must unbind and
                // stop it or it would stay alive with no recording.
                endRecordingService();
                return;
            }

            if (mBound)
            {
                sendRecordingPermissionUnityMessage(true);
                screenRecordingService.onActivityResult(resultCode, data);
            }
        }

    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        // An empty grantResults, which happens when the request is cancelled, counts as denied;
        // only the first permission in the array is checked.
        boolean permissionEnabled = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PermissionHelper.REQUEST_AUDIO_RECORD)// audio recording permission
        {
            PermissionHelper.audioRecordingPermissionGranted(permissionEnabled); // notify change
        }
        else if ( requestCode == PermissionHelper.REQUEST_WRITE_STORAGE) // storage permission
        {
            PermissionHelper.storagePermissionGranted(permissionEnabled);
        }
    }

    private void bindToScreenRecordingServiceAndStartRecording()
    {
        if (applicationContext == null) return;

        Intent serviceIntent = new Intent(applicationContext, ScreenRecordingService.class);

        // On API 26 and later a service started this way must call startForeground soon; the
        // service does that in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            applicationContext.startForegroundService(serviceIntent);
        }
        else
        {
            applicationContext.startService(serviceIntent);
        }
        // Starting before binding keeps the service alive independently of the binding.
        // BIND_AUTO_CREATE creates it if needed.
        applicationContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to ScreenRecordingService, cast the IBinder and get the service instance
            ScreenRecordingService.ScreenRecorderBinder binder = (ScreenRecordingService.ScreenRecorderBinder) service;
            screenRecordingService = binder.getService();
            mBound = true;

            // Start recording mic and screen share
            if (screenRecordingService.getMediaProjection() != null)
            {
                screenRecordingService.shareScreen(); // screen share
            }
            else
            {
                ((Activity) applicationContext).startActivityForResult(screenRecordingService.getProjectionManager().createScreenCaptureIntent(), PERMISSION_CODE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            screenRecordingService = null;
            mBound = false;
        }
    };

    public void onDestroy()
    {
        endRecordingService();
    }

    public void startRecording()
    {
        if(canStartRecording()== false) return;

        // Unbinding first means the new bind produces a fresh onServiceConnected, which drives the
        // start.
        endRecordingService();  // end any previous service
        bindToScreenRecordingServiceAndStartRecording();
    }

    public void stopRecording()
    {
        if (canUseRecording())
        {
            screenRecordingService.stopRecording(true);
        }
    }

    public void resumeRecording()
    {
        if (canUseRecording())
        {
            screenRecordingService.resumeScreenRecording();
        }
    }

    public void pauseRecording()
    {
        if (canUseRecording())
        {
            screenRecordingService.pauseScreenRecording();
        }
    }

    public void saveRecording(String videoName)
    {
        if (canUseRecording())
        {
            screenRecordingService.saveCurrentVideoFile(applicationContext, videoName);
            // The service performs the save on a background thread, so this unbinds right after
            // the save has been handed off, not after it finishes.
            endRecordingService();  // video recording is saved, end service
        }
    }

    public void deleteCurrentVideo()
    {
        if (canUseRecording())
        {
            screenRecordingService.deleteCurrentVideoFile();
            endRecordingService();  // video recording is deleted, end service
        }
    }

    /**
     * Unlike canStartRecording, this also needs a live binding, because the calls it guards go
     * through screenRecordingService.
     */
    public boolean canUseRecording()
    {
        if (!isDeviceCapableOfVideoRecording())
            return false;
        return applicationContext != null && mBound;
    }
    public boolean canStartRecording(){
        if (!isDeviceCapableOfVideoRecording())
            return false;
        return applicationContext != null;
    }

    public static boolean isDeviceCapableOfVideoRecording()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; // OReO
    }

    public boolean isRecording()
    {
        if (canUseRecording())
        {
            return screenRecordingService.isRecording();
        }
        return false;
    }

    private void endRecordingService()
    {
        if (mBound)
        {
            screenRecordingService.endService();
            // mBound is cleared here by hand because onServiceDisconnected is not delivered for an
            // unbind that the client makes itself.
            applicationContext.unbindService(connection);
            mBound = false;
        }
    }

    // MARK: Unity Messages
    private void sendRecordingPermissionUnityMessage(boolean result)
    {
        // The boolean is sent as the text "true" or "false".
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME,"OnScreenStartRecordingPromptEnabled", result ? "true" : "false");

    }

}
