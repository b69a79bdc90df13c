/*
 * Drives a Wi-Fi RF test screen. Spinner listeners copy each choice into fields, and the buttons
 * build command strings from those fields and hand them to execCommand. execCommand prefixes
 * "myftm " and sends each command on one background thread, through the vendor HIDL service or,
 * when that handle is null, through OplusWifiManager. The test-mode button switches the connection
 * mode to FTM (value 5) and sets up the FTM daemon; a second press or onDestroy resets it. RX and
 * TX starts each send a setup command, wait 3 s, then send the parameter command, and TX runs that
 * sequence on its own thread so the stop button can interrupt it.
 */
package com.oplus.wifitest.wifirf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.OplusWifiManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.oplus.wifitest.R;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vendor.oplus.hardware.wifi.V1_1.IOplusWifiService;

public class WifiRfTestActivity extends Activity {
    private static final String TAG = "WifiRfTest";
    /**
     * Fallback path for every service call: it is used whenever mIOplusWifiRf is null at the
     * moment of the call.
     */
    private OplusWifiManager mOplusWifiManager;

    Button mEnterTestMode,mBtStartWave,mBtStopWave,mTxStart,mTxStop,mReceiveStart,mReceiveStop,
            mFtmStart, mFtmStop;
    Spinner mChipSpinner, mChainSpinner,mPhyId,mTxMode,mRxMode,mRateSelectSpinner,mChannelSpinner,mRfMode,
            mSpinner5,mSpinner3,mPowerCtrlSpinner,mSpinner8,mBoundingSelectSpinner,mDpd;
    EditText mRfGainTv, mDigitalGainTv, mToneNumTv, mTxpowerTv;
    private Context mContext;
    private WifiManager mWifiManager;
    /**
     * Each holds the last command built for its purpose and is rebuilt on every click; mCommandFtm
     * is written on the executor thread, not the UI thread.
     */
    private String mCommand,mCommand1,mCommandRxStart1, mCommandRxStart2, mCommandTxStop,mCommandRxStop,
            mCommandFtm, cmd11axBounding;

    LinearLayout mReceivedPanel,mTransmitPanel,mPacketLayout, mWaveformLayout;
    TextView mPacketButton, mWaveformButton;
    /**
     * Spinner positions turned into command arguments. mChainSelect is position plus one, and
     * mPhyIdSelect, mTxModeSelect, mRxModeSelect and mPowerControl are the raw positions.
     * mBoundingSelect comes from a table in the bounding listener, and mRateSelect comes from one
     * of the two rate listeners.
     */
    private int mChainSelect,mChannelSelect,mChainOnly,mRateSelect,mPowerControl,
            mBoundingSelect, mTxModeSelect, mRxModeSelect, mModeAndRateSelect,mDpdEnableSelect, mModeSelect, mPhyIdSelect;
    /**
     * Parsed from the power text box on each TX start and sent after -p as a double, so 15 is sent
     * as "15.0".
     */
    private double mPowerDouble;
    /**
     * mRfModeSelect is the RF mode spinner's item text, sent as is after -B. mEnableDPD is either
     * empty or " --dpdflag" with a leading space, because it is appended straight after the power
     * value.
     */
    private String mRfModeSelect, mChainValue, mEnableDPD;

    private static final int A_6_MBPS = 8;
    private static final int A_54_MBPS = 15;

    private static final int MCS_6_5_MBPS = 16;
    private static final int MCS_65_MBPS = 23;
    private static final int AX_MCS_RATE = 20;

    private static final int B_LONG_1_MBPS = 0;
    private static final int B_LONG_11_MBPS = 3;

    private static final int NOT_SET = 0;
    private static final int TRANSMIT_ENABLED = 2;
    private static final int RECEIVE_ENABLED = 1;

    private static final int CLPC = 2;
    private static final int SCPC = 1;

    /**
     * is11axOr11beMode picks the TX command shape and the rate list, and isOFDMA adds the
     * tone-plan step. Both are cleared and set again on every bounding selection.
     */
    private boolean is11axOr11beMode = false;
    private boolean isOFDMA = false;

