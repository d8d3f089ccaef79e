/*
 * A settings screen built in code from a single Switch with no layout file. The switch shows
 * ShakeReportManager's shake-detection flag and changes it; launch opens the screen from any
 * Activity.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;

/**
 * The chat's settings: one switch, whether a shake of the device reports a problem.
 */
public class ChatSettings extends Activity {

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, ChatSettings.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Switch shakeSwitch = new Switch(this);
        shakeSwitch.setText(R.string.hc_settings_shake_report);
        shakeSwitch.setChecked(ShakeReportManager.getInstance().isShakeDetectionOn());
        // Each toggle calls the setter at once, so there is no separate save step.
        shakeSwitch.setOnCheckedChangeListener((view, isChecked) -> ShakeReportManager.getInstance().setShakeDetectionOn(isChecked));
        setContentView(shakeSwitch);
    }
}
