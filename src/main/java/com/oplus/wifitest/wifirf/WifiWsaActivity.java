/*
 * Lets the user pick the Wi-Fi smart antenna mode and applies it. onCreate reads the stored code
 * from the global setting oplus_wsa_mode (default 0), selects it in the list and applies it. Later
 * picks reach onPreferenceChange, which hands the label to the String setWsaMode. That overload
 * maps the label to a code, applies it through the int overload, and stores it only on success.
 * The int overload fetches the HAL service on each call and falls back to OplusWifiManager when
 * the service is null.
 */
package com.oplus.wifitest.wifirf;

import android.content.Context;
import android.net.wifi.OplusWifiManager;
import android.os.Bundle;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.Log;

import com.oplus.wifitest.R;

import java.util.NoSuchElementException;

import vendor.oplus.hardware.wifi.V1_1.IOplusWifiService;

public class WifiWsaActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String TAG = "WifiWsaActivity";
    private static final int   SWITCH_TO_PRIMARY_ANT   = 0;
    private static final int   SWITCH_TO_SECONDARY_ANT = 1;
    private static final int   SWITCH_TO_AUTO = 2;
    private static final String WIFI_WSA_MODE       = "wifi_wsa_mode";
    private static final String WIFI_WSA_AUTO             = "Auto";
    private static final String WIFI_WSA_MAIN_ANT       = "Main ANT";
    private static final String WIFI_WSA_SECONDARY_ANT     = "Secondary ANT";
    private ListPreference wifi_wsa_list;
    private OplusWifiManager mOplusWifiManager;
    private IOplusWifiService mOplusWifiService = null;
    private Object mLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        mOplusWifiManager = new OplusWifiManager(context);
        addPreferencesFromResource(R.xml.wifi_wsa);
        wifi_wsa_list = (ListPreference) findPreference(WIFI_WSA_MODE);
        wifi_wsa_list.setOnPreferenceChangeListener(this);
        int  value = Settings.Global.getInt(getContentResolver(), "oplus_wsa_mode", 0);
        // The stored code is used directly as the list index, so code 2 selects the third entry.
        wifi_wsa_list.setValueIndex(value);
        // Calls the int overload, so applying the stored mode does not write the setting again.
        setWsaMode(value);
    }

    /**
     * Unknown labels, null included, fall back to code 0. For example, "Secondary ANT" maps to 1,
     * and 1 is written to oplus_wsa_mode only if applying it succeeded.
     */
    private void setWsaMode(String value) {
        int  wsaValue = SWITCH_TO_PRIMARY_ANT;
        if (WIFI_WSA_MAIN_ANT.equals(value)) wsaValue = SWITCH_TO_PRIMARY_ANT;
        else if (WIFI_WSA_SECONDARY_ANT.equals(value)) wsaValue = SWITCH_TO_SECONDARY_ANT;
        else if (WIFI_WSA_AUTO.equals(value)) wsaValue = SWITCH_TO_AUTO;

        if (setWsaMode(wsaValue)) {
            Settings.Global.putInt(getContentResolver(), "oplus_wsa_mode", wsaValue);
            Log.d(TAG, "setWsaMode success");
        } else Log.d(TAG, "setWsaMode fail");
    }

    /**
     * Returns false only on a RemoteException from either path; other exceptions reach the caller.
     */
    private boolean setWsaMode(int value) {
        boolean rc = true;
        Log.d(TAG, "setWsaMode value:" + value);
        getOplusWifiService();
        try {
            if (mOplusWifiService != null) {
                mOplusWifiService.setWifiSmartAntennaAction(value);
            } else {
                Log.d(TAG, "mIOplusWifiRf is null ");
                mOplusWifiManager.setWifiSmartAntennaAction(value);
            }
          } catch (RemoteException e) {
              Log.d(TAG, "setWsaMode exception:" + e);
              rc = false;
          }
          return rc;
    }

    /**
     * A NoSuchElementException from getService leaves the earlier handle in place, while a
     * RemoteException clears it.
     */
    private void getOplusWifiService() {
        try {
            mOplusWifiService = IOplusWifiService.getService();
            if (mOplusWifiService != null) {
                mOplusWifiService.linkToDeath(mOplusWifiDeathRecipient, 0);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "Failed to get IOplusWifiService as RemoteException " + e);
            mOplusWifiService = null;
        } catch (NoSuchElementException e) {
            Log.d(TAG, "Failed to get IOplusWifiService " + e);
        }
    }

    private final IHwBinder.DeathRecipient mOplusWifiDeathRecipient
        = cookie -> {
            Log.d(TAG, "IOplusWifi died: cookie=" + cookie);
            synchronized (mLock) {
                mOplusWifiService = null;
            }
    };

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (WIFI_WSA_MODE.equals(preference.getKey())) {
            String mode = (String)newValue;
            Log.d(TAG, "now wsa select:" + mode);
            setWsaMode(mode);
        }
        // Returning true lets the list keep the new label even when applying it failed and the
        // setting still holds the old code.
        return true;
    }
}
