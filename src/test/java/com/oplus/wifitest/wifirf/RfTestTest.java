/*
 * Checks the launcher preference screen. On opening, it reads system properties and the version
 * answer the HAL returns; each check box sends driver commands, writes a property or global
 * setting, or shows a toast; and each entry starts its activity. Every test builds a fresh
 * activity through open(), so property values set beforehand decide which preferences exist and
 * how they start. lastCalls compares only the tail of the HAL log, so calls made while opening do
 * not affect the click checks.
 */
package com.oplus.wifitest.wifirf;

import static com.oplus.wifitest.Bench.clickPreference;
import static com.oplus.wifitest.Bench.driverCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import vendor.oplus.hardware.wifi.V1_1.IOplusWifiService;

@RunWith(RobolectricTestRunner.class)
public class RfTestTest {

    /**
     * setup() runs create, start and resume, so the preferences are built from whatever properties
     * are set at that moment.
     */
    private static RfTest open() {
        return Robolectric.buildActivity(RfTest.class).setup().get();
    }

    @Test
    public void openingShowsTheVersionsAndTheRoamState() {
        // The summary keeps only the text before the space in this property, so the expected value
        // is BDF_7.1.
        SystemProperties.set("ro.vendor.oplus.wifi.bdfver", "BDF_7.1 2026-08-01");
        // Value 2 is the one that leaves the roam box checked; see the roam test near the end.
        SystemProperties.set("persist.vendor.oplus.engineer.test", "2");
        RfTest screen = open();

        // The firmware version comes from a result-returning iwpriv version command, and its
        // summary is taken from that answer.
        assertTrue(driverCalls().contains(
                "executeDriverCommandWithResult(/odm/bin/iwpriv wlan0 version)"));
        assertEquals("stand-in firmware", screen.findPreference("wifi_fw_version").getSummary());
        assertEquals("BDF_7.1", screen.findPreference("wifi_bdf_version").getSummary());
        assertTrue(((CheckBoxPreference) screen.findPreference("roam_enable")).isChecked());
        // The chain list is absent here, which is why the chain test builds its own
        // ListPreference.
        assertNull(screen.findPreference("wifi_specific_chain"));
    }

    @Test
    public void aVersionAnswerWithoutACommaOpensWithNoFirmwareVersion() {
        // A static field keeps its value past this test, so the saved answer is put back in the
        // finally block even if the assertion fails.
        String answer = ReflectionHelpers.getStaticField(IOplusWifiService.StandIn.class, "version");
        ReflectionHelpers.setStaticField(IOplusWifiService.StandIn.class, "version", "wlan0 version:1.0");
        try {
            // An answer with no comma leaves the firmware summary null.
            assertNull(open().findPreference("wifi_fw_version").getSummary());
        } finally {
            ReflectionHelpers.setStaticField(IOplusWifiService.StandIn.class, "version", answer);
        }
    }

    @Test
    public void theOclBoxSendsBothUnitTestCommandsWithItsNewState() {
        // Any engineer value other than unset or 0 makes the OCL box appear; 1 is used here.
        SystemProperties.set("persist.vendor.oplus.engineer", "1");
        RfTest screen = open();
        CheckBoxPreference ocl = (CheckBoxPreference) screen.findPreference("wifi_OCL");

        // Two clicks, turning the box on and then off. The flag is read after each click, so both
        // commands (33 1 and 33 0) must carry the box's new state.
        for (int click = 0; click < 2; click++) {
            clickPreference(screen, "wifi_OCL");
            String flag = ocl.isChecked() ? "1" : "0";
            assertEquals(Arrays.asList(
                    "executeDriverCommand(wlan0 setUnitTestCmd 19 3 33 1 " + flag + ")",
                    "executeDriverCommand(wlan0 setUnitTestCmd 19 3 33 0 " + flag + ")"),
                    lastCalls(2));
        }
    }

    @Test
    public void theScanBoxEnablesAndDisablesScanning() {
        RfTest screen = open();
        CheckBoxPreference scan = (CheckBoxPreference) screen.findPreference("scan_enable");

        // When checked, the expected pair is setUnitTestCmd 9 1 1 then scan_disable 0; when
        // unchecked, it is 9 2 1 0 then scan_disable 1.
        for (int click = 0; click < 2; click++) {
            clickPreference(screen, "scan_enable");
            assertEquals(scan.isChecked()
                    ? Arrays.asList("executeDriverCommand(wlan0 setUnitTestCmd 9 1 1)",
                            "executeDriverCommand(wlan0 scan_disable 0)")
                    : Arrays.asList("executeDriverCommand(wlan0 setUnitTestCmd 9 2 1 0)",
                            "executeDriverCommand(wlan0 scan_disable 1)"),
                    lastCalls(2));
        }
    }

