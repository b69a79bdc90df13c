/*
 * Runs a Wi-Fi test screen with three toggles. One switches the antenna mode back and forth
 * between 0 and 1 every set number of milliseconds for a set number of hours. The other two start
 * or stop the 2g and 5g transmit tests. A click flips a flag and posts a message to a background
 * handler thread, which does the vendor calls and posts label and result-text updates to a
 * main-thread handler. Each vendor call first fetches the IOplusWifiService handle and uses
 * OplusWifiManager when that handle is null. An aging run is ended by the user, by onDestroy or by
 * an alarm after the target hours, and each of these goes through MSG_STOP_WSA_AGING.
 */
package com.oplus.wifitest.wifirf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.net.wifi.OplusWifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IHwBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oplus.wifitest.R;

import java.util.NoSuchElementException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import vendor.oplus.hardware.wifi.V1_1.IOplusWifiService;

public class WifiWsaAgingActivity extends Activity {
    private final static String TAG = "WifiWsaAgingActivity";

    /**
     * The same codes serve both handlers. On mHandler a code asks for the work, and on
     * mMainHandler it relabels the matching button. Only mMainHandler handles MSG_SHOW_MSG.
     */
    private final static int MSG_START_WSA_AGING = 1;
    private final static int MSG_STOP_WSA_AGING = 2;
    private final static int MSG_START_2G_WLAN_TX = 3;
    private final static int MSG_STOP_2G_WLAN_TX = 4;
    private final static int MSG_START_5G_WLAN_TX = 5;
    private final static int MSG_STOP_5G_WLAN_TX = 6;
    private final static int MSG_SHOW_MSG = 11;

    private final static String WIFI_WSA_MODE = "wifi_wsa_mode";
    private final static String WIFI_WSA_AUTO = "Auto";
    private final static String WIFI_WSA_MAIN_ANT = "Main ANT";
    private final static String WIFI_WSA_SECONDARY_ANT = "Secondary ANT";

    /**
     * Each button shows the action its next click will take.
     */
    private final static String BUTTON_AGING_START_TXT = "ANT switch start";
    private final static String BUTTON_AGING_STOP_TXT = "ANT switch stop";
    private final static String BUTTON_2G_TX_START_TXT = "2g wlan tx start";
    private final static String BUTTON_2G_TX_STOP_TXT = "2g wlan tx stop";
    private final static String BUTTON_5G_TX_START_TXT = "5g wlan tx start";
    private final static String BUTTON_5G_TX_STOP_TXT = "5g wlan tx stop";

    private Handler mHandler;
    private Handler mMainHandler;
    /**
     * The field is static, so one handler thread outlives the activity. onCreate creates and
     * starts it only while the field is still null, and later instances reuse it.
     */
    private static HandlerThread mHandlerThread;

    private AlarmManager mAlarmManager;
    private ScheduledExecutorService mAgingExecutorService;

    private EditText wsa_time_edit;
    private EditText wsa_interval_edit;
    private EditText wsa_txpower_edit;
    private TextView wsa_result;
    private Button btn_wsa_aging;
    private Button btn_2g_wlan_tx;
    private Button btn_5g_wlan_tx;

    /**
     * Clicks toggle these flags on the UI thread. startAgingTest and stopAgingTest also write
     * mStarted on the handler thread, so after an alarm stop the next click starts a new run.
     */
    private boolean mStarted = false;
    private boolean m2gTxStarted = false;
    private boolean m5gTxStarted = false;
    private int mAgingCount;
    /**
     * mTargetTime is in hours and mInterval in milliseconds. mTxPower becomes the -p argument.
     * Each is 0 when its field is empty or not numeric.
     */
    private int mTargetTime;
    private int mInterval;
    private int mTxPower;
    /**
     * This is the next antenna mode the aging task writes. A start does not reset it, so a new run
     * carries on the alternation from where the last one left it.
     */
    private int mChainMode = 0;

    private OplusWifiManager mOplusWifiManager;
    /**
     * This collects the result text. Each transmit start replaces it, while aging messages add to
     * whatever is already there.
     */
    private StringBuilder testMsg = new StringBuilder("Test result:\n");
    private IOplusWifiService mOplusWifiService = null;
    /**
     * Only the death recipient takes this lock, when it clears the handle.
     */
    private Object mLock = new Object();
    /**
     * This records whether an alarm is pending, so cancelAgingTimer calls AlarmManager.cancel only
     * after a set.
     */
    private boolean mTimerSet = false;