    /**
     * Null when the service was not found, threw RemoteException on lookup, or died; sends in that
     * state go through mOplusWifiManager.
     */
    private IOplusWifiService mIOplusWifiRf = null;
    /** One thread sends every command, so commands reach the driver in the order they are given. */
    private static final ExecutorService sCommandExecutor = Executors.newSingleThreadExecutor();
    /** The running TX start sequence; TX stop interrupts it, so it sends nothing more. */
    private Thread mTxStartThread;
    /**
     * Guards only the write in mRfDeathRecipient; the other reads and writes of mIOplusWifiRf do
     * not take it.
     */
    private Object mLock = new Object();
    /**
     * True between the enter and exit presses of the test-mode button; onDestroy checks it to
     * leave FTM mode.
     */
    private boolean enableFtmMode = false;
    /**
     * Set when the chip spinner selects CONSTANTS.WCN7851. While it is true, TX start forces the
     * phy and the TX mode listener copies the mode into mSM8550TxMode.
     */
    private boolean isWCN7851 = false;
    /**
     * Register-write command built by sm8550StartTxSineTest or sm8550StopTxSineTest from the band
     * and the chain; it keeps its value between calls.
     */
    private String mCommandSM8550TxSine;
    /**
     * Copy of the TX mode, made only when isWCN7851 was already true at the moment of the TX mode
     * selection. TX start and TX stop compare it with CONSTANTS.TXSINE to add the register writes.
     */
    private int mSM8550TxMode;

    /**
     * Runs when the linked service process dies. Clearing the handle makes sends fall back to
     * mOplusWifiManager until the next getRfService call finds the service again.
     */
    private final IHwBinder.DeathRecipient mRfDeathRecipient = cookie -> {
        Log.d(TAG, "IRf died: cookie=" + cookie);
        synchronized (mLock) {
            mIOplusWifiRf = null;
        }
    };

