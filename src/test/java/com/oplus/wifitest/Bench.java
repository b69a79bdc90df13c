package com.oplus.wifitest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.oplus.wifitest.wifirf.RfTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What a user does on the bench, and what reached the phone's Wi-Fi driver stand-in. */
public final class Bench {
    private Bench() {
    }

    /** The calls that reached the vendor HAL stand-in, in the order it received them. */
    public static List<String> driverCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IOplusWifiService")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits for a call made on one of the app's worker threads to reach the driver. */
    public static void awaitDriver(String call) {
        long end = System.currentTimeMillis() + 15000;
        while (!driverCalls().contains(call)) {
            if (System.currentTimeMillis() > end) {
                fail("never reached the driver: " + call + "\nreceived: " + driverCalls());
            }
            idle(50);
        }
    }

    /** Lets the main thread run what is due, then waits a little. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on by millis, running what falls due, as a user waits. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the entry with this key in a preference screen's list, as a finger does. */
    public static void clickPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no entry " + key + " on the screen");
    }

    public static void select(Activity activity, int spinnerId, int position) {
        Spinner spinner = activity.findViewById(spinnerId);
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the launcher's screen, clicks the entry keyed entryKey and opens what it starts. */
    public static <T extends Activity> ActivityController<T> openFromLauncher(String entryKey,
            Class<T> screen) {
        RfTest launcher = Robolectric.buildActivity(RfTest.class).setup().get();
        clickPreference(launcher, entryKey);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(entryKey + " started nothing", started);
        if (!screen.getName().equals(started.getComponent().getClassName())) {
            fail(entryKey + " started " + started.getComponent());
        }
        return Robolectric.buildActivity(screen, started).setup();
    }
}
