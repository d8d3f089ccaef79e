/*
 * Tests the crash logger's queue. A crash is saved once and handed to the previous handler, and
 * the next launch sends the head of the queue to the game. Each finished send moves on to the next
 * log, and a version change deletes the saved file.
 */
package com.alvolor.hcframework.crashlogger;

import static org.junit.Assert.*;

import android.app.Application;

import com.alvolor.hcframework.core.UserDefaults;
import com.rentato.helix.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KaCrashLoggerTest {
    private static final String QUEUE_FILE = "kaCrashLogQueued.sav";

    @Test
    public void crashIsLoggedOnceHandedOnAndSentOneByOneAfterRestart() {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Stands in for the system's handler, so the test can count what the logger hands on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            // The crashing process's logger, installed over the system's handler.
            new KaCrashLogger().init(app);
            // Two crashes in one process: only the first is passed on, and only the first is
            // logged.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
        } finally {
            // Puts back the real default handler so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(1, handedOn.size());

        // The next launch loads the saved queue and sends its head.
        KaCrashLogger.getInstance().init(app);
        KaCrashLogger.sendQueuedLogs();
        String log = Host.lastValue("OnSendCrashLog");
        // Each field is a "name = value;" line; the build version here is 2.3.4.
        assertTrue(log, log.contains("\nbuildVersion = 2.3.4;\n"));
        assertTrue(log, log.contains("\nreason = java.lang.IllegalStateException: boom;\n"));
        assertTrue(log, log.contains("\nstackTrace = \njava.lang.IllegalStateException: boom\n\tat "));
        assertFalse(log, log.contains("again"));

        KaCrashLogger.addTestCrashLog("second");
        // Finishing the sent log removes it and sends the next one, here the test log.
        KaCrashLogger.onSendCrashLogFinished();
        assertEquals("second", Host.lastValue("OnSendCrashLog"));
        int sent = Host.unity().size();
        KaCrashLogger.onSendCrashLogFinished();
        KaCrashLogger.sendQueuedLogs();
        // With nothing left, neither a finish nor a new send sends anything.
        assertEquals("queue is empty", sent, Host.unity().size());
    }

    @Test
    public void versionChangeDeletesTheSavedQueue() {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        KaCrashLogger.addTestCrashLog("from 2.3.3");
        assertTrue(app.getFileStreamPath(QUEUE_FILE).exists());

        // Storing 283 as the last version makes init see a change: it deletes the queue file and
        // stores 284 in its place.
        UserDefaults.putInt("com.kooapp.app.versionkey", 283);
        KaCrashLogger.getInstance().init(app);
        assertFalse(app.getFileStreamPath(QUEUE_FILE).exists());
        assertEquals(284, UserDefaults.getInt("com.kooapp.app.versionkey"));
    }
}