    /** Called with the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or the lookups return null.
        setContentView(R.layout.activity_wifi_rf_test);
        mTxpowerTv = findViewById(R.id.set_txPower_value);
        enableFtmMode = false;
        mContext = getApplicationContext();
        // The manager is built and the service looked up before any listener exists, so the first
        // click already has both paths available.
        mOplusWifiManager = new OplusWifiManager(mContext);
        getRfService();
        mBtStartWave = findViewById(R.id.wave_start);
        mBtStartWave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RX start is two commands. The first selects the phy and the RF mode. After a 3 s
                // pause, which waits on the UI thread's queue without holding the thread, the
                // second sets chain, frequency, bandwidth, rate and RX mode, and -x 1 starts
                // receiving; RX stop comes on then. Example: chain 1, 2412, bounding 0, rate 1 and
                // RX mode 0 gives "-J -a 1 -f 2412 -M 0 -r 1 -H 0 -x 1".
                mCommandRxStart1 = "-J -I " + mPhyIdSelect + " -B " + mRfModeSelect;
                Log.d(TAG, "mCommandRxStart1: " + mCommandRxStart1);
                execCommand(mCommandRxStart1);
                // Start stays disabled and stop stays off until the delayed second command is
                // queued, so RX stop cannot be sent between the two start commands.
                mBtStartWave.setEnabled(false);
                mBtStartWave.postDelayed(() -> {
                    // This uses mBoundingSelect and mRateSelect whichever bounding family is
                    // chosen. After an 11ax or 11be choice, -M keeps the last legacy value and -r
                    // is 20 or higher.
                    mCommandRxStart2 = "-J -a " + mChainSelect + " -f " + mChannelSelect + " -M " + mBoundingSelect + " -r " + mRateSelect + " -H " + mRxModeSelect + " -x 1";
                    Log.d(TAG, "mCommandRxStart2: " + mCommandRxStart2);
                    execCommand(mCommandRxStart2);
                    mBtStopWave.setEnabled(true);
                }, 3000);
            }
        });

        mBtStopWave = findViewById(R.id.wave_stop);
        mBtStopWave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "-x 0" ends receiving; the phy and RF mode set by the start commands are not
                // sent again.
                mCommandRxStop = "-J -x 0";
                execCommand(mCommandRxStop);
                mBtStartWave.setEnabled(true);
                mBtStopWave.setEnabled(false);
            }
        });

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mEnterTestMode = findViewById(R.id.test_mode);
        mEnterTestMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast shows the state before this press toggles it.
                showToast("enableFtmMode=" + enableFtmMode);
                // Leaving FTM resets the connection mode here on the UI thread, then exitTestMode
                // resets it once more on a new thread. A RemoteException here is only logged, and
                // the flag and the label change anyway.
                if (enableFtmMode) {
                    // exit FTM mode
                    enableFtmMode = false;
                    try {
                        if (mIOplusWifiRf != null) {
                            mIOplusWifiRf.resetConnectionMode();
                        } else {
                            Log.d(TAG, "mIOplusWifiRf is null");
                            mOplusWifiManager.resetConnectionMode();
                        }
                    } catch (RemoteException rException) {
                        Log.d(TAG, "changeConnectionMode exception: " + rException);
                    }
                    exitTestMode();
                    mEnterTestMode.setText(getResources().getString(R.string.enter_test_mode));
                } else {
                    enableFtmMode = true;
                    try {
                        if (mIOplusWifiRf != null) {
                            // Entering FTM is two steps, the mode change and then the daemon
                            // setup. Each has its own try, so a failure in the first is logged and
                            // the second still runs.
                            mIOplusWifiRf.changeConnectionMode(5);// FTM param is 5.
                        } else {
                            Log.d(TAG, "mIOplusWifiRf is null");
                            mOplusWifiManager.changeConnectionMode(5);
                        }
                    } catch (RemoteException rException) {
                        Log.d(TAG, "changeConnectionMode exception: " + rException);
                    }

                    try {
                        if (mIOplusWifiRf != null) {
                            mIOplusWifiRf.setupFTMdaemon();
                        } else {
                            mOplusWifiManager.setupFTMdaemon();
                        }
                    } catch (RemoteException rException) {
                        Log.d(TAG, "setupFTMdaemon exception: " + rException);
                    }
                    // The label flips whatever the outcome of the two calls, so it follows
                    // enableFtmMode and not the device state.
                    mEnterTestMode.setText(getResources().getString(R.string.exit_test_mode));
                }
            }
        });
        // Both buttons are looked up before either listener is set, because each listener enables
        // or disables the other button.
        mTxStart = findViewById(R.id.tx_start);
        mTxStop = findViewById(R.id.tx_stop);
        mTxStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or non-numeric power text sends nothing and asks for a valid power.
                try {
                    // Parsing accepts any double text, such as "-3" or "1e2", and sends it after
                    // -p unchanged.
                    mPowerDouble = Double.parseDouble(mTxpowerTv.getText().toString());
                } catch (NumberFormatException e) {
                    showToast("Please enter a valid TX power!");
                    return;
                }
                Log.d(TAG,"mPowerDouble "+mPowerDouble);

                // The sequence runs on its own thread because of its 3 s pauses; the field keeps
                // the thread so TX stop can interrupt it.
                mTxStartThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            mCommand = "-J -B " + mRfModeSelect;
                            Log.d(TAG,"mCommand: "+mCommand);
                            execCommand(mCommand);
                            // Inside this Thread subclass, sleep resolves to Thread.sleep and not
                            // to the activity's sleep(int). An interrupt therefore throws here and
                            // reaches the catch at the end of run, ending the sequence.
                            sleep(3000);
                            // Two streams only when both chains are chosen together; every other
                            // chain choice sends --nss 1.
                            int nss = 1;
                            if(mChainSelect == CONSTANTS.CHAIN0_CHAIN1) {
                                nss = 2;
                            }
                            // Select MAC addresses based on the center frequency
                            String MacAddress;
                            // Each MAC string begins with a space so it can follow "-r N"
                            // directly; the 2G comparison uses the channel number parsed from the
                            // channel spinner.
                            if(mChannelSelect < CONSTANTS.FLAG2G) {
                                MacAddress = (" -X 00:03:7f:44:55:72" + " -Y 00:03:7f:44:55:71" + " -N 00:03:7f:44:55:73");
                            } else {
                                MacAddress = (" -X 00:03:7f:44:55:69" + " -Y 00:03:7f:44:55:68" + " -N 00:03:7f:44:55:70");
                            }
                            // These assignments change the fields themselves, so the forced phy
                            // also goes into the later TX stop and RX start commands until the phy
                            // spinner is touched again, and the forced TX mode stays until the TX
                            // mode spinner is.
                            if(isWCN7851) {
                                //only sm8550 phya support  to test
                                mPhyIdSelect = CONSTANTS.PHYA;
                                Log.d(TAG, "sm8550 allways use phya to test and mPhyIdSelect:" + mPhyIdSelect);
                                if (mSM8550TxMode == CONSTANTS.TXSINE) {
                                    //TX99 mode: mTxModeSelect is 3 and use tx_sine to test
                                    mTxModeSelect = CONSTANTS.TX99;
                                    Log.d(TAG, "sm8550 tx_sine should use tx99 mode to test");
                                }
                            }
                            // -c sets the power control mode
                            if(!is11axOr11beMode) {
                                // Legacy shape. Example: chain 1, phy 0, channel 2412, bounding 0,
                                // rate 1, power control 2, power 15, DPD off and TX mode 0 give
                                // "-J -a 1 --nss 1 -I 0 -f 2412 -M 0 -r 1" plus the MAC flags plus
                                // " -c 2 -p 15.0 -t 0".
                                mCommand1 = "-J -a " + mChainSelect + " --nss " + nss + " -I " + mPhyIdSelect + " -f " + mChannelSelect + " -M " + mBoundingSelect + " -r " + mRateSelect + MacAddress  + " -c " + mPowerControl + " -p " + mPowerDouble + mEnableDPD + " -t " + mTxModeSelect;
                            } else {
                                if (!isOFDMA) {
                                    // cmd11axBounding supplies --rateBw and -k, and for bounding
                                    // position 7 also -M 29; it ends with a space so that "-r"
                                    // follows it cleanly. mBoundingSelect is not used in this
                                    // shape.
                                    mCommand1 = " -J  -I " + mPhyIdSelect + " --gI 2 --nss " + nss + " " + cmd11axBounding + " -r " + mRateSelect + " -f " + mChannelSelect + " -c " + mPowerControl + " -p " + mPowerDouble + mEnableDPD + " -a " + mChainSelect+ MacAddress + " -t " + mTxModeSelect;
                                } else {
                                    // OFDMA needs a tone-plan command as its own command before
                                    // the TX command. Only mPhyIdSelect varies in it, and the rest
                                    // of the payload is fixed text.
                                    String toneplan = "-J -I " + mPhyIdSelect + " --toneplan ver=200:bndwth=1:indx=27,0,0,0,0,0,0,0:rus=4,0,0,0,0,0,0,0:mcs=255,255,0,255,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0:fec=1,1,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0:nss=1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1:boost=8,8,8,8,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0:id=10,0,0,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1:pyloadl=1500,0,1500,0,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500,1500:pktext=0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0:ltf=0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0:ltfgi=52,1,52,1,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10:rsvd1=0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0:rsvd2=0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
                                    Log.d(TAG, "OFDMA mCommand: " + toneplan);
                                    execCommand(toneplan);
                                    // This second pause can be interrupted as well; the tone-plan
                                    // command is already queued by then and still goes out.
                                    sleep(3000);
                                    mCommand1 = "-J --gI 2 --nss " + nss + " -I " + mPhyIdSelect + " -a " + mChainSelect + " " + cmd11axBounding + " -r " + mRateSelect + " -f " + mChannelSelect + " -c " + mPowerControl + " -p " + mPowerDouble + mEnableDPD + MacAddress  + " --dcm 0 --ppdutype 1 --linkdir 0 --fecpad 255 --ldpc 255 -t " + mTxModeSelect;
                                }
                            }
                            Log.d(TAG,"mCommand1: "+mCommand1);
                            execCommand(mCommand1);
                            // The register write is queued after mCommand1 on the same executor,
                            // so it reaches the driver after the TX command.
                            if (mSM8550TxMode == CONSTANTS.TXSINE) {
                                sm8550StartTxSineTest();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                mTxStartThread.start();
                // The buttons switch at once, while the start sequence may still be in its pauses.
                mTxStart.setEnabled(false);
                mTxStop.setEnabled(true);
            }
        });
        mTxStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop order mirrors start. A start sequence still in its pauses is interrupted
                // first, so it sends no TX after this stop. The tx_sine register write goes first,
                // then -t 0 on the phy last used, which the start path forced to 0 on that chip.
                mTxStartThread.interrupt();
                if (mSM8550TxMode == CONSTANTS.TXSINE) {
                    // stop tx_sine test
                    sm8550StopTxSineTest();
                }
                // Uses whatever mPhyIdSelect holds now, including a phy forced by the start path.
                mCommandTxStop = "-J -I " + mPhyIdSelect + " -t 0";
                execCommand(mCommandTxStop);
                Log.d(TAG, "TX----stop " +mCommandTxStop);
                mTxStart.setEnabled(true);
                mTxStop.setEnabled(false);
            }
        });

        mReceivedPanel = findViewById(R.id.reveive_panel);
        mTransmitPanel = findViewById(R.id.transmit_panel);
        mPacketLayout=findViewById(R.id.packet_layout);
        mWaveformLayout=findViewById(R.id.waveform_layout);
        mPacketButton=findViewById(R.id.packet_button);
        mWaveformButton=findViewById(R.id.waveform_button);

        mPacketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The packet and waveform layouts are tabs: exactly one is visible, and its button
                // gets the divider color while the other gets the background color.
                mPacketLayout.setVisibility(View.VISIBLE);
                mWaveformLayout.setVisibility(View.GONE);

                mPacketButton.setBackgroundColor(getResources().getColor(R.color.divide_line_color));
                mWaveformButton.setBackgroundColor(getResources().getColor(R.color.background));
            }
        });

        mWaveformButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPacketLayout.setVisibility(View.GONE);
                mWaveformLayout.setVisibility(View.VISIBLE);

                mPacketButton.setBackgroundColor(getResources().getColor(R.color.background));
                mWaveformButton.setBackgroundColor(getResources().getColor(R.color.divide_line_color));
            }
        });

        mChipSpinner = findViewById(R.id.spinner_chip);
        mChainSpinner = findViewById(R.id.spinner_chain);
        mChannelSpinner = findViewById(R.id.spinner_channel);
        mRateSelectSpinner = findViewById(R.id.spinner_rate);
        mPowerCtrlSpinner = findViewById(R.id.spinner_powerCtrl);
        mBoundingSelectSpinner = findViewById(R.id.spinner_bounding);
        mTxMode = findViewById(R.id.spinner_tx_mode);
        mRxMode = findViewById(R.id.rx_mode_select);
        mRfMode = findViewById(R.id.spinner_rfmode);
        mPhyId = findViewById(R.id.spinner_phyid);
        mDpd = findViewById(R.id.spinner_dpd);

        // Every spinner below follows the same pattern: an adapter from a string-array resource,
        // the stock spinner item layouts, then a listener that stores the choice in a field.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.chipgroup,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChipSpinner.setAdapter(adapter);
        // position 4 selects the WCN7851 platform
        mChipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == CONSTANTS.WCN7851) {
                    isWCN7851 = true;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Rf Mode Select
        adapter = ArrayAdapter.createFromResource(this,
                R.array.rfmodegroup,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRfMode.setAdapter(adapter);
        mRfMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item's text itself becomes the -B argument, so every entry in the
                // RF mode array must be a valid argument string.
                if(mRfMode != null && mRfMode.getSelectedItem() != null) {
                    mRfModeSelect = mRfMode.getSelectedItem().toString();
                    Log.d(TAG,"RfMode---mRfModeSelect"+mRfModeSelect);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //PhyId Select
        adapter = ArrayAdapter.createFromResource(this,
                R.array.phyidgroup,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPhyId.setAdapter(adapter);
        mPhyId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The phy id is the position, so the order of the phy array sets which id each
                // entry sends after -I.
                mPhyIdSelect = position;
                Log.d(TAG,"PhyId---mPhyIdSelect"+mPhyIdSelect);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Chain Select
        adapter = ArrayAdapter.createFromResource(this,
                R.array.chaingroup,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChainSpinner.setAdapter(adapter);
        mChainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: the third entry, position 2, sends -a 3; the TX path compares this
                // value with CONSTANTS.CHAIN0_CHAIN1 to choose two streams.
                mChainSelect = position+1;
                Log.d(TAG,"chainSelect---mChainSelect"+mChainSelect);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // DPD Enable
        adapter = ArrayAdapter.createFromResource(this,
                R.array.dpdgroup,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDpd.setAdapter(adapter);
        mDpd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The notice toast appears on every DPD selection, not only when DPD is turned on.
                showToast("Platforms supporting DPD: WCN3988, WCN3998, WCN3950, WCN6750, WCN7851, WCN6856, WCN6851, please consult QCOM for other platforms.");
                mDpdEnableSelect = position;
                // Position 0 turns DPD off; every other position adds the same flag.
                if (mDpdEnableSelect == 0) {
                    mEnableDPD = "";
                } else {
                    mEnableDPD = " --dpdflag";
                }
                Log.d(TAG,"DpdEnable---mDpdEnableSelect"+mDpdEnableSelect);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Rate Select
        updateRateSpinner(false);

		 //Channel Select
        adapter = ArrayAdapter.createFromResource(this,
                R.array.channelgroup,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChannelSpinner.setAdapter(adapter);
        mChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each channel entry must be a plain integer, or parseInt throws here. The value
                // goes after -f and is compared with CONSTANTS.FLAG2G to pick the MAC set and the
                // tx_sine register addresses.
                mChannelSelect = Integer.parseInt(mChannelSpinner.getSelectedItem().toString());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Chain adapter, created but not attached to any spinner
        adapter = ArrayAdapter.createFromResource(this,
                R.array.chaingroup,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //TX Mode
        adapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_tx_mode,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTxMode.setAdapter(adapter);
        mTxMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is the -t value. The copy into mSM8550TxMode needs the chip to be
                // chosen first, because a TX mode picked while isWCN7851 is false is not copied.
                mTxModeSelect = position;
                if(isWCN7851) {
                    mSM8550TxMode = mTxModeSelect;
                    Log.d(TAG, "sm8550 mSM8550TxMode: " + mSM8550TxMode);
                }
                Log.d(TAG,"TX mode---mTxModeSelect"+mTxModeSelect);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //RX Mode
        adapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_rx_mode,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRxMode.setAdapter(adapter);
        mRxMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is sent after -H in the second RX start command.
                mRxModeSelect = position;
                Log.d(TAG,"RX mode---mRxModeSelect"+mRxModeSelect);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Power control
        adapter = ArrayAdapter.createFromResource(this,R.array.powerCtrlgroup,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPowerCtrlSpinner.setAdapter(adapter);
        mPowerCtrlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is sent after -c in every TX command shape.
                mPowerControl = position;
                Log.d(TAG, "Power control---mPowerControl" + mPowerControl);
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Bounding Select
        adapter = ArrayAdapter.createFromResource(this,R.array.boundinggroup,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBoundingSelectSpinner.setAdapter(adapter);
        mBoundingSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The flags are cleared first so that positions 0 to 6 return to legacy mode.
                // Those positions give -M values 0, 1, 2, 4, 5, 6 and 8, so 3 and 7 are never
                // produced; for example, position 3 gives 4.
                is11axOr11beMode = false;
                isOFDMA = false;
                switch (position) {
                    case 0:
                        mBoundingSelect = 0;
                        break;
                    case 1:
                        mBoundingSelect = 1;
                        break;
                    case 2:
                        mBoundingSelect = 2;
                        break;
                    case 3:
                        mBoundingSelect = 4;
                        break;
                    case 4:
                        mBoundingSelect = 5;
                        break;
                    case 5:
                        mBoundingSelect = 6;
                        break;
                    case 6:
                        mBoundingSelect = 8;
                        break;
                    case 7:
                        is11axOr11beMode = true;
                        // Positions 7 to 25 set cmd11axBounding and leave mBoundingSelect at its
                        // last legacy value. Only this position carries its own -M, and positions
                        // 12 to 15 and 21 to 25 also set isOFDMA.
                        cmd11axBounding = "--rateBw 20 -M 29 -k 1 ";
                        break;
                    case 8:
                        is11axOr11beMode = true;
                        cmd11axBounding = "--rateBw 8 -k 1 ";
                        break;
                    case 9:
                        is11axOr11beMode = true;
                        cmd11axBounding = "--rateBw 9 -k 1 ";
                        break;
                    case 10:
                        is11axOr11beMode = true;
                        cmd11axBounding = "--rateBw 10 -k 1 ";
                        break;
                    case 11:
                        is11axOr11beMode = true;
                        cmd11axBounding = "--rateBw 11 -k 1 ";
                        break;
                    case 12:
                        // OFDMA
                        is11axOr11beMode = true;
                        isOFDMA = true;
                        cmd11axBounding = "--rateBw 12 -k 1 ";
                        break;
                    case 13:
                        // OFDMA
                        is11axOr11beMode = true;
                        isOFDMA = true;
                        cmd11axBounding = "--rateBw 13 -k 1 ";
                        break;
                    case 14:
                        // OFDMA
                        is11axOr11beMode = true;
                        isOFDMA = true;
                        cmd11axBounding = "--rateBw 14 -k 1 ";
                        break; 
                    case 15:
                        // OFDMA
                        is11axOr11beMode = true;
                        isOFDMA = true;
                        cmd11axBounding = "--rateBw 15 -k 1 ";
                        break;
                    case 16:
                        is11axOr11beMode = true;
                        cmd11axBounding = "--rateBw 30 -k 1 ";
                        break;
                    case 17:
                        is11axOr11beMode = true;
                        cmd11axBounding = "--rateBw 31 -k 1 ";
                        break;
                    case 18:
                        is11axOr11beMode = true;
                        cmd11axBounding = "--rateBw 32 -k 1 ";
                        break;
                    case 19:
                        is11axOr11beMode = true;
                        cmd11axBounding = "--rateBw 33 -k 1 ";
                        break;
                    case 20:
                        is11axOr11beMode = true;
                        cmd11axBounding = "--rateBw 34 -k 1 ";
                        break;
                    case 21:
                        // OFDMA
                        is11axOr11beMode = true;
                        isOFDMA = true;
                        cmd11axBounding = "--rateBw 35 -k 1 ";
                        break;
                    case 22:
                        // OFDMA
                        is11axOr11beMode = true;
                        isOFDMA = true;
                        cmd11axBounding = "--rateBw 36 -k 1 ";
                        break;
                    case 23:
                        // OFDMA
                        is11axOr11beMode = true;
                        isOFDMA = true;
                        cmd11axBounding = "--rateBw 37 -k 1 ";
                        break;
                    case 24:
                        // OFDMA
                        is11axOr11beMode = true;
                        isOFDMA = true;
                        cmd11axBounding = "--rateBw 38 -k 1 ";
                        break;
                    case 25:
                        // OFDMA
                        is11axOr11beMode = true;
                        isOFDMA = true;
                        cmd11axBounding = "--rateBw 39 -k 1 ";
                        break;
                    // A position outside 0 to 25 leaves both flags false and mBoundingSelect
                    // unchanged, so it acts as the previous legacy choice.
                    default:
                        break;
                }
                // The rate spinner is rebuilt on every bounding selection, even within the same
                // family. This resets the rate to the first entry, which gives mRateSelect 1 for
                // legacy or 20 for 11ax and 11be, once the new adapter reports its selection.
                updateRateSpinner(is11axOr11beMode);
                Log.d(TAG, "HT mode---mBoundingSelect" + mBoundingSelect +
                                                                        "cmd11axBounding: " + (is11axOr11beMode ? cmd11axBounding : "null"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Picks one of four register addresses from the band (channel below or at least
     * CONSTANTS.FLAG2G) and the chain (CHAIN0 or CHAIN1). It uses the same addresses as
     * sm8550StartTxSineTest but writes a different value.
     */
    public void sm8550StopTxSineTest() {
        if(mChannelSelect < CONSTANTS.FLAG2G) {
            if (mChainSelect == CONSTANTS.CHAIN0) {
                mCommandSM8550TxSine = "-J --regval 0x00000010 --regw 0x00BB0094";
            } else if (mChainSelect == CONSTANTS.CHAIN1) {
                mCommandSM8550TxSine = "-J --regval 0x00000010 --regw 0x00BB1094";
            } else {
                Log.d(TAG, "SM8550 tx_sine test not support chain01");
            }
        } else {
            if (mChainSelect == CONSTANTS.CHAIN0) {
                mCommandSM8550TxSine = "-J --regval 0x00000010 --regw 0x00BB2094";
            } else if (mChainSelect == CONSTANTS.CHAIN1) {
                mCommandSM8550TxSine = "-J --regval 0x00000010 --regw 0x00BB3094";
            } else {
                Log.d(TAG, "SM8550 tx_sine test not support chain01");
            }
        }
        Log.d(TAG, "stop tx_sine and mCommandSM8550TxSine: " + mCommandSM8550TxSine);
        // Queued through execCommand like every other command, so it reaches the driver before the
        // "-t 0" that TX stop sends next.
        execCommand(mCommandSM8550TxSine);
    }

