/*
 * Reads device facts through the utilities' static and singleton calls after the activity starts,
 * setting each system answer through Robolectric's shadows first. One test covers the Android id,
 * locale, packages, network, debug flag, list helpers and carrier under a French locale; the other
 * covers free space, memory, storage totals and the fallbacks for no network, no carrier and empty
 * or null lists.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.app.usage.StorageStatsManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rentato.helix.Host;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Device info the game reads through static calls after the start. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    @Config(qualifiers = "fr-rFR")
    public void deviceInfoAfterTheStart() {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id-1");
        assertEquals("id-1", Utilities.getAndroidId());
        // Stored once: a later change of the system value is not picked up.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id-2");
        assertEquals("id-1", Utilities.getAndroidId());

        assertEquals("fr", Utilities.getLanguageCode());
        assertEquals("France", Utilities.getDisplayCountry());
        assertEquals("FR", Utilities.getRegion());

        // The game's own package counts as installed; an unknown one does not.
        assertTrue(Utilities.isPackageInstalled("com.rentato.helix"));
        assertFalse(Utilities.isPackageInstalled("com.example.absent"));
        assertTrue(Utilities.getInstance().isNetworkConnected());
        // com.rentato.helix.BuildConfig.DEBUG is false.
        assertFalse(Utilities.getInstance().isDebug());
        // Splits on commas, drops empty pieces and keeps spaces: "a,, b," gives ["a", " b"].
        assertEquals(Arrays.asList("a", " b"), Utilities.getInstance().stringToList("a,, b,"));
        assertEquals("a,b", Utilities.getInstance().listToString(Arrays.asList("a", "b")));

        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier One");
        assertEquals("Carrier One", PhoenixUtilities.getAndroidCarrier());
    }

    @Test
    public void spaceMemoryAndFallbacks() {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // Internal free space is the data partition's, not the read-only system one's.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 4_000_000, 0, 0);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4_000_000, 2_000_000, 2_000_000);
        // With Robolectric's 4096-byte blocks, 2,000,000 available blocks are 8,192,000,000 bytes,
        // 7812.5 MiB, truncated to 7812.
        assertEquals(7812, Utilities.getFreeSpaceMB(false));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // 4 GiB total minus 1 GiB available is 3 GiB, reported as 3072 MB used.
        assertEquals(3072, Utilities.getMemoryUsed());
        // A primary volume on the data directory gives the storage stats a volume UUID to key on.
        StorageVolume volume = new StorageVolumeBuilder("internal", Environment.getDataDirectory(),
                "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(volume);
        shadowOf(app.getSystemService(StorageStatsManager.class))
                .setStorageDeviceFreeAndTotalBytes(UUID.fromString(volume.getUuid()), 1L << 30, 64L << 30);
        // The 64 GiB total is 68,719,476,736 bytes, 68.72 GB in units of 10^9; the whole string is
        // shown if the check fails.
        assertTrue(Utilities.getDeviceSpace(), Utilities.getDeviceSpace().endsWith(",68.72 GB"));

        // With no active network the device counts as not connected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(Utilities.getInstance().isNetworkConnected());
        // An empty carrier name falls back to "none".
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("");
        assertEquals("none", PhoenixUtilities.getAndroidCarrier());
        assertEquals("", Utilities.getInstance().listToString(Arrays.asList()));
        assertTrue(Utilities.getInstance().stringToList(null).isEmpty());
    }
}
