/*
 * Stand-in for the phone framework's OplusWifiManager, which exists only on the device. It logs each
 * call it receives, with its arguments, under the tag "OplusWifiManager" and reports success.
 */
package android.net.wifi;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public class OplusWifiManager {
    private static final String TAG = "OplusWifiManager";

    public OplusWifiManager(Context context) {
    }

    private boolean log(String call) {
        Log.i(TAG, call);
        return true;
    }

    public boolean executeDriverCommand(String command) {
        return log("executeDriverCommand(" + command + ")");
    }

    public String executeDriverCommandWithResult(String command) {
        log("executeDriverCommandWithResult(" + command + ")");
        return "";
    }

    public boolean changeConnectionMode(int mode) {
        return log("changeConnectionMode(" + mode + ")");
    }

    public boolean resetConnectionMode() {
        return log("resetConnectionMode()");
    }

    public boolean setupFTMdaemon() {
        return log("setupFTMdaemon()");
    }

    public boolean setWifiSmartAntennaAction(int action) {
        return log("setWifiSmartAntennaAction(" + action + ")");
    }

    /** No dual-band simultaneous capability is known here: 0, unknown. */
    public int getDBSCapacity() throws RemoteException {
        log("getDBSCapacity()");
        return 0;
    }
}