    /**
     * Called from the TX start thread after mCommand1 has been queued, with the same band and
     * chain choice as the stop method.
     */
    public void sm8550StartTxSineTest() {
        if(mChannelSelect < CONSTANTS.FLAG2G) {
            if (mChainSelect == CONSTANTS.CHAIN0) {
                mCommandSM8550TxSine = "-J --regval 0x000C0010 --regw 0x00BB0094";
            } else if (mChainSelect == CONSTANTS.CHAIN1) {
                mCommandSM8550TxSine = "-J --regval 0x000C0010 --regw 0x00BB1094";
            } else {
                Log.d(TAG, "SM8550 tx_sine test not support chain01");
            }
        } else {
            if (mChainSelect == CONSTANTS.CHAIN0) {
                mCommandSM8550TxSine = "-J --regval 0x000C0010 --regw 0x00BB2094";
            } else if (mChainSelect == CONSTANTS.CHAIN1) {
                mCommandSM8550TxSine = "-J --regval 0x000C0010 --regw 0x00BB3094";
            } else {
                Log.d(TAG, "SM8550 tx_sine test not support chain01");
            }
        }
        Log.d(TAG, "start tx_sine mCommandSM8550TxSine: " + mCommandSM8550TxSine);
        execCommand(mCommandSM8550TxSine);
    }

