/*
 * Tests the exit-info plugin and its ANR trace parser against traces built by trace(). The first
 * test feeds one ANR record through Robolectric's ActivityManager shadow and checks the JSON the
 * plugin returns. The other two call StackTraceProcessor directly to check how the main thread's
 * frames are picked, cut and named.
 */
package com.alvolor.applicationexitinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import com.rentato.helix.Host;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExitInfoTest {
    private static final String FRAME = "  at android.os.MessageQueue.next(MessageQueue.java:%d)\n";

    /**
     * Builds a trace with a Blocked "main" thread holding systemFrames MessageQueue.next frames
     * numbered from 0, then the app frames. A "Signal Catcher" thread follows, and its frame must
     * never reach the result.
     */
    private static String trace(int systemFrames, String... appFrames) {
        StringBuilder s = new StringBuilder("----- pid 42 -----\n\"main\" prio=5 tid=1 Blocked\n  | group=\"main\"\n");
        for (int i = 0; i < systemFrames; i++) s.append(String.format(FRAME, i));
        for (String f : appFrames) s.append("  at ").append(f).append('\n');
        return s.append("\n\"Signal Catcher\" daemon prio=10\n  at com.example.Other.run(Other.java:1)\n").toString();
    }

    @Test
    public void exitReasonsAsJsonWithTheAnrTrace() throws Exception {
        Host.start();
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setPid(42).setProcessName("com.rentato.helix")
                .setTimestamp(1000).setDescription("Input dispatching timed out")
                .setTraceInputStream(new ByteArrayInputStream(trace(1, "com.rentato.helix.Game.load(Game.java:10)").getBytes()))
                .build());

        // The plugin returns a JSON string carrying success and exitInfoList.
        JSONObject json = new JSONObject(ApplicationExitInfoPlugin.getApplicationExitInfo(5));
        assertTrue(json.getBoolean("success"));
        JSONArray list = json.getJSONArray("exitInfoList");
        assertEquals(1, list.length());
        JSONObject anr = list.getJSONObject(0);
        assertEquals("ANR", anr.getString("reasonString"));
        assertEquals(42, anr.getInt("pid"));
        assertEquals("Input dispatching timed out", anr.getString("description"));
        // anrName is the first app frame without its "  at " prefix. The trace keeps the system
        // frame above it and drops both the trailing newline and the other thread.
        assertEquals("com.rentato.helix.Game.load(Game.java:10)", anr.getString("anrName"));
        assertEquals("  at android.os.MessageQueue.next(MessageQueue.java:0)\n  at com.rentato.helix.Game.load(Game.java:10)",
                anr.getString("anrStackTrace"));
    }

    @Test
    public void traceIsCutToThreeLeadingAndFifteenAppFrames() {
        String[] app = new String[20];
        for (int i = 0; i < app.length; i++) app[i] = "com.rentato.helix.Game.f" + i + "(Game.java:" + i + ")";
        StackTraceProcessor.ANRData data = StackTraceProcessor.parseAndSanitizeStream(
                new ByteArrayInputStream(trace(5, app).getBytes()));
        assertEquals("com.rentato.helix.Game.f0(Game.java:0)", data.name);
        String[] lines = data.stackTrace.split("\n");
        // Five system frames and twenty app frames give three leading lines, one skip marker and
        // fifteen app frames, 19 lines in all.
        assertEquals(3 + 1 + 15, lines.length);
        assertEquals("... [system loops skipped] ...", lines[3]);
        // The last line is f14, so app frames f15 to f19 are dropped.
        assertEquals("  at com.rentato.helix.Game.f14(Game.java:14)", lines[18]);
    }

    @Test
    public void traceWithoutAppFramesOrMainThread() {
        StackTraceProcessor.ANRData system = StackTraceProcessor.parseAndSanitizeStream(
                new ByteArrayInputStream(trace(2).getBytes()));
        // With no app frame, the name falls back to the first frame of the main thread.
        assertEquals("android.os.MessageQueue.next(MessageQueue.java:0)", system.name);
        StackTraceProcessor.ANRData none = StackTraceProcessor.parseAndSanitizeStream(
                new ByteArrayInputStream("no threads here\n".getBytes()));
        // Text with no main thread gives the fallback name and an empty trace, not null.
        assertEquals("Unknown ANR", none.name);
        assertEquals("", none.stackTrace);
    }
}
