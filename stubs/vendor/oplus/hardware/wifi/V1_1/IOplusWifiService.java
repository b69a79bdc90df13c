/*
 * Stand-in for the phone's vendor Wi-Fi HAL, which exists only on the device. getService() hands out
 * one stand-in service that logs each call it receives, with its arguments, under the tag
 * "IOplusWifiService", answers callbacks at once with status 0 and never calls death recipients.
 */
package vendor.oplus.hardware.wifi.V1_1;

import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;

public interface IOplusWifiService {

    @FunctionalInterface
    interface executeDriverCommandCallback {
        void onValues(int status, String result);
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    void executeDriverCommand(String command, executeDriverCommandCallback callback)
            throws RemoteException;

    void executeDriverCommandWithResult(String command, executeDriverCommandCallback callback)
            throws RemoteException;

    int changeConnectionMode(int mode) throws RemoteException;

    int resetConnectionMode() throws RemoteException;

    int setupFTMdaemon() throws RemoteException;

    int setWifiSmartAntennaAction(int action) throws RemoteException;

    static IOplusWifiService getService() throws RemoteException {
        return StandIn.INSTANCE;
    }

    final class StandIn implements IOplusWifiService {
        static final StandIn INSTANCE = new StandIn();
        private static final String TAG = "IOplusWifiService";
        /**
         * The stand-in driver's answer to "wlan0 version": its fields are separated by commas. Not
         * final, so that a test can give another driver's answer.
         */
        private static String version = "wlan0 version:stand-in host,stand-in firmware,stand-in hardware";

        private int log(String call) {
            Log.i(TAG, call);
            return 0;
        }

        public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
            return true;
        }

        public void executeDriverCommand(String command, executeDriverCommandCallback callback) {
            log("executeDriverCommand(" + command + ")");
            callback.onValues(0, "");
        }

        public void executeDriverCommandWithResult(String command,
                executeDriverCommandCallback callback) {
            log("executeDriverCommandWithResult(" + command + ")");
            callback.onValues(0, command.endsWith("wlan0 version") ? version : "");
        }

        public int changeConnectionMode(int mode) {
            return log("changeConnectionMode(" + mode + ")");
        }

        public int resetConnectionMode() {
            return log("resetConnectionMode()");
        }

        public int setupFTMdaemon() {
            return log("setupFTMdaemon()");
        }

        public int setWifiSmartAntennaAction(int action) {
            return log("setWifiSmartAntennaAction(" + action + ")");
        }
    }
}
