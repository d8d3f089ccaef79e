/*
 * Walks screen recording up to where Robolectric can follow it: starting a recording starts and
 * binds the foreground service, which shows its notification and asks the activity for the capture
 * prompt. Each test then answers that prompt; granting makes the recorder create its
 * ScreenRecording file in the service's video folder, which save renames and delete removes.
 * Results reach the test as messages read through Host, and saves finish off the main thread, so
 * those tests poll for them.
 */
package com.alvolor.hcframework.screenrecording;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.rentato.helix.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Robolectric has no MediaProjection: getMediaProjection answers null, so no virtual display
 * feeds the recorder and recording never starts. Up to there (service, prompt, recorder file) and
 * save/delete of that file run for real.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private ScreenRecordingService service;
    /**
     * The capture request the activity started for a result, kept so each test can answer it.
     */
    private IntentForResult prompt;

    @Before
    public void startRecording() {
        activity = Host.start();
        // The system's part: the service that bindService connects to.
        service = Robolectric.buildService(ScreenRecordingService.class).create().get();
        // Hands out the real service's binder for its component, so the handler's bindService
        // connects to the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordingService.class), service.onBind(null));
        ScreenRecordingHandler.getInstance().startRecording();
        // Starting and binding complete only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScreenRecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("screen_recording_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
        prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("prompt", 1, prompt.requestCode);
    }

    private File movies() {
        return new File(service.getVideoFileDirectoryLocation());
    }

    private void grant() {
        // Grants with an empty result intent.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", Host.lastValue("OnScreenStartRecordingPromptEnabled"));
        // Granting leaves exactly one recorder file in the folder.
        assertEquals(1, movies().list((dir, name) -> name.startsWith("ScreenRecording")).length);
        // Where Robolectric stops: no projection, so no recording.
        assertFalse(ScreenRecordingHandler.getInstance().isRecording());
    }

    @Test
    public void deniedPromptEndsTheService() {
        // A denial with no data tells the game false, stops the service and disables recording.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertEquals("false", Host.lastValue("OnScreenStartRecordingPromptEnabled"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ScreenRecordingHandler.getInstance().canUseRecording());
    }

    @Test
    public void saveMovesTheRecordingToAFreeNameInMovies() throws Exception {
        grant();
        // An existing clip.mp4 pushes the save to the next free name, clip(1).mp4.
        assertTrue(new File(movies(), "clip.mp4").createNewFile());
        ScreenRecordingHandler.getInstance().saveRecording("clip");
        // Polls every 50 ms for at most 100 tries, about five seconds, until the saved path
        // arrives.
        for (int i = 0; i < 100 && Host.lastValue("OnScreenRecordingVideoSaved") == null; i++) Thread.sleep(50);
        File saved = new File(movies(), "clip(1).mp4");
        assertEquals(saved.getAbsolutePath(), Host.lastValue("OnScreenRecordingVideoSaved"));
        assertTrue(saved.exists());
        // The recorder file is moved, not copied.
        assertEquals(0, movies().list((dir, name) -> name.startsWith("ScreenRecording")).length);
    }

    @Test
    public void aFailedSaveKeepsTheRecordingAndReportsNoSave() throws Exception {
        grant();
        // No such folder in Movies, so the move fails.
        ScreenRecordingHandler.getInstance().saveRecording("absent/clip");
        for (int i = 0; i < 100 && Host.lastValue("OnScreenRecordingError") == null; i++) Thread.sleep(50);
        assertEquals("Failed to save file: absent/clip", Host.lastValue("OnScreenRecordingError"));
        assertNull(Host.lastValue("OnScreenRecordingVideoSaved"));
        // After the failure the recorder file is still in place.
        assertEquals(1, movies().list((dir, name) -> name.startsWith("ScreenRecording")).length);
    }

    @Test
    public void deleteRemovesTheRecordingAndEndsTheService() {
        grant();
        // Deletion is done at once, so no waiting is needed.
        ScreenRecordingHandler.getInstance().deleteCurrentVideo();
        assertEquals(0, movies().list((dir, name) -> name.startsWith("ScreenRecording")).length);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ScreenRecordingHandler.getInstance().canUseRecording());
    }
}
