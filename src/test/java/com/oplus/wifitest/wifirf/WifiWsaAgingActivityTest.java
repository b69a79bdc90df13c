/*
 * Checks the antenna aging screen. The aging button alternates the antenna action between 0 and 1
 * at the typed interval and schedules an alarm count hours ahead; a second click or that alarm
 * stops the switching, cancels the alarm and restores the label. The 2.4 GHz and 5 GHz buttons
 * enter test mode, send a phy line and a transmit line at the typed power, and log each step to
 * the result view. A second click sends the stop line and resets the connection mode.
 */
package com.oplus.wifitest.wifirf;

import static com.oplus.wifitest.Bench.awaitDriver;
import static com.oplus.wifitest.Bench.driverCalls;
import static com.oplus.wifitest.Bench.idle;
import static com.oplus.wifitest.Bench.openFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oplus.wifitest.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WifiWsaAgingActivityTest {
    private WifiWsaAgingActivity screen;

    @Before
    public void openFromTheLauncher() {
        screen = openFromLauncher("wifi_wsa_aging", WifiWsaAgingActivity.class).get();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private String textOf(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Counts antenna switches. The stop checks read it twice, 300 ms apart, to prove no switch
     * follows the stop.
     */
    private int switches() {
        int n = 0;
        for (String call : driverCalls()) {
            if (call.startsWith("setWifiSmartAntennaAction(")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void antSwitchAgingAlternatesTheAntennaUntilStopped() {
        type(R.id.wsa_count_edit, "2");
        type(R.id.wsa_interval_edit, "100");
        Button aging = screen.findViewById(R.id.wsa_aging_btn);

        // The label flips on the click itself, before any switch has been made.
        aging.performClick();
        assertEquals("ANT switch stop", aging.getText().toString());
        awaitDriver("setWifiSmartAntennaAction(1)");
        idle(300);
        // With a 100 ms interval and 300 ms of idle, the first 0 must be followed by 1 and then by
        // 0 again.
        int first = driverCalls().indexOf("setWifiSmartAntennaAction(0)");
        assertEquals("setWifiSmartAntennaAction(1)", driverCalls().get(first + 1));
        assertEquals("setWifiSmartAntennaAction(0)", driverCalls().get(first + 2));
        ShadowAlarmManager alarms = shadowOf(screen.getSystemService(AlarmManager.class));
        // A count of 2 puts the stop alarm at elapsedRealtime + 2 × 3,600,000 = 7,200,000 ms
        // ahead. idle() only sleeps in real time and does not move the looper clock, so the exact
        // sum still matches.
        assertEquals(SystemClock.elapsedRealtime() + 2 * 60 * 60 * 1000,
                alarms.peekNextScheduledAlarm().getTriggerAtMs());

        aging.performClick();
        idle(300);
        int stopped = switches();
        idle(300);
        assertEquals(stopped, switches());
        assertEquals("ANT switch start", aging.getText().toString());
        // The stop is recorded as the last line of the result view, and no alarm remains.
        assertTrue(textOf(R.id.wsa_result_view).endsWith("aging stop\n"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aStartWithNoIntervalEndsAtOnceAndSaysWhy() {
        // With the interval field left empty, the start ends at once: the label returns, the
        // reason is logged, and no switch is sent.
        type(R.id.wsa_count_edit, "1");
        Button aging = screen.findViewById(R.id.wsa_aging_btn);

        aging.performClick();
        idle(300);
        assertEquals("ANT switch start", aging.getText().toString());
        assertTrue(textOf(R.id.wsa_result_view).contains("switch interval must be above 0 ms"));
        assertEquals(0, switches());
    }

    @Test
    public void theStopAlarmEndsTheAging() {
        type(R.id.wsa_count_edit, "1");
        type(R.id.wsa_interval_edit, "100");
        screen.findViewById(R.id.wsa_aging_btn).performClick();
        awaitDriver("setWifiSmartAntennaAction(0)");

        ShadowAlarmManager alarms = shadowOf(screen.getSystemService(AlarmManager.class));
        // Firing the scheduled alarm directly stops the aging just as the button would.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(300);
        int stopped = switches();
        idle(300);
        assertEquals(stopped, switches());
        assertEquals("ANT switch start", textOf(R.id.wsa_aging_btn));
    }

    @Test
    public void the2GhzTxStartsWithTheTypedPowerAndStops() {
        // The typed 18 is sent as -p 18 without a decimal, on 2442 MHz.
        type(R.id.wsa_txpower_edit, "18");
        Button tx = screen.findViewById(R.id.wsa_2g_tx_btn);
        String command = "myftm -J -a 1 --nss 1 -I 0 -f 2442 -M 1 -r 15 -X 00:03:7f:44:55:72"
                + " -Y 00:03:7f:44:55:71 -N 00:03:7f:44:55:73 -c 0 -p 18 --dpdflag -t 3";

        tx.performClick();
        awaitDriver("changeConnectionMode(5)");
        awaitDriver("setupFTMdaemon()");
        awaitDriver("executeDriverCommand(myftm -J -B phya)");
        awaitDriver("executeDriverCommand(" + command + ")");
        // idle(0) runs what the worker posted to the main thread, so the label and result text are
        // updated.
        idle(0);
        assertEquals("2g wlan tx stop", tx.getText().toString());
        // command.substring(6) drops the six characters "myftm ", matching how the result view
        // logs the command.
        assertEquals("Test result:\nenter wlan test mode: success\n"
                + "Tx start, excute cmd: -J -B phya\nexcute cmd: " + command.substring(6) + "\n",
                textOf(R.id.wsa_result_view));

        // The stop sends -I 0 -t 0 before resetting the connection mode.
        tx.performClick();
        awaitDriver("executeDriverCommand(myftm -J -I 0 -t 0)");
        awaitDriver("resetConnectionMode()");
        idle(100);
        assertEquals("2g wlan tx start", tx.getText().toString());
        assertTrue(textOf(R.id.wsa_result_view).endsWith(
                "Tx stop, excute cmd: -J -I 0 -t 0\nexit wlan test mode: success\n"));
    }

    @Test
    public void the5GhzTxStartsWithTheTypedPowerAndStops() {
        type(R.id.wsa_txpower_edit, "18");
        Button tx = screen.findViewById(R.id.wsa_5g_tx_btn);

        tx.performClick();
        // The 5 GHz path uses -B dbs, and its stop line is -J -t 0 with no -I 0.
        awaitDriver("executeDriverCommand(myftm -J -B dbs)");
        awaitDriver("executeDriverCommand(myftm -J  -I 0 --gI 2 --nss 1 --rateBw 8 -k 1  -r 15 -f 5180"
                + " -c 0 -p 18 -a 1 -X 00:03:7f:44:55:69 -Y 00:03:7f:44:55:68 -N 00:03:7f:44:55:70 -t 3)");
        idle(0);
        assertEquals("5g wlan tx stop", tx.getText().toString());

        tx.performClick();
        awaitDriver("executeDriverCommand(myftm -J -t 0)");
        awaitDriver("resetConnectionMode()");
        idle(100);
        assertEquals("5g wlan tx start", tx.getText().toString());
        assertTrue(textOf(R.id.wsa_result_view).endsWith("exit wlan test mode: success\n"));
    }

    @Test
    public void anEmptyPowerFieldSendsPowerZero() {
        // An empty power field is sent as -p 0 rather than refused.
        screen.findViewById(R.id.wsa_5g_tx_btn).performClick();
        awaitDriver("executeDriverCommand(myftm -J  -I 0 --gI 2 --nss 1 --rateBw 8 -k 1  -r 15 -f 5180"
                + " -c 0 -p 0 -a 1 -X 00:03:7f:44:55:69 -Y 00:03:7f:44:55:68 -N 00:03:7f:44:55:70 -t 3)");
        screen.findViewById(R.id.wsa_5g_tx_btn).performClick();
        awaitDriver("executeDriverCommand(myftm -J -t 0)");
    }
}
