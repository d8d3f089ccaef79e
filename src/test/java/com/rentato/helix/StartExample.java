package com.rentato.helix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvolor.hcframework.crashlogger.KaCrashLogger;
import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.hcframework.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: MainActivity under Robolectric, then a few plug-in calls as the game's
 * scripts make them, and what Unity was sent. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void run()
    {
        Host.start();

        System.out.println("Device: language=" + Utilities.getLanguageCode() + ", country=" + Utilities.getDisplayCountry());
        KaCrashLogger.addTestCrashLog("example crash");
        KaCrashLogger.sendQueuedLogs();
        IapPlugin.initBilling("coins_100", "remove_ads", "vip_monthly", "", "");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Price of coins_100: " + IapPlugin.getLocalizedPriceText("coins_100"));
        IapPlugin.buyProduct("coins_100");
        shadowOf(Looper.getMainLooper()).idle();

        for (String message : Host.unity()) {
            System.out.println("Unity was sent: HCFrameworkReceiver." + message);
        }
    }
}
