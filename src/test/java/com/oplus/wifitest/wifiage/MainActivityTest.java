/*
 * Exercises the aging screen under Robolectric: each test opens it from the launcher entry, picks
 * a chip by spinner position, clicks buttons, and checks button states, labels and the ordered
 * calls logged under the HAL tag. A step that the screen posts with a delay becomes visible only
 * after later() moves the main looper's clock forward. Commands sent from worker threads are
 * waited for in real time with awaitDriver. A sweep that was started is ended within its test, by
 * the stop button, by destroying the activity, or because the power could not be parsed.
 */
package com.oplus.wifitest.wifiage;

import static com.oplus.wifitest.Bench.awaitDriver;
import static com.oplus.wifitest.Bench.driverCalls;
import static com.oplus.wifitest.Bench.idle;
import static com.oplus.wifitest.Bench.later;
import static com.oplus.wifitest.Bench.openFromLauncher;
import static com.oplus.wifitest.Bench.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.oplus.wifitest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The sweeps' flags and threads are static: each test stops what it started. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * MAC arguments that every expected 2.4 GHz transmit command for chip position 1 carries, just
     * before its -t flag.
     */
    private static final String MACS_2G = " -X 00:03:7f:44:55:69 -Y 00:03:7f:44:55:68 -N 00:03:7f:44:55:70";

    /**
     * Kept so a test can drive the lifecycle itself, as leavingTheScreenEndsTheSweep does with
     * pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity screen;

    /**
     * Each call builds a new launcher and a new activity, so a loop over cases gets a fresh screen
     * on every pass while the static sweep state carries over.
     */
    private void open(int chip) {
        controller = openFromLauncher("wifi_agetest", MainActivity.class);
        screen = controller.get();
        select(screen, R.id.spinner_chip, chip);
    }

    /**
     * performClick runs the listener on the test thread; anything it posts or hands to a worker
     * needs idle, later or awaitDriver before it shows.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** Clicks, and checks that the click let go of the screen at once. */
    private void clickAtOnce(int id) {
        // Wall time around a synchronous click: the handler must return within one second, so any
        // waiting it needs has to be posted rather than done inline.
        long clicked = System.nanoTime();
        click(id);
        assertTrue("the click held the screen", System.nanoTime() - clicked < 1_000_000_000L);
    }

    private String testModeLabel() {
        return ((Button) screen.findViewById(R.id.test_mode)).getText().toString();
    }

    @Test
    public void wcn36xxTestModeEntersAndExits() {
        open(0);

        click(R.id.test_mode);
        // The mode change is checked straight after the click, so it happens on the click itself;
        // the label changes only once later(5000) runs the delayed step.
        assertTrue(driverCalls().contains("changeConnectionMode(5)"));
        later(5000);
        assertEquals("Exit test mode", testModeLabel());

        click(R.id.test_mode);
        // The last step of exiting runs on a worker, so it is awaited before the reset and the
        // label are checked.
        awaitDriver("executeDriverCommand(setenforce 1)");
        assertTrue(driverCalls().contains("resetConnectionMode()"));
        assertEquals("Enter test mode", testModeLabel());
    }

    @Test
    public void wcn39xxTestModeEntersWithTheFtmDaemonAndExits() {
        open(1);
        // Choosing chip position 1 leaves the FTM start button disabled.
        assertFalse(screen.findViewById(R.id.startftm).isEnabled());

        clickAtOnce(R.id.test_mode);
        // The button stays disabled while the delayed step is pending and is enabled again once
        // 5000 ms of looper time have passed.
        assertFalse(screen.findViewById(R.id.test_mode).isEnabled());
        later(5000);
        assertTrue(screen.findViewById(R.id.test_mode).isEnabled());
        // Reading the last two entries proves that the daemon setup follows the mode change
        // directly and that nothing was logged after it.
        assertEquals("changeConnectionMode(5)", driverCalls().get(driverCalls().size() - 2));
        assertEquals("setupFTMdaemon()", driverCalls().get(driverCalls().size() - 1));
        assertEquals("Exit test mode", testModeLabel());

        click(R.id.test_mode);
        assertTrue(driverCalls().contains("resetConnectionMode()"));
        assertEquals("Enter test mode", testModeLabel());
    }

    @Test
    public void wcn36xxSweepSendsTheFirstChannelAndTheStopButtonEndsIt() {
        open(0);
        // Power-control position 1 and a typed 20 are expected to show up as pwr_cntl_mode 2 and
        // as set_txpower 20.0, with the power printed as a decimal.
        select(screen, R.id.spinner_powerCtrl, 1);
        ((EditText) screen.findViewById(R.id.set_txPower_value)).setText("20");

        click(R.id.tf_start_low);
        // Starting at -1 lets the first command sit at index 0. Each later command must then be
        // found after the one before it, so the loop checks order as well as presence.
        int last = -1;
        for (String command : new String[] {"wlan0 ena_chain 2", "wlan0 set_cb 0",
                "wlan0 set_channel 1", "wlan0 pwr_cntl_mode 2", "wlan0 set_txrate 11B_LONG_1_MBPS",
                "wlan0 set_txpktcnt 0", "wlan0 set_txpktlen 1000", "wlan0 set_txifs 20",
                "wlan0 set_txpower 20.0", "wlan0 tx 1"}) {
            awaitDriver("executeDriverCommand(" + command + ")");
            int at = driverCalls().indexOf("executeDriverCommand(" + command + ")");
            assertTrue(command + " came out of order", at > last);
            last = at;
        }

        // Clearing the log means tx 0 and the missing channel 2 are judged only on calls made
        // after the stop.
        ShadowLog.clear();
        click(R.id.button3);
        awaitDriver("executeDriverCommand(wlan0 tx 0)");
        assertTrue(screen.findViewById(R.id.tf_start_low).isEnabled());
        // 1500 ms of real time would give a sweep that kept running the chance to step to channel
        // 2.
        idle(1500);
        assertFalse(driverCalls().contains("executeDriverCommand(wlan0 set_channel 2)"));
    }

    @Test
    public void leavingTheScreenEndsTheSweep() {
        open(0);
        ((EditText) screen.findViewById(R.id.set_txPower_value)).setText("20");
        click(R.id.tf_start_low);
        // Seeing tx 1 proves the sweep is transmitting on its first channel before the screen is
        // torn down.
        awaitDriver("executeDriverCommand(wlan0 tx 1)");

        controller.pause().stop().destroy();
        // 11 s of real time: long enough for a sweep that outlived the activity to reach channel
        // 2.
        idle(11000);
        assertFalse(driverCalls().contains("executeDriverCommand(wlan0 set_channel 2)"));
    }

    @Test
    public void aSweepWhosePowerDoesNotParseEndsAndSaysSo() {
        // chip, power typed
        Object[][] cases = {{0, ""}, {1, "20.5"}};
        for (Object[] c : cases) {
            // The cases pair an empty field on chip position 0 with 20.5 on chip position 1; both
            // must be refused, while elsewhere position 1 accepts a whole 12.
            open((Integer) c[0]);
            // A chain box is ticked so that only the power can stop the sweep.
            click(R.id.cb_2g_chain_0);
            ((EditText) screen.findViewById(R.id.set_txPower_value)).setText((String) c[1]);
            // Cleared after opening, so the check below sees only what the start click caused.
            ShadowLog.clear();
            ShadowToast.reset();

            click(R.id.tf_start_low);
            idle(1500);
            assertTrue(screen.findViewById(R.id.tf_start_low).isEnabled());
            assertEquals("Please enter a valid TX power!", ShadowToast.getTextOfLatestToast());
            for (String call : driverCalls()) {
                // Neither the position-0 transmit-on form (tx 1) nor the position-1 form (-t 3)
                // may have been sent.
                assertFalse(call, call.endsWith("tx 1)") || call.endsWith(" -t 3)"));
            }
        }
    }

    @Test
    public void wcn39xxSweepTransmitsOnTheTickedChainAndStops() {
        open(1);
        // With only the chain 1 box ticked, the expected first command carries -a 2.
        click(R.id.cb_2g_chain_1);
        ((EditText) screen.findViewById(R.id.set_txPower_value)).setText("12");

        click(R.id.tf_start_low);
        String first = "myftm -J -I 0 -a 2 -f 2412 -M 0 -r 4 -c 0 -p 12" + MACS_2G;
        // Both the -t 3 and the -t 0 form of the first 2412 MHz command must arrive; awaitDriver
        // does not check their order.
        awaitDriver("executeDriverCommand(" + first + " -t 3)");
        awaitDriver("executeDriverCommand(" + first + " -t 0)");

        click(R.id.button3);
        assertTrue(screen.findViewById(R.id.tf_start_low).isEnabled());
        // 10 s of real time with no 2417 MHz command proves the stop also kept the sweep from
        // reaching the next channel.
        idle(10000);
        assertFalse(driverCalls().toString().contains("-f 2417"));
    }

    @Test
    public void ftmStartAndStopSwitchTheDriversFtmMode() {
        open(0);

        // The FTM start click must not block. The mode change is logged on the click, and wlan0
        // ftm 1 arrives only after the delayed step has run.
        clickAtOnce(R.id.startftm);
        assertTrue(driverCalls().contains("changeConnectionMode(5)"));
        later(5000);
        awaitDriver("executeDriverCommand(wlan0 ftm 1)");
        assertFalse(screen.findViewById(R.id.startftm).isEnabled());
        assertTrue(screen.findViewById(R.id.stopftm).isEnabled());

        click(R.id.stopftm);
        awaitDriver("executeDriverCommand(wlan0 ftm 0)");
        assertTrue(screen.findViewById(R.id.startftm).isEnabled());
        assertFalse(screen.findViewById(R.id.stopftm).isEnabled());
    }

    @Test
    public void theChainBoxesPickTheChainOfTheFirstPass() {
        // boxes ticked (chain 0, chain 1, chain 0+1) and the -a value sent first
        int[][] cases = {{1, 0, 0, 1}, {0, 1, 0, 2}, {1, 1, 0, 1}, {0, 0, 1, 3}, {1, 1, 1, 3}};
        // Indices 0 to 2 match the first three columns of each case row.
        int[] boxes = {R.id.cb_5g_chain_0, R.id.cb_5g_chain_1, R.id.cb_5g_chain_01};
        for (int[] c : cases) {
            // Chip position 2 is used with the 5 GHz boxes and the normal start button, so the
            // first channel is 5180 MHz. For example, the row {1, 1, 0, 1} ticks chain 0 and chain
            // 1 and still expects -a 1, while the chain 0+1 box gives -a 3 even when all three
            // boxes are ticked.
            open(2);
            ((EditText) screen.findViewById(R.id.set_txPower_value)).setText("5");
            for (int i = 0; i < 3; i++) {
                if (c[i] == 1) {
                    click(boxes[i]);
                }
            }
            // The same log spans every case, so it is cleared to stop awaitDriver from matching a
            // command left by an earlier pass.
            ShadowLog.clear();
            click(R.id.tf_start_normal);
            awaitDriver("executeDriverCommand(myftm -J -I 0 -a " + c[3] + " -f 5180 -M 0 -r 4 -c 0 -p 5"
                    + " -X 00:03:7f:44:55:71 -Y 00:03:7f:44:55:72 -N 00:03:7f:44:55:73 -t 3)");
            // Each pass stops its sweep before the next open, because the sweep state is static.
            click(R.id.button3);
        }
    }

    @Test
    public void aSweepWithNoChainTickedSendsNothing() {
        open(1);
        ((EditText) screen.findViewById(R.id.set_txPower_value)).setText("12");

        // With no chain box ticked, the high start runs for 500 ms and is then stopped; no -t 3
        // transmit may appear.
        click(R.id.tf_start_high);
        idle(500);
        click(R.id.button3);
        for (String call : driverCalls()) {
            assertFalse(call, call.endsWith(" -t 3)"));
        }
    }
}