    @Test
    public void theRoamBoxWritesTheChainPropertyAndAsksForAReboot() {
        RfTest screen = open();

        // The first click writes 2 and asks for a reboot; the second writes 3.
        clickPreference(screen, "roam_enable");
        assertEquals("2", SystemProperties.get("oplus.wifi.engineer.test"));
        assertEquals("Please reboot!", ShadowToast.getTextOfLatestToast());
        clickPreference(screen, "roam_enable");
        assertEquals("3", SystemProperties.get("oplus.wifi.engineer.test"));
    }

    @Test
    public void theSarBoxWritesTheGlobalSetting() {
        RfTest screen = open();

        clickPreference(screen, "wifisar_disable");
        // The default of -1 tells an unwritten setting apart from 0; the two clicks must write 1
        // and then 0.
        assertEquals(1, Settings.Global.getInt(screen.getContentResolver(), "oplus_wifi_disable_sar", -1));
        assertEquals("Please re-connect WIFI to valid this config!", ShadowToast.getTextOfLatestToast());
        clickPreference(screen, "wifisar_disable");
        assertEquals(0, Settings.Global.getInt(screen.getContentResolver(), "oplus_wifi_disable_sar", -1));
    }

    @Test
    public void theChainListMapsEachLabelToItsPropertyValue() {
        RfTest screen = open();
        // The chain list is not on the screen, so a detached ListPreference with the same key is
        // passed straight to onPreferenceChange. It must return true so the change is kept. Each
        // label maps to a property value (Auto to 2, Chain 0 to 0, Chain 1 to 1), and the summary
        // becomes the label.
        ListPreference chain = new ListPreference(screen);
        chain.setKey("wifi_specific_chain");

        String[][] cases = {{"Auto", "2"}, {"Chain 0", "0"}, {"Chain 1", "1"}};
        for (String[] c : cases) {
            assertTrue(screen.onPreferenceChange(chain, c[0]));
            assertEquals(c[1], SystemProperties.get("oplus.wifi.engineer.test"));
            assertEquals(c[0], chain.getSummary());
        }
    }

    @Test
    public void eachEntryStartsItsScreen() {
        String[][] entries = {
                {"wifi_rftest", WifiRfTestActivity.class.getName()},
                {"wifi_agetest", com.oplus.wifitest.wifiage.MainActivity.class.getName()},
                {"wifi_wsa", WifiWsaActivity.class.getName()},
                {"wifi_wsa_aging", WifiWsaAgingActivity.class.getName()}};
        RfTest screen = open();
        // getNextStartedActivity takes the intent off the queue, so each pass sees only the
        // activity its own click started.
        for (String[] entry : entries) {
            clickPreference(screen, entry[0]);
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertNotNull(entry[0], started);
            assertEquals(entry[1], started.getComponent().getClassName());
        }
    }

    @Test
    public void theOclBoxShowsOnlyWhenTheEngineerPropertyIsNotZero() {
        // The box is absent with the property unset, still absent with 0, and present with 1.
        assertNull(open().findPreference("wifi_OCL"));
        SystemProperties.set("persist.vendor.oplus.engineer", "0");
        assertNull(open().findPreference("wifi_OCL"));
        SystemProperties.set("persist.vendor.oplus.engineer", "1");
        assertNotNull(open().findPreference("wifi_OCL"));
    }

    @Test
    public void theAgingEntryIsRemovedUnderCta() {
        assertNotNull(open().findPreference("wifi_agetest"));
        // Setting the cta property to true removes the aging entry.
        SystemProperties.set("persist.sys.cta", "true");
        assertNull(open().findPreference("wifi_agetest"));
    }

    @Test
    public void theRoamBoxIsCheckedOnlyForValuesOtherThanZeroOneAndThree() {
        // Values 0, 1 and 3 leave the roam box unchecked, and 2 checks it.
        String[] unchecked = {"0", "1", "3"};
        for (String value : unchecked) {
            SystemProperties.set("persist.vendor.oplus.engineer.test", value);
            assertFalse(value, ((CheckBoxPreference) open().findPreference("roam_enable")).isChecked());
        }
        SystemProperties.set("persist.vendor.oplus.engineer.test", "2");
        assertTrue(((CheckBoxPreference) open().findPreference("roam_enable")).isChecked());
    }

    /**
     * Returns the last n logged calls; at least n calls must have been logged, or subList fails.
     */
    private static List<String> lastCalls(int n) {
        List<String> calls = driverCalls();
        return calls.subList(calls.size() - n, calls.size());
    }
}
