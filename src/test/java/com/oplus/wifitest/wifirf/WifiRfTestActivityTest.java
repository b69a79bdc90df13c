/*
 * Drives the RF test activity, which is opened from the launcher before each test. Each test sets
 * spinners by position, the power field and the tabs, then checks the exact driver command
 * strings, their order, and which buttons are enabled. The phy command goes out first; the receive
 * settings follow after later(3000) runs the posted step, while the transmit line follows a pause
 * that passes in real time inside awaitDriver's polling. countOf and indexOfStart scan the log for
 * exact matches and prefixes.
 */
package com.oplus.wifitest.wifirf;

import static com.oplus.wifitest.Bench.awaitDriver;
import static com.oplus.wifitest.Bench.driverCalls;
import static com.oplus.wifitest.Bench.idle;
import static com.oplus.wifitest.Bench.later;
import static com.oplus.wifitest.Bench.openFromLauncher;
import static com.oplus.wifitest.Bench.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oplus.wifitest.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiRfTestActivityTest {
    /**
     * MAC tails expected on 2412 MHz and 5180 MHz commands respectively; each sits just before the
     * -c or -t arguments.
     */
    private static final String MACS_2G = " -X 00:03:7f:44:55:72 -Y 00:03:7f:44:55:71 -N 00:03:7f:44:55:73";
    private static final String MACS_5G = " -X 00:03:7f:44:55:69 -Y 00:03:7f:44:55:68 -N 00:03:7f:44:55:70";

    /**
     * Kept so a test can take the screen through pause, stop and destroy.
     */
    private ActivityController<WifiRfTestActivity> controller;
    private WifiRfTestActivity screen;

    /**
     * Every test starts from a fresh screen reached through the launcher click, so that path is
     * exercised each time.
     */
    @Before
    public void openFromTheLauncher() {
        controller = openFromLauncher("wifi_rftest", WifiRfTestActivity.class);
        screen = controller.get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void theTestModeButtonEntersAndExitsAndLeavingTheScreenExits() {
        Button testMode = screen.findViewById(R.id.test_mode);

        // Entering is synchronous: the mode change and the daemon setup are already logged when
        // the click returns.
        click(R.id.test_mode);
        assertTrue(driverCalls().contains("changeConnectionMode(5)"));
        assertTrue(driverCalls().contains("setupFTMdaemon()"));
        assertEquals("Exit test mode", testMode.getText().toString());

        click(R.id.test_mode);
        assertEquals("Enter test mode", testMode.getText().toString());
        // The count is cumulative: the exit click produces two resets, and destroying the screen
        // while it is back in test mode adds the third.
        awaitResets(2);

        click(R.id.test_mode);
        controller.pause().stop().destroy();
        awaitResets(3);
    }

    /** Exiting resets the connection mode on the click and once more on a worker thread. */
    private static void awaitResets(int resets) {
        long end = System.currentTimeMillis() + 5000;
        while (countOf("resetConnectionMode()") < resets && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertEquals(resets, countOf("resetConnectionMode()"));
    }

    @Test
    public void rxStartSendsThePhyThenTheReceiveSettingsAndStopEndsIt() {
        // Phy position 1 gives -I 1 on the first line. Chain 1 and channel 13 appear as -a 2 and
        // -f 5180, and rx mode 1 appears as -H 1 in the receive line.
        select(screen, R.id.spinner_phyid, 1);
        select(screen, R.id.spinner_rfmode, 2);
        select(screen, R.id.spinner_chain, 1);
        select(screen, R.id.spinner_channel, 13);
        select(screen, R.id.spinner_bounding, 2);
        select(screen, R.id.spinner_rate, 4);
        click(R.id.waveform_button);
        select(screen, R.id.rx_mode_select, 1);

        click(R.id.wave_start);
        // The phy line is sent first; later(3000) runs the delayed step that sends the receive
        // settings ending in -x 1.
        awaitDriver("executeDriverCommand(myftm -J -I 1 -B dbs)");
        later(3000);
        awaitDriver("executeDriverCommand(myftm -J -a 2 -f 5180 -M 2 -r 5 -H 1 -x 1)");
        assertFalse(screen.findViewById(R.id.wave_start).isEnabled());

        click(R.id.wave_stop);
        // -x 0 turns receive off, after which start is enabled again and stop disabled.
        awaitDriver("executeDriverCommand(myftm -J -x 0)");
        assertTrue(screen.findViewById(R.id.wave_start).isEnabled());
        assertFalse(screen.findViewById(R.id.wave_stop).isEnabled());
    }

    @Test
    public void legacyTxSendsTheChosenSettingsAndStopEndsIt() {
        // Chain 0 and channel 0 appear as -a 1 and -f 2412, the typed 15 as -p 15.0, and DPD
        // position 1 as --dpdflag.
        select(screen, R.id.spinner_chain, 0);
        select(screen, R.id.spinner_channel, 0);
        select(screen, R.id.spinner_bounding, 1);
        select(screen, R.id.spinner_rate, 3);
        select(screen, R.id.spinner_powerCtrl, 2);
        select(screen, R.id.spinner_dpd, 1);
        select(screen, R.id.spinner_tx_mode, 2);
        ((EditText) screen.findViewById(R.id.set_txPower_value)).setText("15");

        click(R.id.tx_start);
        awaitDriver("executeDriverCommand(myftm -J -B phya)");
        awaitDriver("executeDriverCommand(myftm -J -a 1 --nss 1 -I 0 -f 2412 -M 1 -r 4"
                + MACS_2G + " -c 2 -p 15.0 --dpdflag -t 2)");
        assertTrue(screen.findViewById(R.id.tx_stop).isEnabled());

        click(R.id.tx_stop);
        awaitDriver("executeDriverCommand(myftm -J -I 0 -t 0)");
        assertTrue(screen.findViewById(R.id.tx_start).isEnabled());
    }

    @Test
    public void txStartWithNoPowerSaysSoAndSendsNothing() {
        // With the power field empty, the start click shows a toast, leaves both buttons as they
        // were, and sends no myftm command at all.
        click(R.id.tx_start);
        idle(500);
        assertEquals("Please enter a valid TX power!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.tx_start).isEnabled());
        assertFalse(screen.findViewById(R.id.tx_stop).isEnabled());
        assertFalse(driverCalls().toString().contains("myftm"));
    }

    @Test
    public void txStopDuringTheStartPauseLeavesTheTransmitterOff() {
        ((EditText) screen.findViewById(R.id.set_txPower_value)).setText("15");
        // Stop is clicked after the phy line but before the transmit line. The 3500 ms of real
        // idle outlasts the pause, and the power must never appear.
        click(R.id.tx_start);
        awaitDriver("executeDriverCommand(myftm -J -B phya)");

        click(R.id.tx_stop);
        awaitDriver("executeDriverCommand(myftm -J -I 0 -t 0)");
        idle(3500);
        assertFalse(driverCalls().toString().contains("-p 15.0"));
    }

    @Test
    public void elevenAxTxSendsTheRateBandwidthTwoStreamsForBothChainsAnd5GhzMacs() {
        // Chain 2 gives -a 3 and channel 13 gives 5180 MHz, so the 5 GHz MACs apply. Bounding 7
        // selects the form with --rateBw, -M 29 and --nss 2. The doubled spaces are part of the
        // exact match.
        select(screen, R.id.spinner_chain, 2);
        select(screen, R.id.spinner_channel, 13);
        select(screen, R.id.spinner_bounding, 7);
        select(screen, R.id.spinner_rate, 5);
        ((EditText) screen.findViewById(R.id.set_txPower_value)).setText("10");

        click(R.id.tx_start);
        awaitDriver("executeDriverCommand(myftm  -J  -I 0 --gI 2 --nss 2 --rateBw 20 -M 29 -k 1  -r 25"
                + " -f 5180 -c 0 -p 10.0 -a 3" + MACS_5G + " -t 0)");
    }

    @Test
    public void ofdmaTxSendsTheTonePlanFirst() {
        // With bounding position 12, a tone-plan line must come before the transmit line. Only the
        // tone plan's prefix is matched.
        select(screen, R.id.spinner_bounding, 12);
        ((EditText) screen.findViewById(R.id.set_txPower_value)).setText("10");

        click(R.id.tx_start);
        String ofdma = "executeDriverCommand(myftm -J --gI 2 --nss 1 -I 0 -a 1 --rateBw 12 -k 1  -r 20"
                + " -f 2412 -c 0 -p 10.0" + MACS_2G
                + " --dcm 0 --ppdutype 1 --linkdir 0 --fecpad 255 --ldpc 255 -t 0)";
        awaitDriver(ofdma);
        int plan = indexOfStart("executeDriverCommand(myftm -J -I 0 --toneplan ver=200:bndwth=1:");
        assertTrue(plan >= 0);
        assertTrue(plan < driverCalls().indexOf(ofdma));
    }

    @Test
    public void wcn7851TxSineUsesPhyaTx99AndTheSineRegisterWrites() {
        // Chip position 4 with tx mode 1 transmits with -t 3 and then writes the sine register.
        // The stop writes the register back and then turns transmit off. The subList check
        // requires exactly these four calls from the transmit line to the end of the log.
        select(screen, R.id.spinner_chip, 4);
        select(screen, R.id.spinner_tx_mode, 1);
        select(screen, R.id.spinner_phyid, 1);
        select(screen, R.id.spinner_chain, 1);
        select(screen, R.id.spinner_channel, 13);
        ((EditText) screen.findViewById(R.id.set_txPower_value)).setText("10");

        click(R.id.tx_start);
        String tx = "executeDriverCommand(myftm -J -a 2 --nss 1 -I 0 -f 5180 -M 0 -r 1"
                + MACS_5G + " -c 0 -p 10.0 -t 3)";
        String sineOn = "executeDriverCommand(myftm -J --regval 0x000C0010 --regw 0x00BB3094)";
        awaitDriver(tx);
        awaitDriver(sineOn);

        click(R.id.tx_stop);
        String sineOff = "executeDriverCommand(myftm -J --regval 0x00000010 --regw 0x00BB3094)";
        String txOff = "executeDriverCommand(myftm -J -I 0 -t 0)";
        awaitDriver(sineOff);
        awaitDriver(txOff);
        assertEquals(Arrays.asList(tx, sineOn, sineOff, txOff),
                driverCalls().subList(driverCalls().indexOf(tx), driverCalls().size()));
    }

    @Test
    public void theTabsSwitchPanelAndColours() {
        TextView packet = screen.findViewById(R.id.packet_button);
        TextView waveform = screen.findViewById(R.id.waveform_button);
        // The chosen tab gets divide_line_color and the other gets background; the casts assume
        // both backgrounds are plain colours.
        int chosen = screen.getColor(R.color.divide_line_color);
        int other = screen.getColor(R.color.background);

        click(R.id.waveform_button);
        assertEquals(View.GONE, screen.findViewById(R.id.packet_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.waveform_layout).getVisibility());
        assertEquals(chosen, ((ColorDrawable) waveform.getBackground()).getColor());
        assertEquals(other, ((ColorDrawable) packet.getBackground()).getColor());

        click(R.id.packet_button);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.packet_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.waveform_layout).getVisibility());
        assertEquals(chosen, ((ColorDrawable) packet.getBackground()).getColor());
        assertEquals(other, ((ColorDrawable) waveform.getBackground()).getColor());
    }

    @Test
    public void legacyRatesAndBandwidthModesMapToTheDriverCodes() {
        // Each row is {bounding, rate, expected -M, expected -r}; for example, bounding 3 with
        // rate 7 must send -M 4 -r 8. Every pass stops receive before the next one on the same
        // screen.
        int[][] cases = {{3, 7, 4, 8}, {6, 8, 8, 10}, {0, 19, 0, 22}};
        for (int[] c : cases) {
            select(screen, R.id.spinner_bounding, c[0]);
            select(screen, R.id.spinner_rate, c[1]);
            click(R.id.waveform_button);
            click(R.id.wave_start);
            later(3000);
            awaitDriver("executeDriverCommand(myftm -J -a 1 -f 2412 -M " + c[2] + " -r " + c[3]
                    + " -H 0 -x 1)");
            click(R.id.wave_stop);
        }
    }

    /**
     * Counts exact matches across a fresh read of the log.
     */
    private static int countOf(String call) {
        int n = 0;
        for (String c : driverCalls()) {
            if (c.equals(call)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Index of the first call starting with prefix, or -1 when there is none; the log is re-read
     * on each step.
     */
    private static int indexOfStart(String prefix) {
        for (int i = 0; i < driverCalls().size(); i++) {
            if (driverCalls().get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