    /**
     * Runs at create and before every execCommand, so a service that came back after dying is
     * found again. A non-null handle is linked to the death recipient on each call.
     */
    private void getRfService() {
        try {
            mIOplusWifiRf = IOplusWifiService.getService();
            if(mIOplusWifiRf != null) {
                mIOplusWifiRf.linkToDeath(mRfDeathRecipient, 0);
            }
        } catch (RemoteException rException) {
            Log.d(TAG, "Failed to get IOplusWifiService as RemoteException " + rException);
            // NoSuchElementException, thrown by the HIDL lookup when no service is registered,
            // leaves mIOplusWifiRf as it was; only RemoteException clears it.
            mIOplusWifiRf = null;
        } catch (NoSuchElementException nException) {
            Log.d(TAG, "Failed to get IOplusWifiService " + nException);
        }
    }

    /**
     * Sends one command through the FTM path by prefixing it with "myftm ", for example "-J -x 0"
     * becomes "myftm -J -x 0". The send is queued on sCommandExecutor, so commands go out one at
     * a time in the order of the calls, and the true return value only means the send was queued.
     */
    public boolean execCommand(String command) {
        // Runs on the caller's thread, which is either the UI thread or the TX start thread,
        // before the send is queued.
        getRfService();
        // A null handle only logs here; the send is still queued and then takes the
        // OplusWifiManager branch.
        if (mIOplusWifiRf == null) {
            Log.d(TAG, "mIOplusWifiRf is null");
            // if failed to get IOplusWifiService, use OplusWifiManager executeDriverCommand
        }

        sCommandExecutor.execute(() -> {
            mCommandFtm = "myftm " + command;
            Log.d(TAG, "start execCommand:" + mCommandFtm);

            try {
                // The field is read once into a local, so the death recipient clearing it during
                // the send cannot turn the checked handle null.
                IOplusWifiService service = mIOplusWifiRf;
                if (service != null) {
                    // The callback only logs the result when the status is 0, and any other status
                    // is dropped; the caller never sees the result either way.
                    service.executeDriverCommand(mCommandFtm,
                            (hidlStatus, executionResult) -> {
                                if (hidlStatus == 0) {
                                    Log.d(TAG, "mIOplusWifiRf myftm executionResult: " + executionResult);
                                    return;
                                }
                            });
                } else {
                    mOplusWifiManager.executeDriverCommand(mCommandFtm);
                }
            } catch (RemoteException re) {
                Log.d(TAG, "mIOplusWifiRf exception: " + re);
            }
        });

        return true;
    }

