/*
 * Checks that the advertising id is fetched once in the background and then kept, and that a
 * direct fetch on the main thread gives "".
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.rentato.helix.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest
{
    @Test
    public void theIdIsFetchedOnceInTheBackgroundAndKept() throws Exception
    {
        // A new process: PhoenixUtilities asks for the id once per process.
        Field instance = PhoenixUtilities.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Host.start();

        // Right after the start the background fetch has not finished, so the kept id is still "".
        assertEquals("", PhoenixUtilities.getAndroidAdvertisingId());
        // supplyAsync runs the blocking fetch on a pooled thread, where it is allowed.
        String id = CompletableFuture.supplyAsync(Utilities::getAdvertisingId).get();
        assertFalse(id.isEmpty());
        // Polls every 20 ms for up to five seconds until the background fetch stores the id.
        long deadline = System.currentTimeMillis() + 5000;
        while (PhoenixUtilities.getAndroidAdvertisingId().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(id, PhoenixUtilities.getAndroidAdvertisingId());

        // The service call blocks, so on the main thread it fails and gives "".
        assertEquals("", Utilities.getAdvertisingId());
    }
}
