/*
 * Runs Wi-Fi transmit sweeps for ageing tests on one of three chip types picked in a spinner. A
 * toggle button switches the Wi-Fi connection mode into or out of a test mode. A start button
 * clears the running sweep's flag, then starts a thread that walks fixed channel or frequency
 * tables and sends a driver command string at each step. Commands go through the vendor HIDL
 * service handle when it is present and through OplusWifiManager when it is not. The static start
 * flags and TxThread.exitFlag are the state the stop button clears to end a sweep, and the band
 * checkboxes choose which bands and chains TxThread covers.
 */
package com.oplus.wifitest.wifiage;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.OplusWifiManager;
import android.os.Bundle;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.oplus.wifitest.R;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vendor.oplus.hardware.wifi.V1_1.IOplusWifiService;

/**
 * Every button uses this activity as its click listener, and onClick dispatches on the view id.
 * The spinners and checkboxes write fields that the sweep threads read later, so their state takes
 * effect on the next start and not on a sweep already running.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "WifiAgeTest";
    /**
     * Power text field, read again from the sweep thread at each channel or frequency, so an edit
     * during a sweep applies from the next step. WCN36XX sweeps parse it with Float.parseFloat and
     * the other sweeps with Integer.parseInt, so "17.5" passes for WCN36XX but ends a TxThread
     * sweep.
     */
    EditText mTxpowerTv;
    Button bt_tf_start_low;
    Button bt_tf_start_normal;
    Button bt_tf_start_high;
    /**
     * Stop button (layout id button3). The stop case turns it off, and stopTX or stopTxFor39XX,
     * which that case then calls, post a task that turns it on again.
     */
    Button bt_tf_stop;
    /**
     * FTM buttons: enterFTM turns start off at once and turns stop on after its 5 s delay, and
     * exitFTM swaps them back.
     */
    Button mFtmStart, mFtmStop;
    /**
     * Stays 0 until the power-control spinner reports a selection, then holds SCPC or CLPC.
     * WCN36XX sweeps send it as the pwr_cntl_mode value.
     */
    private int mPowerControl;
    /**
     * Null until the chip spinner reports a selection. Every chip branch tests it with
     * "X".equals(mChipType), so a null or unknown value matches no branch and that action does
     * nothing beyond logging.
     */
    private String mChipType;
    /**
     * Command strings written by the sweep threads just before each send. mCommandFtm is written
     * only inside tasks on sCommandExecutor, when a prefixed command is built.
     */
    private String mCommand, mCommand1, mCommandFtm;
    private Context mContext;
    private OplusWifiManager mOplusWifiManager;
    /**
     * TxThread holds this lock for its whole run, and the death recipient takes it to clear the
     * handle. A TxThread started while another is still inside run therefore blocks until the
     * first one returns.
     */
    private Object mLock = new Object();
    /**
     * Each of the nine selection fields is 1 when its checkbox is checked and 0 otherwise.
     * TxThread reads them once, when its run starts.
     */
    private int mSelect2GChain0;
    private int mSelect2GChain1;
    private int mSelect2GChain01;
    private int mSelect5GChain0;
    private int mSelect5GChain1;
    private int mSelect5GChain01;
    private int mSelect6GChain0;
    private int mSelect6GChain1;
    private int mSelect6GChain01;

    /**
     * Handle to the vendor service, refreshed by getAgeService on create and before each queued
     * command, and set to null by the death recipient. While it is null every call falls back to
     * the same method on mOplusWifiManager.
     */
    private IOplusWifiService mIOplusWifiAge = null;
    /** One thread sends every command, so commands reach the driver in the order they are given. */
    private static final ExecutorService sCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * Per-chip record that test mode is on. enterTestMode uses it to choose between entering and
     * leaving, and onDestroy uses it to decide whether to reset the connection mode.
     */
    private boolean enableWCN36XX = false;
    private boolean enableWCN39XX = false;
    private boolean enableWCN78XX = false;
    /**
     * True only when getDBSCapacity returns DBS_MIMO (3). A RemoteException leaves caps at
     * DBS_UNKNOWN, so the flag stays false. When true, the 39XX-style sweeps send "-J -B dbs " and
     * wait 300 ms before each band.
     */
    private boolean mDbsSupported =  false;

    /**
     * Runs when the service process dies. The next command falls back to OplusWifiManager until
     * getAgeService gets a live handle again.
     */
    private final IHwBinder.DeathRecipient mAgeDeathRecipient = cookie -> {
        Log.d(TAG, "IAge died: cookie=" + cookie);
        synchronized (mLock) {
            mIOplusWifiAge = null;
        }
    };

    /**
     * These flags are static, so they outlive one activity instance. Each start case clears all
     * three before it sets its own, so on the UI thread at most one is true after a click.
     */
    private static boolean mLowTXStart = false;
    private static boolean mNormalTXStart = false;
    private static boolean mHighTXStart = false;
    /**
     * Set by a start case when some sweep was running at the time of the click. That case then
     * stops the old transmission before it starts the new sweep.
     */
    private static boolean mTXStart = false;

    /**
     * Static references that stopTxFor39XX uses to set exitFlag. onDestroy sets them to null.
     */
    private static TxThread lowTxThread = null;
    private static TxThread normalTxThread = null;
    private static TxThread highTxThread = null;
    Spinner mChipSpinner;
    Spinner mPowerCtrlSpinner;
    private static boolean startTest = false;
    /**
     * 37 channel numbers: 13 in 2.4 GHz, then 24 in 5 GHz. WCN36XX sweeps send them as set_channel
     * values.
     */
    private static int[] mtestChannel = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
            36, 40, 44, 48, 52, 56, 60, 64,
            100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140,
            149, 153, 157, 161, 165};

    /**
     * 59 channel numbers, 1 to 233 in steps of 4, used as the extra WCN78XX pass in the
     * WCN36XX-style sweeps.
     */
    private static int[] mtestChannel6G = new int[]{1, 5, 9, 13, 17, 21, 25, 29, 33, 37,
            41, 45, 49, 53, 57, 61, 65, 69, 73, 77, 81, 85,
            89, 93, 97, 101, 105, 109, 113,
            117, 121, 125, 129, 133, 137, 141, 145, 149, 153, 157, 161, 165, 169, 173, 177,
            181, 185, 189, 193, 197, 201, 205, 209, 213, 217, 221, 225, 229, 233};

    /**
     * 37 frequencies in MHz that pair index by index with mtestChannel, e.g. channel 1 is 2412, 36
     * is 5180, 100 is 5500 and 149 is 5745.
     */
    private static int[] mtestFrez = new int[]{2412, 2417, 2422, 2427, 2432, 2437, 2442,
            2447, 2452, 2457, 2462, 2467, 2472,
            5180, 5200, 5220, 5240, 5260, 5280, 5300, 5320,
            5500, 5520, 5540, 5560, 5580, 5600, 5620,
            5640, 5660, 5680, 5700, 5745, 5765, 5785, 5805, 5825};


    /**
     * The 24 5 GHz frequencies from mtestFrez, sent as "-f" values in the 5 GHz loops.
     */
    private static int[] mtestFrez5G = new int[]{5180, 5200, 5220, 5240, 5260,
            5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5600, 5620,
            5640, 5660, 5680, 5700, 5745, 5765, 5785, 5805, 5825};

    /**
     * 13 frequencies, 2412 + 5 × (channel − 1) MHz for channels 1 to 13.
     */
    private static int[] mtestFrez24G = new int[]{2412, 2417, 2422, 2427, 2432,
            2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472};

    /**
     * 59 frequencies, each 5950 + 5 × the channel at the same index of mtestChannel6G, e.g. 1
     * gives 5955 and 233 gives 7115.
     */
    private static int[] mtestFrez6G = new int[]{5955, 5975, 5995, 6015, 6035, 6055, 6075, 6095
            , 6115, 6135, 6155, 6175,
            6195, 6215, 6235, 6255, 6275, 6295, 6315, 6335, 6355, 6375, 6395, 6415, 6435, 6455,
            6475, 6495, 6515, 6535,
            6555, 6575, 6595, 6615, 6635, 6655, 6675, 6695, 6715, 6735, 6755, 6775, 6795, 6815,
            6835, 6855, 6875, 6895,
            6915, 6935, 6955, 6975, 6995, 7015, 7035, 7055, 7075, 7095, 7115};


    /**
     * Results of getChainsIndex, one per band. TxThread turns them into a CHAIN_VALUE for the "-a"
     * option.
     */
    private static final int CHAIN_INDEX_CHAINS_SIMULTANEOUSLY = 4;
    private static final int CHAIN_INDEX_CHAINS_IN_ORDER = 3;
    private static final int CHAIN_INDEX_1 = 2;
    private static final int CHAIN_INDEX_0 = 1;
    private static final int CHAIN_INDEX_NONE = 0;

    /**
     * Values sent after "-a" in TxThread commands: BOTH when the combined checkbox is on,
     * otherwise 1 or 2 for the single chain in use.
     */
    private static final int CHAIN_VALUE_BOTH = 3;
    private static final int CHAIN_VALUE_1 = 2;
    private static final int CHAIN_VALUE_0 = 1;

    /**
     * The two values mPowerControl can hold once the power-control spinner has reported a
     * selection.
     */
    private static final int SCPC = 1;
    private static final int CLPC = 2;

    /**
     * Possible results of getDBSCapacity as this code reads them. Only DBS_MIMO turns on
     * mDbsSupported.
     */
    private static final int DBS_UNKNOWN = 0;
    private static final int DBS_NULL = 1;
    private static final int DBS_SISO = 2;
    private static final int DBS_MIMO = 3;

    private static final int TRANSMIT_ENABLED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getAgeService runs before init, so the handle may already be set when init and the first
        // click run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getAgeService();

        mTxpowerTv = findViewById(R.id.set_txPower_value);
        // Each new instance starts with test mode off for all three chips. onDestroy of the
        // instance that turned it on resets the connection mode.
        enableWCN36XX = false;
        enableWCN39XX = false;
        enableWCN78XX = false;
        init();
    }

    /**
     * Builds the manager, reads DBS support once, and wires the buttons, checkboxes and spinners.
     * The DBS result is not read again, so a change needs a new activity instance.
     */
    private void init() {

        mContext = this.getApplicationContext();
        mOplusWifiManager = new OplusWifiManager(mContext);

        int caps = DBS_UNKNOWN;
        try {
            // A remote call on the UI thread during creation.
            caps = mOplusWifiManager.getDBSCapacity();
        } catch (RemoteException ignored) {
        }
        mDbsSupported =  (caps == DBS_MIMO);
        Log.d(TAG, "mDbsSupported=" + mDbsSupported);

        // The toggle button field is declared below init but is set here before any click can
        // reach it.
        mEnterTestMode = findViewById(R.id.test_mode);
        mEnterTestMode.setOnClickListener(this);

        bt_tf_start_low = findViewById(R.id.tf_start_low);
        bt_tf_start_low.setOnClickListener(this);

        bt_tf_start_normal = findViewById(R.id.tf_start_normal);
        bt_tf_start_normal.setOnClickListener(this);

        bt_tf_start_high = findViewById(R.id.tf_start_high);
        bt_tf_start_high.setOnClickListener(this);

        bt_tf_stop = findViewById(R.id.button3);
        bt_tf_stop.setOnClickListener(this);

        mFtmStart = findViewById(R.id.startftm);
        mFtmStart.setOnClickListener(this);
        mFtmStop = findViewById(R.id.stopftm);
        mFtmStop.setOnClickListener(this);

        mChipSpinner = findViewById(R.id.spinner_chip);
        mPowerCtrlSpinner = findViewById(R.id.spinner_powerCtrl);

        // The nine band and chain checkboxes share one listener, which tells them apart by view
        // id.
        int[] cb_id = {R.id.cb_2g_chain_0, R.id.cb_2g_chain_1, R.id.cb_2g_chain_01,
                R.id.cb_5g_chain_0, R.id.cb_5g_chain_1, R.id.cb_5g_chain_01,
                R.id.cb_6g_chain_0, R.id.cb_6g_chain_1, R.id.cb_6g_chain_01};

        CheckBoxListener cb_listener = new CheckBoxListener();
        for (int id : cb_id) {
            CheckBox cb = findViewById(id);
            cb.setOnCheckedChangeListener(cb_listener);
        }

        // The chip spinner's entries come from a resource array. Positions 0, 1 and 2 map to
        // WCN36XX, WCN39XX and WCN78XX, and any other position only logs.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.wifiage_chipgroup, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChipSpinner.setAdapter(adapter);
        mChipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        mChipType = "WCN36XX";
                        break;
                    case 1:
                        mChipType = "WCN39XX";
                        // Picking WCN39XX or WCN78XX turns both FTM buttons off. Picking WCN36XX
                        // leaves them as they are.
                        mFtmStart.setEnabled(false);
                        mFtmStop.setEnabled(false);
                        break;
                    case 2:
                        mChipType = "WCN78XX";
                        mFtmStart.setEnabled(false);
                        mFtmStop.setEnabled(false);
                        break;
                    default:
                        Log.e(TAG, "The chiptye unknown !");
                        break;
                }
                Log.d(TAG, "mChipType=" + mChipType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The same adapter variable is reused for the power-control spinner.
        adapter = ArrayAdapter.createFromResource(this, R.array.wifiage_powerCtrlgroup,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPowerCtrlSpinner.setAdapter(adapter);
        mPowerCtrlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 gives SCPC (1), and any other position gives CLPC (2).
                if (i == 0) {
                    mPowerControl = SCPC;
                } else {
                    mPowerControl = CLPC;
                }
                Log.d(TAG, "mPowerControl=" + mPowerControl);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }


    /**
     * Toggle for test mode. Its label switches between the enter and exit strings as enterTestMode
     * changes state.
     */
    Button mEnterTestMode;

    /**
     * Toast.makeText needs a thread with a Looper, so background callers reach this through
     * runOnUiThread.
     */
    void showToast(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A sweep still running ends with the screen, as the stop button ends it, and the static
        // thread references let go of this instance.
        if (mLowTXStart || mNormalTXStart || mHighTXStart) {
            onClick(bt_tf_stop);
        }
        lowTxThread = null;
        normalTxThread = null;
        highTxThread = null;
        // Only the current instance's flags count here. exitTestMode resets the connection mode on
        // a new thread, and the label is reset as well.
        if (enableWCN36XX || enableWCN39XX || enableWCN78XX) {
            exitTestMode();
            mEnterTestMode.setText(getResources().
                    getString(R.string.wifiage_enter_test_mode));
        }

    }

    /**
     * Maps each checkbox id to its selection field as 1 or 0. Unknown ids are ignored.
     */
    class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.cb_2g_chain_0:
                    mSelect2GChain0 = isChecked ? 1 : 0;
                    break;
                case R.id.cb_2g_chain_1:
                    mSelect2GChain1 = isChecked ? 1 : 0;
                    break;
                case R.id.cb_2g_chain_01:
                    mSelect2GChain01 = isChecked ? 1 : 0;
                    break;
                case R.id.cb_5g_chain_0:
                    mSelect5GChain0 = isChecked ? 1 : 0;
                    break;
                case R.id.cb_5g_chain_1:
                    mSelect5GChain1 = isChecked ? 1 : 0;
                    break;
                case R.id.cb_5g_chain_01:
                    mSelect5GChain01 = isChecked ? 1 : 0;
                    break;
                case R.id.cb_6g_chain_0:
                    mSelect6GChain0 = isChecked ? 1 : 0;
                    break;
                case R.id.cb_6g_chain_1:
                    mSelect6GChain1 = isChecked ? 1 : 0;
                    break;
                case R.id.cb_6g_chain_01:
                    mSelect6GChain01 = isChecked ? 1 : 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets the connection mode on a new thread rather than on sCommandExecutor, so this call is
     * not ordered against queued driver commands. Any exception, RemoteException included, is
     * printed and then dropped.
     */
    private void exitTestMode() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    if (mIOplusWifiAge != null) {
                        mIOplusWifiAge.resetConnectionMode();
                    } else {
                        Log.d(TAG, "mIOplusWifiAge is null");
                        mOplusWifiManager.resetConnectionMode();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Sends the command text unchanged. The HIDL call reports its result through a callback that
     * logs the string only when status is 0; other statuses pass silently. getAgeService runs on
     * the caller's thread first, so the task uses whatever handle that call left. The fallback
     * through OplusWifiManager returns no result.
     */
    public boolean execCommand1(String command) {
        getAgeService();
        // The command is queued on sCommandExecutor, so consecutive calls (as in sendTX) reach the
        // driver in order. The method returns true before the command is even sent.
        sCommandExecutor.execute(() -> {
            Log.d(TAG, "start execCommand1:" + command);
            try {
                if (mIOplusWifiAge != null) {
                    mIOplusWifiAge.executeDriverCommand(command, (status, resultString) -> {
                        if (status == 0) {
                            Log.d(TAG, "mIOplusWifiAge executionResult: " + resultString);
                        }
                    });
                } else {
                    Log.d(TAG, "mIOplusWifiAge is null");
                    mOplusWifiManager.executeDriverCommand(command);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "mIOplusWifiAge exception: " + e);
            }
        });

        return true;
    }

    /**
     * Same path as execCommand1, but the text gets a "myftm " prefix inside the task, e.g. "-J -B
     * dbs " is sent as "myftm -J -B dbs ". All callers in this class are the 39XX-style sweeps and
     * TxThread.
     */
    public boolean execCommand(String command) {
        getAgeService();
        sCommandExecutor.execute(() -> {
            mCommandFtm = "myftm " + command;
            Log.d(TAG, "start execCommand:" + command);
            try {
                if (mIOplusWifiAge != null) {
                    mIOplusWifiAge.executeDriverCommand(mCommandFtm, (status, resultString) -> {
                        if (status == 0) {
                            Log.d(TAG, "mIOplusWifiAge  myftm executionResult: " + resultString);
                        }
                    });
                } else {
                    mOplusWifiManager.executeDriverCommand(mCommandFtm);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "mIOplusWifiAge exception: " + e);
            }
        });
        return true;
    }

    /**
     * Zero returns at once without sleeping. An interrupt is printed and ends the sleep early, and
     * Thread.sleep clears the thread's interrupt status when it throws. onClick calls this on the
     * UI thread for 100 ms; the sweep threads call it for their step timing.
     */
    public void sleepms(int ms) {
        Log.d(TAG, "sleepms ms=" + ms);
        if (0 == ms) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles test mode for the selected chip. Entering calls changeConnectionMode(5) and then
     * waits 5 s on the UI thread's queue, without holding the thread, with the button off; WCN39XX
     * and WCN78XX then start the FTM daemon. Leaving resets the connection mode here, and
     * exitTestMode resets it once more on a background thread. Any other mChipType is only logged.
     */
    public void enterTestMode() {


        if ("WCN36XX".equals(mChipType)) {

            Log.d(TAG, "chiptype is WCN36XX enter ftm mode");
            Log.d(TAG, "enableWCN36XX = " + enableWCN36XX);

            if (enableWCN36XX) {
                // Queued on sCommandExecutor only when WCN36XX leaves test mode. The reset calls
                // that follow are direct remote calls, not queued.
                execCommand1("setenforce 1");
                enableWCN36XX = false;
                try {
                    // A direct remote call on the UI thread. Its RemoteException is logged, and
                    // exitTestMode still runs afterwards.
                    if (mIOplusWifiAge != null) {
                        mIOplusWifiAge.resetConnectionMode();
                    } else {
                        Log.d(TAG, "mIOplusWifiAge is null");
                        mOplusWifiManager.resetConnectionMode();
                    }
                } catch (RemoteException e2) {
                    Log.d(TAG, "changeConnectionMode exception: " + e2);
                }

                exitTestMode();
                mEnterTestMode.setText(getResources().
                        getString(R.string.wifiage_enter_test_mode));
            } else {
                try {
                    if (mIOplusWifiAge != null) {
                        // Mode 5 is the same value enterFTM and the other two chip branches use to
                        // enter.
                        mIOplusWifiAge.changeConnectionMode(5);
                    } else {
                        Log.d(TAG, "mIOplusWifiAge is null");
                        mOplusWifiManager.changeConnectionMode(5);
                    }
                } catch (RemoteException e2) {
                    Log.d(TAG, "changeConnectionMode exception: " + e2);
                }
                // The flag is set before the 5 s wait, so leaving the screen during the wait still
                // leaves test mode; WCN39XX and WCN78XX set it before changing the mode.
                enableWCN36XX = true;
                mEnterTestMode.setEnabled(false);
                // The callback runs on the UI thread after 5000 ms. Until then the toggle is off,
                // so a second click cannot fire during the wait.
                mEnterTestMode.postDelayed(() -> {
                    mEnterTestMode.setEnabled(true);
                    mEnterTestMode.setText(getResources().
                            getString(R.string.wifiage_exit_test_mode));
                }, 5000);
            }
        } else if ("WCN39XX".equals(mChipType)) {

            Log.d(TAG, "chiptype is WCN39XX enter ftm mode");
            Log.d(TAG, "enableWCN39XX = " + enableWCN39XX);

            if (enableWCN39XX) {

                // The flag is cleared before the reset, so a failed reset still leaves the toggle
                // in its "enter" state.
                enableWCN39XX = false;
                try {
                    if (mIOplusWifiAge != null) {
                        mIOplusWifiAge.resetConnectionMode();
                    } else {
                        Log.d(TAG, "mIOplusWifiAge is null");
                        mOplusWifiManager.resetConnectionMode();
                    }
                } catch (RemoteException e2) {
                    Log.d(TAG, "changeConnectionMode exception: " + e2);
                }

                exitTestMode();
                mEnterTestMode.setText(getResources().
                        getString(R.string.wifiage_enter_test_mode));

            } else {

                Log.d("agetest", "set wifi ok ");
                enableWCN39XX = true;
                try {
                    if (mIOplusWifiAge != null) {
                        mIOplusWifiAge.changeConnectionMode(5);
                    } else {
                        Log.d(TAG, "mIOplusWifiAge is null");
                        mOplusWifiManager.changeConnectionMode(5);
                    }
                } catch (RemoteException e2) {
                    Log.d(TAG, "changeConnectionMode exception: " + e2);
                }

                // A screen left during the 5 s wait has already left test mode: no daemon then.
                mEnterTestMode.setEnabled(false);
                // The delay lets the mode change settle before setupFTMdaemon is called. It is
                // posted to the button, so it runs on the UI thread.
                mEnterTestMode.postDelayed(() -> {
                    if (isDestroyed()) {
                        return;
                    }
                    try {
                        if (mIOplusWifiAge != null) {
                            Log.d(TAG, "mIOplusWifiAge is null");
                            // The int result from the HIDL call is only logged, and the fallback
                            // path has none, so a failed daemon start still shows the exit label.
                            int result = mIOplusWifiAge.setupFTMdaemon();
                            Log.d(TAG, "setupFTMdaemon  result:" + result);
                        } else {
                            mOplusWifiManager.setupFTMdaemon();
                        }
                    } catch (RemoteException e2) {
                        Log.d(TAG, "setupFTMdaemon exception: " + e2);
                    }

                    mEnterTestMode.setEnabled(true);
                    mEnterTestMode.setText(getResources().
                            getString(R.string.wifiage_exit_test_mode));
                }, 5000);
            }
        } else if ("WCN78XX".equals(mChipType)) {

            Log.d(TAG, "chiptype is WCN78XX enter ftm mode");
            Log.d(TAG, "enableWCN78XX = " + enableWCN78XX);

            if (enableWCN78XX) {
                enableWCN78XX = false;
                try {
                    if (mIOplusWifiAge != null) {
                        mIOplusWifiAge.resetConnectionMode();
                    } else {
                        mOplusWifiManager.resetConnectionMode();
                    }

                } catch (RemoteException e2) {
                    Log.d(TAG, "changeConnectionMode exception: " + e2);
                }

                exitTestMode();
                mEnterTestMode.setText(getResources().
                        getString(R.string.wifiage_enter_test_mode));
            } else {
                Log.d("agetest", "set wifi ok ");
                // Same sequence as WCN39XX: flag, mode change, then the daemon after 5 s, without
                // the extra null log in the fallback branch.
                enableWCN78XX = true;
                try {
                    if (mIOplusWifiAge != null) {
                        mIOplusWifiAge.changeConnectionMode(5);
                    } else {
                        mOplusWifiManager.changeConnectionMode(5);
                    }
                } catch (RemoteException e2) {
                    Log.d(TAG, "changeConnectionMode exception: " + e2);
                }

                mEnterTestMode.setEnabled(false);
                mEnterTestMode.postDelayed(() -> {
                    if (isDestroyed()) {
                        return;
                    }
                    try {
                        if (mIOplusWifiAge != null) {
                            // Run only if the activity was not destroyed during the wait.
                            int result = mIOplusWifiAge.setupFTMdaemon();
                            Log.d(TAG, "setupFTMdaemon  result:" + result);
                        } else {
                            mOplusWifiManager.setupFTMdaemon();
                        }
                    } catch (RemoteException e2) {
                        Log.d(TAG, "setupFTMdaemon exception: " + e2);
                    }
                    mEnterTestMode.setEnabled(true);
                    mEnterTestMode.setText(getResources().
                            getString(R.string.wifiage_exit_test_mode));
                }, 5000);
            }
        } else {
            Log.d(TAG, "mChipType is wrong");
        }

    }

    /**
     * Switches the connection mode, waits 5 s on the UI thread's queue without holding the thread,
     * then sends "wlan0 ftm 1". The start button goes off at once and the stop button comes on
     * after the wait.
     */
    public void enterFTM() {
        Log.d(TAG, "enterFTM");

        try {
            if (mIOplusWifiAge != null) {
                mIOplusWifiAge.changeConnectionMode(5);
            } else {
                mOplusWifiManager.changeConnectionMode(5);
            }
        } catch (RemoteException e2) {
            Log.d(TAG, "changeConnectionMode exception: " + e2);
        }

        mFtmStart.setEnabled(false);
        mFtmStart.postDelayed(() -> {
            // Queued after the delay, so it follows any commands queued during the 5 s wait.
            execCommand1("wlan0 ftm 1");
            mFtmStop.setEnabled(true);
        }, 5000);
    }

    /**
     * Queues "wlan0 ftm 0" and swaps the buttons at once, without waiting for the command to run.
     * The connection mode set by enterFTM is not reset here.
     */
    public void exitFTM() {
        Log.d(TAG, "exitFTM");
        execCommand1("wlan0 ftm 0");
        mFtmStart.setEnabled(true);
        mFtmStop.setEnabled(false);
    }

    /**
     * Queues ten commands in a fixed order for one channel: chain, bonding, channel, power-control
     * mode, rate, packet count 0, length 1000, inter-frame spacing 20, power, then "wlan0 tx 1".
     * For example, channel 36, controlMode 1 and power text "17.5" give "wlan0 set_channel 36",
     * "wlan0 pwr_cntl_mode 1" and "wlan0 set_txpower 17.5". When the power text is rejected, the
     * first eight commands are already queued.
     */
    public void sendTX(int bounding, int targetChannel, int controlMode, String setRate) {
        Log.d(TAG, "send sendTX"
                + " mChipType=" + mChipType
                + ",bounding=" + bounding
                + ",targetChannel=" + targetChannel
                + ",controlMode=" + controlMode
                + ",setRate=" + setRate);

        // The commands below are queued in order by execCommand1.
        execCommand1("wlan0 ena_chain 2");
        execCommand1("wlan0 set_cb " + bounding);
        execCommand1("wlan0 set_channel " + targetChannel);
        execCommand1("wlan0 pwr_cntl_mode " + controlMode);
        execCommand1("wlan0 set_txrate " + setRate);
        execCommand1("wlan0 set_txpktcnt 0");
        execCommand1("wlan0 set_txpktlen 1000");
        execCommand1("wlan0 set_txifs 20");
        // This runs on the sweep thread and reads the power field there. Text that
        // Float.parseFloat rejects, including empty text, sends no "wlan0 tx 1" and ends the sweep
        // as the stop button does, with a toast. Text such as "20" is sent as "20.0".
        try {
            execCommand1("wlan0 set_txpower " + Float.parseFloat(mTxpowerTv.getText().toString()));
        } catch (NumberFormatException e) {
            runOnUiThread(() -> {
                showToast("Please enter a valid TX power!");
                onClick(bt_tf_stop);
            });
            return;
        }
        execCommand1("wlan0 tx 1");
        Log.d(TAG, "sendTX");
    }

    /**
     * Queues "wlan0 tx 0" behind any queued sendTX commands. It then re-enables the stop button
     * through runOnUiThread, whichever thread calls it.
     */
    public void stopTX() {
        Log.d(TAG, "stopTX");
        execCommand1("wlan0 tx 0");

        runOnUiThread(() -> bt_tf_stop.setEnabled(true));
    }

    /**
     * WCN36XX sweep: for each channel, sendTX, hold for runtime ms, and when stopTime is non-zero
     * stop and wait stopTime ms. With onClick's 1000/9000 that is 10 s per channel, about 370 s for
     * the 37 channels. It loops until mLowTXStart is cleared.
     */
    public void startTxWithInterval_L(int runtime, int stopTime) {
        new Thread() {
            @Override
            public void run() {
                // The flag is tested between channels and between passes. A full pass covers the
                // 37 channels, plus the 59 6G channels when mChipType is WCN78XX at that moment.
                while (mLowTXStart) {
                    for (int j = 0; j < mtestChannel.length; j++) {
                        sendTX(0, mtestChannel[j],
                                mPowerControl, "11B_LONG_1_MBPS");
                        sleepms(runtime);
                        // With stopTime 0 no stop is sent between channels, and the next sendTX
                        // follows at once.
                        if (stopTime != 0) {
                            if (mLowTXStart) {
                                stopTX();
                                sleepms(stopTime);
                            }
                        }
                        // Checked after the stop and wait, so clearing the flag during runtime
                        // still lets this step finish its sleep before the loop exits.
                        if (mLowTXStart == false) {
                            break;
                        }
                    }

                    // WCN78XX also runs the 6G channels
                    if ("WCN78XX".equals(mChipType)) {
                        for (int k = 0; k < mtestChannel6G.length; k++) {
                            sendTX(0, mtestChannel6G[k],
                                    mPowerControl, "11B_LONG_1_MBPS");
                            sleepms(runtime);
                            if (stopTime != 0) {
                                if (mLowTXStart) {
                                    stopTX();
                                    sleepms(stopTime);
                                }
                            }
                            if (mLowTXStart == false) {
                                break;
                            }
                        }
                    }

                }
            }
        }.start();
    }

    /**
     * Same loop as startTxWithInterval_L, keyed on mNormalTXStart. onClick passes 5000/5000, which
     * is 10 s per channel and about 370 s for the 37 channels.
     */
    public void startTxWithInterval_N(int runtime, int stopTime) {
        new Thread() {
            @Override
            public void run() {
                while (mNormalTXStart) {
                    for (int i = 0; i < mtestChannel.length; i++) {
                        sendTX(0,
                                mtestChannel[i],
                                mPowerControl, "11B_LONG_1_MBPS");
                        sleepms(runtime);
                        if (stopTime != 0) {
                            // Re-checked so that no stop is queued for a sweep already ended from
                            // outside. The stop button queues its own stop.
                            if (mNormalTXStart) {
                                stopTX();
                                sleepms(stopTime);
                            }
                        }
                        if (mNormalTXStart == false) {
                            break;
                        }
                    }

                    if ("WCN78XX".equals(mChipType)) {
                        for (int k = 0; k < mtestChannel6G.length; k++) {
                            sendTX(0,
                                    mtestChannel6G[k],
                                    mPowerControl, "11B_LONG_1_MBPS");
                            sleepms(runtime);
                            if (stopTime != 0) {
                                if (mNormalTXStart) {
                                    stopTX();
                                    sleepms(stopTime);
                                }
                            }
                            if (mNormalTXStart == false) {
                                break;
                            }
                        }
                    }

                }
            }
        }.start();
    }

    /**
     * Same loop keyed on mHighTXStart. onClick passes 10000/10, about 10.01 s per channel, so a
     * 37-channel pass takes about 370 s.
     */
    public void startTxWithInterval_H(int runtime, int stopTime) {
        new Thread() {
            @Override
            public void run() {
                while (mHighTXStart) {
                    for (int i = 0; i < mtestChannel.length; i++) {
                        sendTX(0,
                                mtestChannel[i],
                                mPowerControl, "11B_LONG_1_MBPS");
                        sleepms(runtime);
                        if (stopTime != 0) {
                            if (mHighTXStart) {
                                stopTX();
                                sleepms(stopTime);
                            }
                        }
                        if (mHighTXStart == false) {
                            break;
                        }
                    }

                    if ("WCN78XX".equals(mChipType)) {
                        for (int k = 0; k < mtestChannel6G.length; k++) {
                            sendTX(0,
                                    mtestChannel6G[k],
                                    mPowerControl, "11B_LONG_1_MBPS");
                            sleepms(runtime);
                            if (stopTime != 0) {
                                if (mHighTXStart) {
                                    stopTX();
                                    sleepms(stopTime);
                                }
                            }
                            if (mHighTXStart == false) {
                                break;
                            }
                        }
                    }

                }
            }
        }.start();
    }

    /**
     * Sends no driver command. It only asks each existing TxThread to end, and a thread sees the
     * flag at its next frequency. If a thread is inside its txDuration sleep, it still queues its
     * own "-t 0" for that frequency and waits idleDuration before it leaves.
     */
    public void stopTxFor39XX() {
        Log.d(TAG, "stopTxFor39XX, set exitFlag to true");
        if (lowTxThread != null) {
            lowTxThread.exitFlag = true;
        }
        if (normalTxThread != null) {
            normalTxThread.exitFlag = true;
        }
        if (highTxThread != null) {
            highTxThread.exitFlag = true;
        }

        // Posted to the UI thread because TxThread and the 39XX-style loops call this from
        // background threads.
        runOnUiThread(() -> bt_tf_stop.setEnabled(true));
    }

    /**
     * The stop text reaches the driver with the "myftm " prefix, because it goes through
     * execCommand.
     */
    public void stopTxFor39XXWithMac(String command) {
        Log.d(TAG, "stopTxFor39XXWithMac");
        execCommand(command);
    }

    /**
     * Each pass sends an optional DBS command, 13 2.4 GHz steps ("-I 1" with DBS, "-I 0" without),
     * another optional DBS command, then 24 5 GHz steps with "-t 3". The stop step calls
     * stopTxFor39XX, which sends nothing to the driver. Any exception, including power text that
     * Integer.parseInt rejects, is printed and ends the thread.
     */
    public void startTxWithIntervalFor39XX_L(int runtime, int stopTime) {
        new Thread() {
            @Override
            public void run() {
                try {
                    while (mLowTXStart) {
                        if (mDbsSupported) {
                            mCommand = "-J -B dbs ";
                            execCommand(mCommand);
                            sleepms(300);
                        }
                        for (int j = 0; j < mtestFrez24G.length; j++) {
                            if (mDbsSupported) {
                                // The power value is read and parsed again at each frequency, so a
                                // new value applies from the next step.
                                mCommand1 = "-J -I 1 " + "-a 1" + " -f "
                                        + mtestFrez24G[j] + " -M 0 -r 4 "
                                        + "-c 0 -p "
                                        + Integer.parseInt(mTxpowerTv.getText().toString())
                                        + " -X 00:03:7f:44:55:69"
                                        + " -Y 00:03:7f:44:55:68"
                                        + " -N 00:03:7f:44:55:70 -t 3";
                            } else {
                                mCommand1 = "-J -I 0 " + "-a 1" + " -f "
                                        + mtestFrez24G[j] + " -M 0 -r 4 "
                                        + "-c 0 -p "
                                        + Integer.parseInt(mTxpowerTv.getText().toString())
                                        + " -X 00:03:7f:44:55:69"
                                        + " -Y 00:03:7f:44:55:68"
                                        + " -N 00:03:7f:44:55:70 -t 3";
                            }
                            execCommand(mCommand1);
                            sleepms(runtime);
                            if (stopTime != 0) {
                                if (mLowTXStart) {
                                    stopTxFor39XX();
                                    sleepms(stopTime);
                                }
                            }
                            if (mLowTXStart == false) {
                                Log.d(TAG, "mLowTXStart is false break");
                                break;
                            }
                        }
                        if (mDbsSupported) {
                            mCommand = "-J -B dbs ";
                            execCommand(mCommand);
                            sleepms(300);
                        }
                        for (int j = 0; j < mtestFrez5G.length; j++) {
                            mCommand1 = "-J -a 1 "
                                    + "-I 0"
                                    + " -f " + mtestFrez5G[j] + " -M 0 -r 4 "
                                    + "-c 0 -p "
                                    + Integer.parseInt(mTxpowerTv.getText().toString())
                                    + " -X 00:03:7f:44:55:71"
                                    + " -Y 00:03:7f:44:55:72"
                                    + " -N 00:03:7f:44:55:73 -t 3";
                            execCommand(mCommand1);
                            sleepms(runtime);
                            if (stopTime != 0) {
                                if (mLowTXStart) {
                                    stopTxFor39XX();
                                    sleepms(stopTime);
                                }
                            }

                            if (mLowTXStart == false) {
                                Log.d(TAG, "mLowTXStart is false break");
                                break;
                            }
                        }
                    }
                    Log.d(TAG, "after while return");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same pattern as startTxWithIntervalFor39XX_L, driven by mNormalTXStart.
     */
    public void startTxWithIntervalFor39XX_N(int runtime, int stopTime) {
        new Thread() {
            @Override
            public void run() {
                try {
                    while (mNormalTXStart) {
                        if (mDbsSupported) {
                            mCommand = "-J -B dbs";
                            execCommand(mCommand);
                            sleepms(300);
                        }
                        for (int j = 0; j < mtestFrez24G.length; j++) {
                            if (mDbsSupported) {
                                mCommand1 = "-J -I 1 " + "-a 1" + " -f "
                                        + mtestFrez24G[j] + " -M 0 -r 4 "
                                        + "-c 0 -p "
                                        + Integer.parseInt(mTxpowerTv.getText().toString())
                                        + " -X 00:03:7f:44:55:69"
                                        + " -Y 00:03:7f:44:55:68"
                                        + " -N 00:03:7f:44:55:70 -t 3";
                            } else {
                                mCommand1 = "-J -I 0 " + "-a 1" + " -f "
                                        + mtestFrez24G[j] + " -M 0 -r 4 "
                                        + "-c 0 -p "
                                        + Integer.parseInt(mTxpowerTv.getText().toString())
                                        + " -X 00:03:7f:44:55:69"
                                        + " -Y 00:03:7f:44:55:68"
                                        + " -N 00:03:7f:44:55:70 -t 3";
                            }
                            execCommand(mCommand1);
                            sleepms(runtime);
                            if (stopTime != 0) {
                                if (mNormalTXStart) {
                                    stopTxFor39XX();
                                    sleepms(stopTime);
                                }
                            }
                            if (mNormalTXStart == false) {
                                Log.d(TAG, "mNormalTXStart is false break");
                                break;
                            }
                        }
                        if (mDbsSupported) {
                            mCommand = "-J -B dbs";
                            execCommand(mCommand);
                            sleepms(300);
                        }
                        for (int j = 0; j < mtestFrez5G.length; j++) {
                            // This 5 GHz command text differs from the _L and _H versions, which
                            // put "-a 1" before "-I 0".
                            mCommand1 = "-J -I 0"
                                    + " -f " + mtestFrez5G[j] + " -M 0 -r 4 "
                                    + "-c 0 -p "
                                    + Integer.parseInt(mTxpowerTv.getText().toString())
                                    + " -X 00:03:7f:44:55:71"
                                    + " -Y 00:03:7f:44:55:72"
                                    + " -N 00:03:7f:44:55:73 -t 3";
                            execCommand(mCommand1);
                            sleepms(runtime);
                            if (stopTime != 0) {
                                if (mNormalTXStart) {
                                    stopTxFor39XX();
                                    sleepms(stopTime);
                                }
                            }
                            if (mNormalTXStart == false) {
                                Log.d(TAG, "mNormalTXStart is false break");
                                break;
                            }
                        }
                    }
                    Log.d(TAG, "after while return");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same pattern as startTxWithIntervalFor39XX_L, driven by mHighTXStart.
     */
    public void startTxWithIntervalFor39XX_H(int runtime, int stopTime) {
        new Thread() {
            @Override
            public void run() {
                try {
                    while (mHighTXStart) {
                        if (mDbsSupported) {
                            mCommand = "-J -B dbs ";
                            execCommand(mCommand);
                            sleepms(300);
                        }
                        for (int j = 0; j < mtestFrez24G.length; j++) {
                            if (mDbsSupported) {
                                mCommand1 = "-J -I 1 " + "-a 1" + " -f "
                                        + mtestFrez24G[j] + " -M 0 -r 4 "
                                        + "-c 0 -p "
                                        + Integer.parseInt(mTxpowerTv.getText().toString())
                                        + " -X 00:03:7f:44:55:69"
                                        + " -Y 00:03:7f:44:55:68"
                                        + " -N 00:03:7f:44:55:70 -t 3";
                            } else {
                                mCommand1 = "-J -I 0 " + "-a 1" + " -f "
                                        + mtestFrez24G[j] + " -M 0 -r 4 "
                                        + "-c 0 -p "
                                        + Integer.parseInt(mTxpowerTv.getText().toString())
                                        + " -X 00:03:7f:44:55:69"
                                        + " -Y 00:03:7f:44:55:68"
                                        + " -N 00:03:7f:44:55:70 -t 3";
                            }
                            execCommand(mCommand1);
                            sleepms(runtime);
                            if (stopTime != 0) {
                                if (mHighTXStart) {
                                    stopTxFor39XX();
                                    sleepms(stopTime);
                                }
                            }
                            if (mHighTXStart == false) {
                                Log.d(TAG, "mLowTXStart is false break");
                                break;
                            }
                        }
                        if (mDbsSupported) {
                            mCommand = "-J -B dbs ";
                            execCommand(mCommand);
                            sleepms(300);
                        }
                        for (int j = 0; j < mtestFrez5G.length; j++) {
                            mCommand1 = "-J -a 1 "
                                    + "-I 0 "
                                    + " -f " + mtestFrez5G[j] + " -M 0 -r 4 "
                                    + "-c 0 -p "
                                    + Integer.parseInt(mTxpowerTv.getText().toString())
                                    + " -X 00:03:7f:44:55:71"
                                    + " -Y 00:03:7f:44:55:72"
                                    + " -N 00:03:7f:44:55:73 -t 3";
                            execCommand(mCommand1);
                            sleepms(runtime);
                            if (stopTime != 0) {
                                if (mHighTXStart) {
                                    stopTxFor39XX();
                                    sleepms(stopTime);
                                }
                            }

                            if (mHighTXStart == false) {
                                Log.d(TAG, "mHighTXStart is false break");
                                break;
                            }
                        }
                    }
                    Log.d(TAG, "after while return");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sweep used for WCN39XX and WCN78XX. For each selected band it steps through every frequency,
     * transmits for txDuration ms and, when txDuration is non-zero, stops and idles for
     * idleDuration ms. It ends only through exitFlag or when no band is selected. Power text that
     * Integer.parseInt rejects ends the sweep as the stop button does, with a toast; any other
     * exception is printed and ends the thread.
     */
    private class TxThread extends Thread {
        /**
         * Volatile so that a write from the UI thread in stopTxFor39XX is seen by this thread's
         * loop conditions.
         */
        public volatile boolean exitFlag = false;
        /**
         * Step timing in ms: transmit time per frequency, then idle time after the stop. onClick
         * passes 1000/9000, 5000/5000 or 10000/500.
         */
        public int txDuration = 0;
        public int idleDuration = 0;

        public TxThread(int txTime, int sleepTime) {
            // Every sweep thread gets this name, which helps when reading thread dumps.
            super("wifiAgeTx");
            txDuration = txTime;
            idleDuration = sleepTime;
        }

        @Override
        public void run() {
            try {
                // The whole sweep runs under mLock, so a new TxThread waits here until the
                // previous one returns from run. A start case flags the old thread first through
                // stopTxFor39XX when a sweep was running.
                synchronized (mLock) {
                    int chain6, chain2, chain5;
                    boolean isChain0First = true;
                    // Band choices are fixed for this thread's lifetime. Changing the checkboxes
                    // affects only the next start.
                    chain2 = getChainsIndex(mSelect2GChain0, mSelect2GChain1,
                            mSelect2GChain01);
                    chain5 = getChainsIndex(mSelect5GChain0, mSelect5GChain1,
                            mSelect5GChain01);
                    chain6 = getChainsIndex(mSelect6GChain0, mSelect6GChain1,
                            mSelect6GChain01);
                    Log.d(TAG, "2GChain0 = " + mSelect2GChain0
                            + ", 2GChain1 = " + mSelect2GChain1
                            + ", 2GChain01 = " + mSelect2GChain01
                            + ", 5GChain0 = " + mSelect5GChain0
                            + ", 5GChain1 = " + mSelect5GChain1
                            + ", 5Gchain01 = " + mSelect5GChain01
                            + ", 6GChain0 = " + mSelect6GChain0
                            + ", 6GChain1 = " + mSelect6GChain1
                            + ", 6Gchain01 = " + mSelect6GChain01);
                    // Each pass covers the selected bands in the order 2.4, 5, 6 GHz, then flips
                    // isChain0First. With no band selected the loop never runs and the thread ends
                    // at once.
                    while ((!exitFlag) && ((chain2 != CHAIN_INDEX_NONE)
                            || (chain5 != CHAIN_INDEX_NONE)
                            || (chain6 != CHAIN_INDEX_NONE))) {
                        int chainValue;
                        if (chain2 != CHAIN_INDEX_NONE) {
                            if (chain2 == CHAIN_INDEX_CHAINS_SIMULTANEOUSLY) {
                                chainValue = CHAIN_VALUE_BOTH;
                            } else if (chain2 == CHAIN_INDEX_CHAINS_IN_ORDER) {
                                // With CHAINS_IN_ORDER the chain alternates per pass. Pass one
                                // sends "-a 1" and pass two sends "-a 2", so it takes two full
                                // passes to cover both chains.
                                if (isChain0First) {
                                    chainValue = CHAIN_VALUE_0;
                                } else {
                                    chainValue = CHAIN_VALUE_1;
                                }
                            } else {
                                if (chain2 == CHAIN_INDEX_0) {
                                    chainValue = CHAIN_VALUE_0;
                                } else {
                                    chainValue = CHAIN_VALUE_1;
                                }
                            }

                            // The DBS command is queued before the band's first frequency, and the
                            // 300 ms wait gives it time before the first step.
                            if (mDbsSupported) {
                                mCommand = "-J -B dbs ";
                                execCommand(mCommand);
                                sleepms(300);
                            }
                            // exitFlag is polled once per frequency, so a stop can lag by up to
                            // txDuration + idleDuration. For the low profile that is 1000 + 9000 =
                            // 10 s.
                            for (int j = 0; !exitFlag && j < mtestFrez24G.length; j++) {
                                if (mDbsSupported) {
                                    // On the 2.4 GHz band, "-I 1" is sent only when DBS is
                                    // supported and the chip is not WCN78XX. Every other case, and
                                    // the 5 and 6 GHz bands, use "-I 0".
                                    if ("WCN78XX".equals(mChipType)) {
                                        mCommand1 = "-J -I 0 -a " + chainValue + " -f "
                                                + mtestFrez24G[j] + " -M 0 -r 4 "
                                                + "-c 0 -p "
                                                + Integer.parseInt(mTxpowerTv.getText().toString())
                                                + " -X 00:03:7f:44:55:69"
                                                + " -Y 00:03:7f:44:55:68"
                                                + " -N 00:03:7f:44:55:70";
                                    } else {
                                        mCommand1 = "-J -I 1 -a " + chainValue + " -f "
                                                + mtestFrez24G[j] + " -M 0 -r 4 "
                                                + "-c 0 -p "
                                                + Integer.parseInt(mTxpowerTv.getText().toString())
                                                + " -X 00:03:7f:44:55:69"
                                                + " -Y 00:03:7f:44:55:68"
                                                + " -N 00:03:7f:44:55:70";
                                    }
                                } else {
                                    mCommand1 = "-J -I 0 -a " + chainValue + " -f "
                                            + mtestFrez24G[j] + " -M 0 -r 4 "
                                            + "-c 0 -p "
                                            + Integer.parseInt(mTxpowerTv.getText().toString())
                                            + " -X 00:03:7f:44:55:69"
                                            + " -Y 00:03:7f:44:55:68"
                                            + " -N 00:03:7f:44:55:70";

                                }
                                // The same parameters end with "-t 3" to start and "-t 0" to stop.
                                // For example, chain value 3, frequency 2412 and power "20"
                                // without DBS send "myftm -J -I 0 -a 3 -f 2412 -M 0 -r 4 -c 0 -p
                                // 20" followed by the three address options and " -t 3".
                                execCommand(mCommand1 + " -t 3");
                                sleepms(txDuration);
                                // With txDuration 0 no stop is sent and there is no idle wait, so
                                // the next frequency's start follows at once.
                                if (txDuration != 0) {
                                    stopTxFor39XXWithMac(mCommand1 + " -t 0");
                                    sleepms(idleDuration);
                                }
                            }
                        }
                        // A stop during the 2.4 GHz band ends the pass here. The 5 and 6 GHz loops
                        // test exitFlag in their own conditions, so they queue nothing once it is
                        // set.
                        if (exitFlag == true) {
                            Log.d(TAG, "exitFlag break");
                            break;
                        }
                        if (chain5 != CHAIN_INDEX_NONE) {
                            if (chain5 == CHAIN_INDEX_CHAINS_SIMULTANEOUSLY) {
                                chainValue = CHAIN_VALUE_BOTH;
                            } else if (chain5 == CHAIN_INDEX_CHAINS_IN_ORDER) {
                                if (isChain0First) {
                                    chainValue = CHAIN_VALUE_0;
                                } else {
                                    chainValue = CHAIN_VALUE_1;
                                }
                            } else {
                                if (chain5 == CHAIN_INDEX_0) {
                                    chainValue = CHAIN_VALUE_0;
                                } else {
                                    chainValue = CHAIN_VALUE_1;
                                }
                            }

                            // The 5 and 6 GHz bands use a second set of address options, unlike
                            // the 2.4 GHz band.
                            if (mDbsSupported) {
                                mCommand = "-J -B dbs ";
                                execCommand(mCommand);
                                sleepms(300);
                            }

                            for (int j = 0; !exitFlag && j < mtestFrez5G.length; j++) {
                                mCommand1 = "-J -I 0" + " -a " + chainValue + " -f "
                                        + mtestFrez5G[j] + " -M 0 -r 4 "
                                        + "-c 0 -p "
                                        + Integer.parseInt(mTxpowerTv.getText().toString())
                                        + " -X 00:03:7f:44:55:71"
                                        + " -Y 00:03:7f:44:55:72"
                                        + " -N 00:03:7f:44:55:73";
                                execCommand(mCommand1 + " -t 3");
                                sleepms(txDuration);
                                if (txDuration != 0) {
                                    stopTxFor39XXWithMac(mCommand1 + " -t 0");
                                    sleepms(idleDuration);
                                }
                            }
                        }
                        if (chain6 != CHAIN_INDEX_NONE) {
                            if (chain6 == CHAIN_INDEX_CHAINS_SIMULTANEOUSLY) {
                                chainValue = CHAIN_VALUE_BOTH;
                            } else if (chain6 == CHAIN_INDEX_CHAINS_IN_ORDER) {
                                if (isChain0First) {
                                    chainValue = CHAIN_VALUE_0;
                                } else {
                                    chainValue = CHAIN_VALUE_1;
                                }
                            } else {
                                if (chain6 == CHAIN_INDEX_0) {
                                    chainValue = CHAIN_VALUE_0;
                                } else {
                                    chainValue = CHAIN_VALUE_1;
                                }
                            }

                            if (mDbsSupported) {
                                mCommand = "-J -B dbs ";
                                execCommand(mCommand);
                                sleepms(300);
                            }

                            for (int j = 0; !exitFlag && j < mtestFrez6G.length; j++) {
                                mCommand1 = "-J -I 0" + " -a " + chainValue + " -f "
                                        + mtestFrez6G[j] + " -M 0 -r 4 "
                                        + "-c 0 -p "
                                        + Integer.parseInt(mTxpowerTv.getText().toString())
                                        + " -X 00:03:7f:44:55:71"
                                        + " -Y 00:03:7f:44:55:72"
                                        + " -N 00:03:7f:44:55:73";
                                execCommand(mCommand1 + " -t 3");
                                sleepms(txDuration);
                                if (txDuration != 0) {
                                    stopTxFor39XXWithMac(mCommand1 + " -t 0");
                                    sleepms(idleDuration);
                                }
                            }
                        }
                        // Flipped once per pass, after all selected bands, so the three bands all
                        // use the same chain order within a pass.
                        isChain0First = !isChain0First;
                    }
                    Log.d(TAG, "after while return");
                }
            } catch (NumberFormatException e) {
                runOnUiThread(() -> {
                    showToast("Please enter a valid TX power!");
                    onClick(bt_tf_stop);
                });
            } catch (Exception e) {
                // Any other failure is printed, and the thread ends without posting a stop.
                e.printStackTrace();
            }
        }
    }

    /**
     * The combined checkbox wins over the single ones. Both singles give IN_ORDER, neither gives
     * NONE, and exactly one gives that chain. For example, (1, 1, 0) gives 3, (0, 1, 0) gives 2,
     * and (0, 0, 1) or (1, 0, 1) gives 4.
     */
    private int getChainsIndex(int isSelected0, int isSelected1, int isSelected01) {
        int chain;
        if (isSelected01 == 1) {
            chain = CHAIN_INDEX_CHAINS_SIMULTANEOUSLY;
        } else if (isSelected0 == 1 && isSelected1 == 1) {
            chain = CHAIN_INDEX_CHAINS_IN_ORDER;
        } else if (isSelected0 == 0 && isSelected1 == 0) {
            chain = CHAIN_INDEX_NONE;
        } else {
            chain = (isSelected0 == 1) ? CHAIN_INDEX_0 : CHAIN_INDEX_1;
        }

        return chain;
    }

    private void getAgeService() {
        try {
            // Called on create and before each queued command, so a restarted service is picked up
            // at the next command. The death recipient is linked again on each successful call.
            mIOplusWifiAge = IOplusWifiService.getService();
            if (mIOplusWifiAge != null) {
                mIOplusWifiAge.linkToDeath(mAgeDeathRecipient, 0);
            }
        } catch (RemoteException e) {
            // RemoteException clears the handle, so commands fall back to OplusWifiManager.
            Log.d(TAG, "Failed to get IOplusWifiService as RemoteException " + e);
            mIOplusWifiAge = null;
        } catch (NoSuchElementException e) {
            Log.d(TAG, "Failed to get IOplusWifiService " + e);
        }
    }

    @Override
    public void onClick(View v) {
        // All clicks arrive on the UI thread. onDestroy and the NumberFormatException paths also
        // call this directly with the stop button, to reuse the stop case.
        switch (v.getId()) {
            case R.id.test_mode:
                enterTestMode();
                break;

            case R.id.tf_start_high:

                // The old sweep is ended by clearing all three flags. mTXStart then decides
                // whether a stop is sent before the new sweep starts.
                if (true == mLowTXStart || true == mNormalTXStart || true == mHighTXStart) {
                    mTXStart = true;
                }
                mLowTXStart = false;
                mNormalTXStart = false;
                mHighTXStart = false;
                // The pressed start button is disabled so the same profile cannot be restarted;
                // the other two profiles and stop stay available.
                bt_tf_start_high.setEnabled(false);
                bt_tf_start_low.setEnabled(true);
                bt_tf_start_normal.setEnabled(true);
                bt_tf_stop.setEnabled(true);
                Log.d(TAG, "tf_start_high mTXStart="
                        + mTXStart);
                if ("WCN36XX".equals(mChipType)) {
                    if (mTXStart) {
                        // This 100 ms sleep runs on the UI thread. The high case waits before it
                        // stops, while the low and normal cases stop first and then wait.
                        sleepms(100);
                        stopTX();
                    }
                    mHighTXStart = true;
                    // The flag is set before the thread starts, because the sweep loop tests it at
                    // the top and would exit at once otherwise.
                    startTxWithInterval_H(10000, 10);
                } else if ("WCN39XX".equals(mChipType)) {
                    if (mTXStart) {
                        sleepms(100);
                        stopTxFor39XX();
                    }
                    mHighTXStart = true;
                    // 10000 ms transmit and 500 ms idle: about 10.5 s per frequency, so the 13 2.4
                    // GHz frequencies alone take about 136.5 s.
                    highTxThread = new TxThread(10000, 500);
                    highTxThread.start();
                } else if ("WCN78XX".equals(mChipType)) {
                    if (mTXStart) {
                        sleepms(100);
                        stopTxFor39XX();
                    }
                    mHighTXStart = true;
                    // WCN78XX uses the same TxThread sweep as WCN39XX; inside it the chip type
                    // changes only the 2.4 GHz "-I" choice.
                    highTxThread = new TxThread(10000, 500);
                    highTxThread.start();
                }
                break;

            case R.id.tf_start_low:

                if (true == mLowTXStart || true == mNormalTXStart || true == mHighTXStart) {
                    mTXStart = true;
                }
                mLowTXStart = false;
                mNormalTXStart = false;
                mHighTXStart = false;
                bt_tf_start_low.setEnabled(false);
                bt_tf_start_normal.setEnabled(true);
                bt_tf_start_high.setEnabled(true);
                bt_tf_stop.setEnabled(true);
                Log.d(TAG, "tf_start_low mTXStart="
                        + mTXStart);
                if ("WCN36XX".equals(mChipType)) {
                    if (mTXStart) {
                        stopTX();
                        sleepms(100);
                    }
                    mLowTXStart = true;

                    // 1000 ms transmit and 9000 ms stop, which is 10 s per channel.
                    startTxWithInterval_L(1000, 9000);

                } else if ("WCN39XX".equals(mChipType)) {
                    if (mTXStart) {
                        stopTxFor39XX();
                        sleepms(100);
                    }
                    mLowTXStart = true;
                    // A new thread replaces the reference. The old one, flagged just before by
                    // stopTxFor39XX, still holds mLock until it returns, so the new one waits for
                    // it.
                    lowTxThread = new TxThread(1000, 9000);
                    lowTxThread.start();
                } else if ("WCN78XX".equals(mChipType)) {
                    if (mTXStart) {
                        stopTxFor39XX();
                        sleepms(100);
                    }
                    mLowTXStart = true;
                    lowTxThread = new TxThread(1000, 9000);
                    lowTxThread.start();
                }
                break;

            case R.id.tf_start_normal:

                if (true == mLowTXStart || true == mNormalTXStart || true == mHighTXStart) {
                    mTXStart = true;
                }
                mLowTXStart = false;
                mNormalTXStart = false;
                mHighTXStart = false;
                bt_tf_start_normal.setEnabled(false);
                bt_tf_start_low.setEnabled(true);
                bt_tf_start_high.setEnabled(true);
                bt_tf_stop.setEnabled(true);
                Log.d(TAG, "tf_start_normal mTXStart="
                        + mTXStart);

                if ("WCN36XX".equals(mChipType)) {
                    if (mTXStart) {
                        stopTX();
                        sleepms(100);
                    }
                    mNormalTXStart = true;
                    startTxWithInterval_N(5000, 5000);
                } else if ("WCN39XX".equals(mChipType)) {
                    if (mTXStart) {
                        stopTxFor39XX();
                        sleepms(100);
                    }
                    mNormalTXStart = true;
                    // 5000 ms transmit and 5000 ms idle per frequency.
                    normalTxThread = new TxThread(5000, 5000);
                    normalTxThread.start();
                } else if ("WCN78XX".equals(mChipType)) {
                    if (mTXStart) {
                        stopTxFor39XX();
                        sleepms(100);
                    }
                    mNormalTXStart = true;
                    normalTxThread = new TxThread(5000, 5000);
                    normalTxThread.start();
                }
                break;

            case R.id.button3:

                // Clearing the flags ends WCN36XX-style loops at their next check. TxThread ends
                // through the exitFlag that stopTxFor39XX sets.
                mLowTXStart = false;
                mNormalTXStart = false;
                mHighTXStart = false;
                bt_tf_stop.setEnabled(false);
                bt_tf_start_low.setEnabled(true);
                bt_tf_start_normal.setEnabled(true);
                bt_tf_start_high.setEnabled(true);
                // With no chip type selected, only the flags and buttons change, and no stop
                // reaches the driver.
                if ("WCN36XX".equals(mChipType)) {
                    stopTX();
                } else if ("WCN39XX".equals(mChipType)) {
                    stopTxFor39XX();
                } else if ("WCN78XX".equals(mChipType)) {
                    stopTxFor39XX();
                }
                break;

            // The FTM pair works apart from the sweeps and from the test-mode toggle.
            case R.id.startftm:
                enterFTM();
                break;

            case R.id.stopftm:
                exitFTM();
                break;
            default:
                break;
        }

    }

}
