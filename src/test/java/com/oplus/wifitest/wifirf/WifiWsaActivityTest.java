/*
 * Checks the antenna mode screen opened from the launcher. Opening it re-sends the mode saved in a
 * global setting. Picking an item in the list dialog sends that item's index to the HAL as the
 * antenna action and saves it back to the setting.
 */
package com.oplus.wifitest.wifirf;

import static com.oplus.wifitest.Bench.clickPreference;
import static com.oplus.wifitest.Bench.driverCalls;
import static com.oplus.wifitest.Bench.openFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WifiWsaActivityTest {

    @Test
    public void openingReappliesTheSavedMode() {
        // Mode 1 is saved before opening, so the last logged call must be action 1 and the list
        // value Secondary ANT.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "oplus_wsa_mode", 1);
        WifiWsaActivity screen = openFromLauncher("wifi_wsa", WifiWsaActivity.class).get();

        assertEquals("setWifiSmartAntennaAction(1)", driverCalls().get(driverCalls().size() - 1));
        assertEquals("Secondary ANT", ((ListPreference) screen.findPreference("wifi_wsa_mode")).getValue());
    }

    @Test
    public void choosingAModeSendsItAndSavesIt() {
        WifiWsaActivity screen = openFromLauncher("wifi_wsa", WifiWsaActivity.class).get();

        // The order 1, 2, 0 makes every pass a change from the previous value. The item position
        // equals both the action sent and the value saved.
        for (int mode : new int[] {1, 2, 0}) {
            clickPreference(screen, "wifi_wsa_mode");
            // Clicking the preference opens a list dialog; clickOnItem picks by position, and the
            // looper idle runs whatever the choice posted.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(mode);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("setWifiSmartAntennaAction(" + mode + ")",
                    driverCalls().get(driverCalls().size() - 1));
            assertEquals(mode, Settings.Global.getInt(screen.getContentResolver(), "oplus_wsa_mode", -1));
        }
    }
}
