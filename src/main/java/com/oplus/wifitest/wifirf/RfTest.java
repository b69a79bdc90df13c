/*
 * Builds a Wi-Fi engineering preference screen and turns check-box clicks into driver commands,
 * system properties or a global setting. onCreate loads the screen, restores check states from
 * static fields and a property, shows the BDF and firmware versions, and removes some entries.
 * onPreferenceTreeClick dispatches each check box by key to a helper. The OCL and scan helpers
 * send commands through executeCommand, which, like getFwVersion, calls init first to fetch the
 * vendor HAL service and falls back to OplusWifiManager when that is null. The HAL handle is
 * static and shared, and a death recipient clears it.
 */
package com.oplus.wifitest.wifirf;

import android.content.Context;
import android.engineer.IOplusEngineerManager;
import android.net.wifi.OplusWifiManager;
import android.os.Bundle;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.oplus.wifitest.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;
import java.util.function.BiConsumer;

import vendor.oplus.hardware.wifi.V1_1.IOplusWifiService;

public class RfTest extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final String TAG = "RfTest";
    private static final String WIFI_OCL = "wifi_OCL";
    private static final String WIFI_CHAIN_LIST = "wifi_specific_chain";
    private static final String SCAN_ENABLE = "scan_enable";
    private static final String ROAM_ENABLE = "roam_enable";
    private static final String PROP_WIFI_CHAIN_SELECT
            = "oplus.wifi.engineer.test";
    private static final String WIFI_SAR_DISABLED = "wifisar_disable";
    private static final String WIFI_CHAIN_LIST_AUTO = "Auto";
    private static final String WIFI_CHAIN_LIST_0 = "Chain 0";
    private static final String WIFI_CHAIN_LIST_1 = "Chain 1";
    private static final String ENGINEER_SERVICE_NAME = "engineer";
    private static final String WIFI_BDF_VERSION = "wifi_bdf_version";
    private static final String WIFI_FW_VERSION ="wifi_fw_version";
    private OplusWifiManager mOplusWifiManager;
    /**
     * These are static so the OCL and scan check states outlive this activity for as long as the
     * process lives. Both start true; onPreferenceTreeClick writes them and onCreate reads them
     * back.
     */
    private static boolean SCANSTATUS = true;
    private static boolean OCLSTATUS = true;
    /**
     * Shared by every instance. The engineer manager is fetched once while it is null, and the HAL
     * handle is fetched again on each init call.
     */
    private static IOplusEngineerManager sOplusEngineerManager;
    private static IOplusWifiService sOplusWifiService = null;
    /**
     * Only mHidlDeathRecipient takes this lock, around clearing the HAL handle.
     */
    private Object mLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        mOplusWifiManager = new OplusWifiManager(context);

        addPreferencesFromResource(R.xml.test);
        CheckBoxPreference OCLEnable = (CheckBoxPreference) findPreference(WIFI_OCL);
        OCLEnable.setChecked(OCLSTATUS);
        CheckBoxPreference scanEnable = (CheckBoxPreference ) findPreference(SCAN_ENABLE);
        scanEnable.setChecked(SCANSTATUS);
        // The roam box starts checked only when the property holds something other than "0", "1"
        // or "3", such as "2". A missing property reads as "0" and leaves it unchecked.
        String roamstatus = getSystemProperties("persist.vendor.oplus.engineer.test","0");
        if("0".equals(roamstatus) || "1".equals(roamstatus) || "3".equals(roamstatus)){
            CheckBoxPreference roamEnable = (CheckBoxPreference ) findPreference(ROAM_ENABLE);
            roamEnable.setChecked(false);//default is false;
        } else {
            CheckBoxPreference roamEnable = (CheckBoxPreference ) findPreference(ROAM_ENABLE);
            roamEnable.setChecked(true);
        }
        // On builds where persist.sys.cta is true, the age test entry is taken out of the wifitest
        // group.
        if (SystemProperties.getBoolean("persist.sys.cta", false)) {
            PreferenceGroup wifiteset = (PreferenceGroup) findPreference("wifitest");
            wifiteset.removePreference(findPreference("wifi_agetest"));
        }
        // Only the first space-separated token of the BDF property is shown. split always yields
        // at least one element, so version[0] exists even for the default "000".
        String verstring = SystemProperties.get("ro.vendor.oplus.wifi.bdfver", "000");
        String []  version = verstring.split(" ");
        String fw_version = getFwVersion();

        // Fill in the detailed wifi version information
        // lookup fw_version preference, add version as summary
        Preference fw_ver_pref = findPreference(WIFI_FW_VERSION);
        fw_ver_pref.setSummary(fw_version);
        // lookup version preference, add version as summary
        Preference ver_pref = findPreference(WIFI_BDF_VERSION);
        ver_pref.setSummary(version[0]);
        // The chain list gets its listener and summary and is then removed from the group, so it
        // is not shown on this screen.
        ListPreference chainList = (ListPreference) findPreference(WIFI_CHAIN_LIST);
        chainList.setOnPreferenceChangeListener(this);
        String wifi_chain_id = chainList.getValue();
        chainList.setSummary(wifi_chain_id);
        Log.d(TAG,"remove WIFI_CHAIN_ONLY preference first");
        PreferenceGroup cat = (PreferenceGroup) findPreference("wifitest");
        cat.removePreference(findPreference(WIFI_CHAIN_LIST));
        String Proboard = SystemProperties.get("persist.vendor.oplus.engineer","0");
        Log.d(TAG,"product is = "+Proboard);
        // OCL stays only when persist.vendor.oplus.engineer holds something other than "0"; an
        // unset property counts as "0".
        if ("0".equals(Proboard))
        {
            Log.d(TAG,"remove WIFI_OCL preference");
            cat.removePreference(findPreference(WIFI_OCL));
        }
    }

    private String getSystemProperties(String key,String def) {
        return SystemProperties.get(key,def);
    }

    private void setSystemProperties(String key,String val) {
        SystemProperties.set(key, val);
    }

    /**
     * Maps the list label to the property value: "Auto" gives "2", "Chain 0" gives "0" and "Chain
     * 1" gives "1". Any other label, null included, gives "0". setRoamEnableSwitch writes the same
     * property, so whichever runs last wins, and the value applies only after a reboot.
     */
    private void setWifiChain(String value) {
        String chain = "0";
        if (WIFI_CHAIN_LIST_AUTO.equals(value)) chain = "2";
        else if (WIFI_CHAIN_LIST_0.equals(value)) chain = "0";
        else if (WIFI_CHAIN_LIST_1.equals(value)) chain = "1";
        Log.d(TAG, "Chain value = " + chain);
        setSystemProperties(PROP_WIFI_CHAIN_SELECT, chain);
        Toast.makeText(this, "Please reboot!", Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches the HAL service anew on every call and links the death recipient to it. A
     * RemoteException clears the handle, while a NoSuchElementException from getService leaves the
     * previous handle in place. The engineer manager is looked up only while it is still null.
     */
    private void init() {
        try {
            sOplusWifiService = IOplusWifiService.getService();
            if (sOplusWifiService != null) {
                sOplusWifiService.linkToDeath(mHidlDeathRecipient, 0);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "Failed to get IOplusWifiService as RemoteException " + e);
            sOplusWifiService = null;
        } catch (NoSuchElementException e) {
            Log.d(TAG, "Failed to get IOplusWifiService " + e);
        }
        if (sOplusEngineerManager == null) {
            try {
                sOplusEngineerManager = IOplusEngineerManager.Stub
                        .asInterface(ServiceManager.getService(ENGINEER_SERVICE_NAME));
            } catch (Exception e) {
                Log.w(TAG, "sOplusEngineerManager failed Exception", e);
            }
        }
    }

    /**
     * Holds the status and value that a HAL callback reports. Status 0 means success; any other
     * status makes getResult return null. Until setResult runs, the status is 0 and the value
     * null, so isSuccess is true and getResult gives null if the callback never fires.
     */
    private static class OplusWifiServiceResult {
        private String mMethodName;
        private int mStatus;
        private String mValue;

        OplusWifiServiceResult(String methodName) {
            mMethodName = methodName;
            mStatus = 0;
            mValue = null;
            Log.d(TAG, "entering" + mMethodName);
        }

        public void setResult(int status, String value) {
            Log.d(TAG, "leaving " + mMethodName + " with result = " + value);
            mStatus = status;
            mValue = value;
        }

        public boolean isSuccess() {
            return (mStatus == 0);
        }

        public String getResult() {
            return (isSuccess() ? mValue : null);
        }
    }

    /**
     * Returns whether the driver accepted cmd. With the HAL service, it reads the holder straight
     * after executeDriverCommand returns, so it depends on the callback having run by then.
     * Without the service, OplusWifiManager answers. Any exception from either path gives false.
     */
    public boolean executeCommand(String cmd) {
        init();
        try {
            if (sOplusWifiService != null) {
                // A new holder per call, captured by the lambda, so each command reads only its
                // own callback's status.
                OplusWifiServiceResult result = new OplusWifiServiceResult(
                        "executeDriverCommand(" + cmd + ")");
                // HAL return void but need result from native callback
                sOplusWifiService.executeDriverCommand(cmd,
                        (int status, String value) -> {
                            result.setResult(status, value);
                        });
                return result.isSuccess();
            } else {
                return mOplusWifiManager.executeDriverCommand(cmd);
            }
        } catch (Exception e) {
            Log.i(TAG, "executeCommand exception: " + e);
            return false;
        }
    }

    /**
     * Runs the iwpriv version command through the same HAL-or-manager path as executeCommand,
     * using the variant that returns text. A non-zero HAL status, a null answer or an exception
     * all end in null.
     */
    private String getFwVersion() {
        String fw_version = null;
        String cmd = "/odm/bin/iwpriv wlan0 version";
        init();
        try {
            if (sOplusWifiService != null) {
                OplusWifiServiceResult result = new OplusWifiServiceResult(
                        "executeDriverCommandWithResult(" + cmd + ")");
                // HAL read void but need result from native callback
                Log.d(TAG, "start execCommand: " + cmd);
                sOplusWifiService.executeDriverCommandWithResult(cmd,
                        (int status, String value) -> {
                            Log.d(TAG, "sOplusWifiService executionResult: " + value);
                            result.setResult(status, value);
                        });
                fw_version = result.getResult();
            } else {
                fw_version = mOplusWifiManager.executeDriverCommandWithResult(cmd);
            }
        } catch (Exception e) {
            Log.i(TAG, "getFwVersion exception: " + e);
        }
        // Returns null when nothing was read or the answer has no second field. Otherwise it
        // returns the text between the first and second comma: "a,b,c" gives "b".
        if (fw_version == null || fw_version.isEmpty()) return null;
        String[] fields = fw_version.split(",");
        return fields.length > 1 ? fields[1] : null;
    }

    /**
     * Enabling sends two unit test commands whose last argument is 1; disabling sends the same two
     * with 0. Each sits in its own try, so a throw from the first still lets the second run. The
     * boolean from executeCommand is not used, so a failed command leaves the box as clicked.
     */
    private void setWifiOclSwitch(boolean flag) {
        Log.i(TAG,"robin set OCL is "+ flag);
        if (flag) {
            try {
                executeCommand("wlan0 setUnitTestCmd 19 3 33 1 1");
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            try {
                executeCommand("wlan0 setUnitTestCmd 19 3 33 0 1");
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
          } else {
            try {
                executeCommand("wlan0 setUnitTestCmd 19 3 33 1 0");
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            try {
                executeCommand("wlan0 setUnitTestCmd 19 3 33 0 0");
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
          }
      }
    /**
     * Enabling sends one unit test command and scan_disable 0; disabling sends a different unit
     * test command and scan_disable 1. As with OCL, each command has its own try and the results
     * are not used.
     */
    private void setScanEnableSwitch(boolean flag) {
         if (flag) {
            try {
                executeCommand("wlan0 setUnitTestCmd 9 1 1");
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            try {
                executeCommand("wlan0 scan_disable 0");
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
          } else {
            try {
                executeCommand("wlan0 setUnitTestCmd 9 2 1 0");
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            try {
                executeCommand("wlan0 scan_disable 1");
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
         }
     }
     /**
      * Checked writes "2" and unchecked writes "3" to PROP_WIFI_CHAIN_SELECT, the same property
      * setWifiChain sets. The change needs a reboot.
      */
     private void setRoamEnableSwitch(boolean flag) {
         if (flag) {
             setSystemProperties(PROP_WIFI_CHAIN_SELECT, "2");
         }else {
             setSystemProperties(PROP_WIFI_CHAIN_SELECT, "3");
         }
         Toast.makeText(this, "Please reboot!", Toast.LENGTH_LONG).show();
     }

    /**
     * Writes 1 or 0 to the global setting oplus_wifi_disable_sar. The toast tells the user it
     * applies on the next Wi-Fi connection.
     */
    private void setWifiSarDisabled(boolean disable) {
        Log.d(TAG,"setWifiSarDisabled: " + disable);
        if (disable) {
            Settings.Global.putInt(getContentResolver(), "oplus_wifi_disable_sar", 1);
        }else {
            Settings.Global.putInt(getContentResolver(), "oplus_wifi_disable_sar", 0);
        }
        Toast.makeText(this, "Please re-connect WIFI to valid this config!", Toast.LENGTH_LONG).show();
    }

    /**
     * Dispatches check boxes by key; other preferences and unknown keys do nothing. OCL and scan
     * also store the new state in the static fields that onCreate restores. Returning false
     * reports the click as not consumed here.
     */
    @Override
    public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen,
                                          Preference preference) {
        if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference chkpref = (CheckBoxPreference) preference;
            if (WIFI_OCL.equals(chkpref.getKey())) {
                Log.i(TAG, "wifi OCL is set to " + chkpref.isChecked());
                OCLSTATUS = chkpref.isChecked();
                setWifiOclSwitch(chkpref.isChecked());
            }else if (SCAN_ENABLE.equals(chkpref.getKey())){
                Log.i(TAG, "scan enable is set to " + chkpref.isChecked());
                SCANSTATUS = chkpref.isChecked();
                setScanEnableSwitch(chkpref.isChecked());
            }else if (ROAM_ENABLE.equals(chkpref.getKey())){
                Log.i(TAG, "roam enable is set to " + chkpref.isChecked());
                setRoamEnableSwitch(chkpref.isChecked());
            } else if (WIFI_SAR_DISABLED.equals(chkpref.getKey())) {
                boolean disable = chkpref.isChecked();
                setWifiSarDisabled(disable);
            }
        }
        return false;
    }

    /**
     * Only the chain list is acted on: its label becomes the summary and goes to setWifiChain.
     * Returning true for every key lets each change be stored.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (WIFI_CHAIN_LIST.equals(preference.getKey())) {
            String chain = (String) newValue;
            Log.i(TAG, "chain is set to " + chain);
            preference.setSummary(chain);
            setWifiChain(chain);
        }
        return true;
    }

    /**
     * Linked in init. When the HAL process dies, it clears the shared handle under mLock, so
     * executeCommand uses OplusWifiManager if the next init cannot fetch the service.
     */
    private final IHwBinder.DeathRecipient mHidlDeathRecipient
        = cookie -> {
            Log.d(TAG, "IRu died: cookie=" + cookie);
            synchronized (mLock) {
                // Clean up internal data
                sOplusWifiService = null;
            }
        };

    /**
     * Clears the same static handle when the service dies, without taking mLock.
     */
    private static class HidlDeathRecipient
        implements IHwBinder.DeathRecipient {
        @Override
        public void serviceDied(long cookie) {
            Log.d(TAG,"sOplusWifiService serviceDied! cookie = " + cookie);
            sOplusWifiService = null;
        }
    }

    /**
     * Forwards a proxied call to the BiConsumer, taking args[0] as the Integer status and args[1]
     * as the String value, and returns null. Calls with fewer arguments or other types throw.
     */
    private static class ExecuteDriverCommandCallbackImpl
            implements InvocationHandler {
        private BiConsumer<Integer, String> mCallback;

        ExecuteDriverCommandCallbackImpl(BiConsumer<Integer, String> cb) {
            mCallback = cb;
        }

        @Override
        public Object invoke(Object object, Method method, Object[] args) throws Throwable {
            mCallback.accept((Integer) args[0], (String) args[1]);
            return null;
        }
    }
}