    /**
     * Differs from execCommand in three ways: it sends the command without the "myftm " prefix, it
     * returns false when no service handle is found, and it starts a new thread per call, so its
     * commands have no ordering with the executor queue.
     */
    public boolean execCommand1(String command) {
        getRfService();
        if (mIOplusWifiRf == null) {
            Log.d(TAG, "mIOplusWifiRf is null");
            return false;
        }

        new Thread(() -> {
            Log.d(TAG, "start execCommand1:" + command);

            try {
                IOplusWifiService service = mIOplusWifiRf;
                if (service != null) {
                    service.executeDriverCommand(command,
                            (hidlStatus, executionResult) -> {
                                if (hidlStatus == 0) {
                                    Log.d(TAG, "mIOplusWifiRf executionResult: " + executionResult);
                                    return;
                                }
                            });
                } else {
                    // Reached only when the handle became null between the check above and this
                    // thread running.
                    mOplusWifiManager.executeDriverCommand(command);
                }
            } catch (RemoteException re) {
                Log.d(TAG, "mIOplusWifiRf exception: " + re);
            }
        }).start();

        return true;
    }

    @Override
    protected void onDestroy() {
        // FTM is left only if the test-mode button entered it; the reset runs on its own thread
        // after the activity is torn down.
        super.onDestroy();
        if (enableFtmMode) {
            enableFtmMode = false;
            // leave FTM mode and restore the button label
            exitTestMode();
            mEnterTestMode.setText(getResources().getString(R.string.enter_test_mode));
        }
    }