    /**
     * Clearing the handle sends a call that reads the field after the service dies down the
     * OplusWifiManager path, until getOplusWifiService stores a new handle.
     */
    private final IHwBinder.DeathRecipient mOplusWifiDeathRecipient = (cookie) -> {
        Log.d(TAG, "IOplusWifi died: cookie=" + cookie);
        synchronized (mLock) {
            mOplusWifiService = null;
        }
    };

    /**
     * The alarm is delivered on mHandler, the handler passed to set. Posting the stop message
     * sends a timed end through the same stopAgingTest path as a user stop.
     */
    private final AlarmManager.OnAlarmListener mStopAgingTimerListener = new AlarmManager.OnAlarmListener() {
        public void onAlarm() {
            mHandler.sendEmptyMessage(MSG_STOP_WSA_AGING);
        }
    };

    /**
     * ELAPSED_REALTIME_WAKEUP counts time while the device sleeps and wakes it to deliver the
     * alarm. For example, msec 7,200,000 fires two hours from now.
     */
    private void scheduleAgingTimer(long msec) {
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                          SystemClock.elapsedRealtime() + msec, "WSA_AGING",
                          mStopAgingTimerListener, mHandler);
        mTimerSet = true;
    }

    private void cancelAgingTimer() {
        if (mTimerSet) {
            mAlarmManager.cancel(mStopAgingTimerListener);
            mTimerSet = false;
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The layout is loaded from an R.xml resource.
        setContentView(R.xml.wifi_wsa_aging);
        Context context = getApplicationContext();

        mOplusWifiManager = new OplusWifiManager(context);

        wsa_time_edit = findViewById(R.id.wsa_count_edit);
        wsa_interval_edit = findViewById(R.id.wsa_interval_edit);
        wsa_txpower_edit = findViewById(R.id.wsa_txpower_edit);

        wsa_result = findViewById(R.id.wsa_result_view);
        wsa_result.setMovementMethod(ScrollingMovementMethod.getInstance());

        btn_wsa_aging = findViewById(R.id.wsa_aging_btn);
        btn_wsa_aging.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label changes here at once, and the main handler sets it again when the
                // worker thread acts on the message.
                mStarted = !mStarted;
                if (mStarted) {
                    Log.d(TAG, "start aging");
                    String sCount = wsa_time_edit.getText().toString();
                    String sInterval = wsa_interval_edit.getText().toString();
                    // The fields are read at click time. An empty or non-numeric interval parses
                    // to 0, which startAgingTest then refuses.
                    mTargetTime = parseStringToInt(sCount);
                    mInterval = parseStringToInt(sInterval);
                    mHandler.sendEmptyMessage(MSG_START_WSA_AGING);
                    btn_wsa_aging.setText(BUTTON_AGING_STOP_TXT);
                } else {
                    Log.d(TAG, "stop aging");
                    mHandler.sendEmptyMessage(MSG_STOP_WSA_AGING);
                    btn_wsa_aging.setText(BUTTON_AGING_START_TXT);
                }
            }
        });

        btn_2g_wlan_tx = findViewById(R.id.wsa_2g_tx_btn);
        btn_2g_wlan_tx.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                m2gTxStarted = !m2gTxStarted;
                if (m2gTxStarted) {
                    Log.d(TAG, "start 2g wlan tx");
                    String txPower = wsa_txpower_edit.getText().toString();
                    // Both transmit buttons read the same power field into mTxPower, so the value
                    // from the last start click is the one used.
                    mTxPower = parseStringToInt(txPower);
                    mHandler.sendEmptyMessage(MSG_START_2G_WLAN_TX);
                } else {
                    Log.d(TAG, "stop 2g wlan tx");
                    mHandler.sendEmptyMessage(MSG_STOP_2G_WLAN_TX);
                }
            }
        });

        btn_5g_wlan_tx = findViewById(R.id.wsa_5g_tx_btn);
        btn_5g_wlan_tx.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                m5gTxStarted = !m5gTxStarted;
                if (m5gTxStarted) {
                    Log.d(TAG, "start 5g wlan tx");
                    String txPower = wsa_txpower_edit.getText().toString();
                    mTxPower = parseStringToInt(txPower);
                    mHandler.sendEmptyMessage(MSG_START_5G_WLAN_TX);
                } else {
                    Log.d(TAG, "stop 5g wlan tx");
                    mHandler.sendEmptyMessage(MSG_STOP_5G_WLAN_TX);
                }
            }
        });

        mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("handlerThread");
            mHandlerThread.start();
        }
        // Vendor calls, sleeps and alarm deliveries run one at a time on this thread. While a
        // transmit start sleeps for 3000 ms, any message queued behind it waits.
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "Handler msg:" + getMsgString(msg.what));
                switch (msg.what) {
                    case MSG_START_WSA_AGING:
                    startAgingTest();
                    break;
                    case MSG_STOP_WSA_AGING:
                    stopAgingTest();
                    break;
                    case MSG_START_2G_WLAN_TX:
                    start_11n_2g_chain0_mcs0_tx();
                    break;
                    case MSG_STOP_2G_WLAN_TX:
                    stop_11n_2g_chain0_mcs0_tx();
                    break;
                    case MSG_START_5G_WLAN_TX:
                    start_11ax_5g_chain0_mcs0_tx();
                    break;
                    case MSG_STOP_5G_WLAN_TX:
                    stop_11ax_5g_chain0_mcs0_tx();
                    break;
                    default:
                    Log.d(TAG, "Unknow msg.");
                    break;
                }
            }
        };
        // The no-argument constructor binds this handler to the looper of the thread running
        // onCreate, the UI thread. Only this handler touches views.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "MainHandler msg:" + getMsgString(msg.what));
                switch (msg.what) {
                    case MSG_START_WSA_AGING:
                    btn_wsa_aging.setText(BUTTON_AGING_STOP_TXT);
                    break;
                    case MSG_STOP_WSA_AGING:
                    btn_wsa_aging.setText(BUTTON_AGING_START_TXT);
                    break;
                    case MSG_START_2G_WLAN_TX:
                    btn_2g_wlan_tx.setText(BUTTON_2G_TX_STOP_TXT);
                    break;
                    case MSG_STOP_2G_WLAN_TX:
                    btn_2g_wlan_tx.setText(BUTTON_2G_TX_START_TXT);
                    break;
                    case MSG_START_5G_WLAN_TX:
                    btn_5g_wlan_tx.setText(BUTTON_5G_TX_STOP_TXT);
                    break;
                    case MSG_STOP_5G_WLAN_TX:
                    btn_5g_wlan_tx.setText(BUTTON_5G_TX_START_TXT);
                    break;
                    case MSG_SHOW_MSG:
                    wsa_result.setText((String) msg.obj);
                    break;
                    default:
                    Log.d(TAG, "Unknow msg.");
                }
            }
        };
    }

    /**
     * Aging still running when the screen goes ends with it, so the antenna stops switching and
     * the stop alarm is cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mStarted) {
            // The stop is posted to the shared handler thread, so it runs there after
            // super.onDestroy returns.
            mHandler.sendEmptyMessage(MSG_STOP_WSA_AGING);
        }
    }

    /**
     * Null, empty, non-numeric or out-of-range input gives 0. For example, "abc" and "3000000000"
     * both yield 0, while "-5" comes back as -5.
     */
    private int parseStringToInt(String value) {
        int ret = 0;
        try {
            ret = Integer.parseInt(value);
        } catch (Exception e) {
            Log.e(TAG, "parseStringToInt: " + e);
        }
        return ret;
    }

    /**
     * Only the log lines of both handlers use these names.
     */
    private String getMsgString(int msg) {
        String ret = "";
        switch (msg) {
            case MSG_START_WSA_AGING:
                ret = "MSG_START_WSA_AGING";
                break;
            case MSG_STOP_WSA_AGING:
                ret = "MSG_STOP_WSA_AGING";
                break;
            case MSG_START_2G_WLAN_TX:
                ret = "MSG_START_2G_WLAN_TX";
                break;
            case MSG_STOP_2G_WLAN_TX:
                ret = "MSG_STOP_2G_WLAN_TX";
                break;
            case MSG_START_5G_WLAN_TX:
                ret = "MSG_START_5G_WLAN_TX";
                break;
            case MSG_STOP_5G_WLAN_TX:
                ret = "MSG_STOP_5G_WLAN_TX";
                break;
            case MSG_SHOW_MSG:
                ret = "MSG_SHOW_MSG";
                break;
            default:
                ret = "Unknow";
                break;
        }
        return ret;
    }

    /**
     * The text is appended on the calling thread and rendered on the main thread through
     * MSG_SHOW_MSG, which carries a copy taken here, so the main thread never reads the builder.
     */
    private void showTestMsg(String str) {
        // Without a builder or a result view nothing is appended, so the text is dropped.
        if (testMsg == null || wsa_result == null) {
            Log.e(TAG, "maybe testMsg or wsa_result is null");
            return;
        }
        testMsg.append(str);
        mMainHandler.obtainMessage(MSG_SHOW_MSG, testMsg.toString()).sendToTarget();
    }

    /**
     * A new builder starts from the heading again. The view keeps the old text until the next
     * showTestMsg posts the new one.
     */
    private void clearTestMsg() {
        testMsg = new StringBuilder("Test result:\n");
    }

    private void startAgingTest() {
        // This drops a stop still queued behind this start, so it cannot end the run begun here.
        if (mHandler.hasMessages(MSG_STOP_WSA_AGING)) {
            mHandler.removeMessages(MSG_STOP_WSA_AGING);
        }
        // scheduleWithFixedDelay below refuses an interval of zero or less, which an empty or
        // non-numeric field yields: such a start ends at once and says why.
        if (mInterval <= 0) {
            showTestMsg("switch interval must be above 0 ms\n");
            stopAgingTest();
            return;
        }
        mAgingCount = 0;
        mStarted = true;
        // An earlier alarm is cancelled first, so only this run's deadline applies. For example,
        // mTargetTime 2 gives 2*60*60*1000 = 7,200,000 ms. A target of 0 sets an alarm for the
        // current time, which ends the run almost at once.
        cancelAgingTimer();
        // target time is given in hours
        scheduleAgingTimer(mTargetTime * 60 * 60 * 1000);
        showTestMsg("start Wifi ANT switch, please don't exit this app...\n");
        // The task starts at once, then waits mInterval ms between runs; mInterval is positive
        // here.
        mAgingExecutorService = Executors.newSingleThreadScheduledExecutor();
        // alternate between antenna mode 0 and 1 every interval
        mAgingExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // The task runs on the executor's own thread, not on mHandler. It writes the
                // current mode and then flips it, so the writes go 0, 1, 0, 1 when starting from
                // 0. Each write starts mInterval ms after the previous one finished.
                setWsaMode(mChainMode);
                mChainMode = (mChainMode+1)%2;
            }
        }, 0, mInterval, TimeUnit.MILLISECONDS);
    }

    private void stopAgingTest() {
        if (mHandler.hasMessages(MSG_START_WSA_AGING)) {
            mHandler.removeMessages(MSG_START_WSA_AGING);
        }
        // The main thread restores the start label. This covers the alarm stop, where no click
        // changed the label.
        mMainHandler.sendEmptyMessage(MSG_STOP_WSA_AGING);
        if (mAgingExecutorService != null) {
            // shutdown schedules no further runs but lets a running setWsaMode finish. Clearing
            // the field makes a repeated stop skip this step.
            mAgingExecutorService.shutdown();
            mAgingExecutorService = null;
        }
        showTestMsg("aging stop\n");
        mStarted = false;
        cancelAgingTimer();
    }

    /**
     * Returns false for any mode other than 0 or 1, or on RemoteException. Otherwise it returns
     * true on either path, including the OplusWifiManager one. The service is fetched again on
     * every call, so once per interval during aging.
     */
    private boolean setWsaMode(int mode) {
        Log.d(TAG, "setWsaMode value:" + mode);
        if (mode != 0 && mode != 1) {
            return false;
        }
        getOplusWifiService();
        try {
            // The handle is copied to a local, so the death recipient clearing the field between
            // the null check and the call cannot cause a NullPointerException.
            IOplusWifiService service = mOplusWifiService;
            if (service == null) {
                mOplusWifiManager.setWifiSmartAntennaAction(mode);
            } else {
                service.setWifiSmartAntennaAction(mode);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "setWsaMode exception:" + e);
            return false;
        }

        return true;
    }

    /**
     * Returns true at once. The work runs on a new thread that nobody waits for, so its result
     * reaches only the log, and the caller's "success" text does not come from it. The thread
     * calls changeConnectionMode and then setupFTMdaemon.
     */
    private boolean enterWlanTestMode() {
        getOplusWifiService();
        new Thread(() -> {
            OplusWifiServiceResult result;
            boolean ret = false;
            int mode = 5;
            try {
                if (mOplusWifiService == null) {
                   ret = mOplusWifiManager.changeConnectionMode(mode);
                } else {
                    result = new OplusWifiServiceResult("changeConnectionMode("+ mode +")");
                    result.setResult(mOplusWifiService.changeConnectionMode(mode));
                    ret = result.isSuccess();
                }
            } catch (RemoteException e) {
                Log.d(TAG, "changeConnectionMode exception: " + e);
            }
            try {
                // On the service path setupFTMdaemon's status overwrites ret. On the manager path
                // its return is not used, so the logged ret stays the changeConnectionMode result.
                if (mOplusWifiService == null) {
                   mOplusWifiManager.setupFTMdaemon();
                } else {
                    result = new OplusWifiServiceResult("setupFTMdaemon()");
                    result.setResult(mOplusWifiService.setupFTMdaemon());
                    ret = result.isSuccess();
                }
            } catch (RemoteException e) {
                Log.d(TAG, "setupFTMdaemon exception: " + e);
            }
            Log.d(TAG, "setupFTMdaemon results: " + ret);
        }).start();
        return true;
    }

    /**
     * Unlike enterWlanTestMode this call runs on the calling thread, so its result is the one the
     * stop message shows. It is false when a RemoteException is caught.
     */
    private boolean exitWlanTestMode() {
        getOplusWifiService();
        boolean ret = false;
        try {
            if (mOplusWifiService == null) {
                ret = mOplusWifiManager.resetConnectionMode();
            } else {
                OplusWifiServiceResult result = new OplusWifiServiceResult("resetConnectionMode()");
                result.setResult(mOplusWifiService.resetConnectionMode());
                ret = result.isSuccess();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "changeConnectionMode exception: " + e);
        }
        return ret;
    }

    /**
     * Clears the log, relabels the button and enters test mode. It then sends the first command,
     * sleeps 3000 ms on the handler thread and sends the transmit command. Each execMyFtmCommand
     * returns before its command runs, so the sleep is what spaces the two commands apart.
     */
    private void start_11n_2g_chain0_mcs0_tx() {
        clearTestMsg();
        mMainHandler.sendEmptyMessage(MSG_START_2G_WLAN_TX);
        boolean ret = enterWlanTestMode();
        showTestMsg("enter wlan test mode: " + (ret ? "success" : "fail") + "\n");
        String cmd = "-J -B phya";
        /* Wifi 2.4G single path transmission*/
        Log.d(TAG, "start_11n_2g_chain0_mcs0_tx command: " + cmd);
        showTestMsg("Tx start, excute cmd: "+ cmd + "\n");
        execMyFtmCommand(cmd);
        sleep(3000);
        // mTxPower goes in after -p. For example, a power of 15 gives "... -p 15 --dpdflag -t 3",
        // and an empty field gives "-p 0".
        cmd = "-J -a 1 --nss 1 -I 0 -f 2442 -M 1 -r 15 -X 00:03:7f:44:55:72 -Y 00:03:7f:44:55:71 -N 00:03:7f:44:55:73 -c 0 -p " + mTxPower + " --dpdflag -t 3";
        Log.d(TAG, "command: "+ cmd);
        showTestMsg("excute cmd: "+ cmd + "\n");
        execMyFtmCommand(cmd);
    }

    /**
     * Sends the stop command, then leaves test mode and reports the result of exitWlanTestMode.
     */
    private void stop_11n_2g_chain0_mcs0_tx() {
        String cmd = "-J -I 0 -t 0";
        mMainHandler.sendEmptyMessage(MSG_STOP_2G_WLAN_TX);
        Log.d(TAG, "command: "+ cmd);
        showTestMsg("Tx stop, excute cmd: "+ cmd + "\n");
        execMyFtmCommand(cmd);
        boolean ret = exitWlanTestMode();
        showTestMsg("exit wlan test mode: " + (ret ? "success" : "fail") + "\n");
    }

    /**
     * Follows the same steps as the 2g start, with its own two commands and the same 3000 ms pause
     * between them.
     */
    private void start_11ax_5g_chain0_mcs0_tx() {
        clearTestMsg();
        mMainHandler.sendEmptyMessage(MSG_START_5G_WLAN_TX);
        boolean ret = enterWlanTestMode();
        showTestMsg("enter wlan test mode: " + (ret ? "success" : "fail") + "\n");
        String cmd = "-J -B dbs";
        /* Wifi 5G single path transmission*/
        Log.d(TAG, "start_11ax_5g_chain0_mcs0_tx command: " + cmd);
        showTestMsg("Tx start, excute cmd: "+ cmd + "\n");
        execMyFtmCommand(cmd);
        sleep(3000);
        cmd = "-J  -I 0 --gI 2 --nss 1 --rateBw 8 -k 1  -r 15 -f 5180 -c 0 -p " + mTxPower + " -a 1 -X 00:03:7f:44:55:69 -Y 00:03:7f:44:55:68 -N 00:03:7f:44:55:70 -t 3";
        Log.d(TAG, "command: "+ cmd);
        showTestMsg("excute cmd: "+ cmd + "\n");
        execMyFtmCommand(cmd);
    }

    /**
     * Follows the same steps as the 2g stop, with its own stop command.
     */
    private void stop_11ax_5g_chain0_mcs0_tx() {
        String cmd = "-J -t 0";
        mMainHandler.sendEmptyMessage(MSG_STOP_5G_WLAN_TX);
        Log.d(TAG, "command: "+ cmd);
        showTestMsg("Tx stop, excute cmd: "+ cmd + "\n");
        execMyFtmCommand(cmd);
        boolean ret = exitWlanTestMode();
        showTestMsg("exit wlan test mode: " + (ret ? "success" : "fail") + "\n");
    }

    /**
     * Prefixes the command with "myftm " and sends it from a new thread, then returns true without
     * waiting. On the service path the result is logged only when hidlStatus is 0. On the manager
     * path the return value is discarded.
     */
    private boolean execMyFtmCommand(String cmd) {
        getOplusWifiService();
        new Thread(() -> {
            final String strExecCmd = "myftm " + cmd;
            Log.d(TAG, "start execCommand:" + strExecCmd);
            try {
                IOplusWifiService service = mOplusWifiService;
                if (service == null) {
                    mOplusWifiManager.executeDriverCommand(strExecCmd);
                } else {
                    service.executeDriverCommand(strExecCmd,
                        (hidlStatus, executionResult) -> {
                            if (hidlStatus == 0) {
                                Log.d(TAG, "mOplusWifiService myftm executionResult: " + executionResult);
                            }
                        });
                }
            } catch (RemoteException e) {
                Log.d(TAG, "mIOplusWifiRf exception: " + e);
            }
        }).start();
        return true;
    }

    /**
     * Blocks the calling thread, here the handler thread, for the given milliseconds. An interrupt
     * is printed and ends the wait early.
     */
    private void sleep(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the int status of one service call, where 0 means success. Construction logs
     * "entering" and setResult logs "leaving", so each call is bracketed in the log.
     */
    private static class OplusWifiServiceResult {
        private int mStatus;
        private String mValue;
        private String mMethodName;
        OplusWifiServiceResult(String methodName) {
            mMethodName = methodName;
            mStatus = 0;
            mValue = null;
            Log.d(TAG,"entering " + mMethodName);
        }
        public void setResult(int i, String value) {
            Log.d(TAG,"leaving " + mMethodName + " with result = " + value);
            mStatus = i;
            mValue = value;
        }
        public void setResult(int i) {
            Log.d(TAG,"leaving " + mMethodName);
            mStatus = i;
        }
        public boolean isSuccess() {
            return mStatus == 0;
        }
        public String getResult() {
            // The stored value is returned only on success. On any other status, or when only the
            // one-argument setResult was used, the result is null.
            return (isSuccess()) ? mValue : null;
        }
    }

    /**
     * Stores a new handle on every call, replacing the previous one, and links the death recipient
     * to it each time. A null from getService leaves the field null, so callers use
     * OplusWifiManager. A RemoteException also sets it to null. A NoSuchElementException leaves
     * the previous handle in place.
     */
    private void getOplusWifiService() {
        try {
            mOplusWifiService = IOplusWifiService.getService();
            if (mOplusWifiService != null)
                mOplusWifiService.linkToDeath(mOplusWifiDeathRecipient, 0);
        } catch (RemoteException e) {
            Log.d(TAG, "Failed to get IOplusWifiService as RemoteException " + e);
            mOplusWifiService = null;
        } catch (NoSuchElementException e) {
            Log.d(TAG, "Failed to get IOplusWifiService " + e);
        }
    }
}
