package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

/**
 * Shake report: while the host has it on (Helpchatter.init) and the player has not turned it off
 * (ChatSettings), a shake of the device takes a screenshot of the game and opens the chat, which
 * sends the screenshot once no failed message is left.
 */
public class ShakeReportManager implements SensorEventListener {
    /** A shake is a jolt of this many g, at most one each 2 seconds. */
    private static final float SHAKE_G_FORCE = 2.7f;
    private static final long SHAKE_INTERVAL_MS = 2000;

    public static Bitmap cachedScreenshot;
    private boolean shakeReportEnabled;
    private long lastShakeTime;

    private static class SingletonHolder {
        private static final ShakeReportManager instance = new ShakeReportManager();
    }

    public static ShakeReportManager getInstance() {
        return SingletonHolder.instance;
    }

    public boolean getShakeReportEnabled() {
        return shakeReportEnabled;
    }

    public void setShakeReportEnabled(boolean enabled) {
        shakeReportEnabled = enabled;
        updateListening();
    }

    /** The player's choice in ChatSettings, kept on the device; on until turned off. */
    public boolean isShakeDetectionOn() {
        return PreferenceStore.getInt("hcShakeOff") == 0;
    }

    public void setShakeDetectionOn(boolean on) {
        PreferenceStore.putInt("hcShakeOff", on ? 0 : 1);
        PreferenceStore.save();
        updateListening();
    }

    private void updateListening() {
        Context context = Helpchatter.getContext();
        if (context == null) {
            return;
        }
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        sensorManager.unregisterListener(this);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (shakeReportEnabled && isShakeDetectionOn() && accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        if (gForce < SHAKE_G_FORCE || now - lastShakeTime < SHAKE_INTERVAL_MS) {
            return;
        }
        lastShakeTime = now;
        // The game's screen only, not the chat's own.
        Activity activity = com.alvolor.hcframework.utils.Utilities.getInstance().getUnityActivity();
        if (activity == null || HelpchatterActivity.getCurrentActivity() != null) {
            return;
        }
        View root = activity.getWindow().getDecorView().getRootView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screenshot));
            recycleCachedScreenshot();
            cachedScreenshot = screenshot;
        }
        Helpchatter.openConversation();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public static void recycleCachedScreenshot() {
        if (cachedScreenshot != null) {
            cachedScreenshot.recycle();
            cachedScreenshot = null;
        }
    }
}