    /**
     * Short toast on this activity's context; it must be called on the UI thread, as every shown
     * caller is.
     */
    void showToast(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Swallows the interrupt and only prints the trace, so a caller cannot tell a full pause from
     * an interrupted one.
     */
    public void sleep(int t)
    {
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reset runs on a new thread, so the binder call does not block the UI thread. The outer
     * catch also takes exceptions other than RemoteException from either path.
     */
    private void exitTestMode() {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    if(mIOplusWifiRf == null) {
                        Log.d(TAG, "mIOplusWifiRf is null");
                    }
                    try {
                        if (mIOplusWifiRf != null) {
                            mIOplusWifiRf.resetConnectionMode();
                        } else {
                            mOplusWifiManager.resetConnectionMode();
                        }
                    } catch (RemoteException rException) {
                        Log.d(TAG, "changeConnectionMode exception: " + rException);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * A new adapter and listener are installed on every call, so the rate spinner's selection
     * returns to its first entry and mRateSelect follows once the spinner reports that selection.
     */
    private void updateRateSpinner(boolean is11axOr11be) {
        int rateGroupResId;
        if(is11axOr11be) {
            rateGroupResId = R.array.rategroup11ax;
        } else {
            rateGroupResId = R.array.rategroup;
        }
        AdapterView.OnItemSelectedListener listener = is11axOr11be ? new On11axOr11beRateItemSelectedListener()
                                                                                                                : new OnRateItemSelectedListener();
        ArrayAdapter<CharSequence> rateAdapter = ArrayAdapter.createFromResource(this, rateGroupResId, android.R.layout.simple_spinner_item);
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRateSelectSpinner.setAdapter(rateAdapter);
        mRateSelectSpinner.setOnItemSelectedListener(listener);
    }
    /**
     * Maps legacy rate positions to -r values: positions 0 to 7 give 1 to 8, position 8 gives 10,
     * and positions from 9 give the position plus 3. For example, position 9 gives 12, so the
     * values 9 and 11 are never sent.
     */
    private class OnRateItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position >= 0 && position <= 7) {
                mRateSelect = position + 1;
            } else if (position == 8){
                mRateSelect = 10;
            } else if (position >= 9) {
                mRateSelect = position + 3;
            }
            Log.d(TAG,"RateSelect---mRateSelect"+" "+mRateSelect);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * The -r value is the position plus 20; for example, position 3 gives 23. Position 0 gives 20,
     * the value the rate spinner rebuild falls back to.
     */
    private class On11axOr11beRateItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mRateSelect = position + 20;
            Log.d(TAG,"11axRateSelect---mRateSelect"+" "+mRateSelect);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
