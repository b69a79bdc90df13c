/*
 * Stand-in for the phone's engineer service interface, which exists only on the device. Only
 * Stub.asInterface is called; it hands back the local interface a binder holds, if any.
 */
package android.engineer;

import android.os.IBinder;

public interface IOplusEngineerManager {

    abstract class Stub {
        private static final String DESCRIPTOR = "android.engineer.IOplusEngineerManager";

        public static IOplusEngineerManager asInterface(IBinder binder) {
            return binder == null ? null : (IOplusEngineerManager) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
