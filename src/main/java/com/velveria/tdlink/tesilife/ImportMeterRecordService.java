/*
 * Imports stored measurement records from a meter into the local database and reports each stage
 * to the app; the meter is reached over a classic or BLE Bluetooth connection, or in NFC mode
 * through tag data. A client binds, passes the connection, MAC address, modes and NFC tool through
 * the setters, then calls startImport, which runs ImportThread. The thread connects or waits for
 * NFC data, identifies the meter, reads records from index 0 until it reaches the one saved as the
 * last import, and hands them to ImportService. Every stage is posted as a MESSAGE_STATE code to
 * ImportHandler, which turns it into notification text, a broadcast and the static sLastState and
 * sLastMessage, and which unbinds the client on FINISH_IMPORT. After a successful import with the
 * AUTO_UPLOAD preference on, the handler binds UploadRecordService to start an upload.
 */
package com.velveria.tdlink.tesilife;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.TD4206;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.pclinklibrary.tool.NFCTool;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.exception.BluetoothNotEnabledException;
import com.velveria.tdlink.tesilife.exception.ConnectedDeviceNotCorrectException;
import com.velveria.tdlink.tesilife.exception.NeedSelectMeterException;
import com.velveria.tdlink.tesilife.exception.NoPairMeterException;
import com.velveria.tdlink.tesilife.model.MeterProfile;
import com.velveria.tdlink.tesilife.service.ImportService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.NotifyUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the settings of one import run, written through the setters and read by ImportThread, so
 * every setter the chosen mode relies on has to be called before startImport. Bluetooth mode needs
 * setMeterConnection and setMeterMACAddress; NFC modes need setNFCMode and setNFCToolObj.
 */
public class ImportMeterRecordService extends Service {
    private static final String TAG = "ImportMeterRecordService";
    /**
     * Bound to the thread that runs onCreate, so state messages posted by ImportThread are handled
     * there, away from the import thread.
     */
    private ImportHandler mImportHandler;
    /**
     * Runs on its own background HandlerThread; it only receives the bind message sent from
     * onBind.
     */
    private ServiceHandler mServiceHandler;
    private ImportThread mImportThread;
    private Looper mServiceLooper;
    private AndroidBluetoothConnection mMeterConnection;
    private BluetoothAdapter mLocalBluetoothAdapter;
    private String mMeterMACAddress;
    /**
     * Text of the last notification. showNotification writes it before sendBroadcast reads it, so
     * each broadcast carries the text for its own state.
     */
    private String mNotificationContent;
    private NotificationCompat.Builder mBuilder;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private ImportService mImportService;
    /**
     * Chooses LeConnect, LeDisconnect and LeListen over the classic calls, and forces a fresh
     * connection even in listen mode.
     */
    private boolean mBLEMode;
    /**
     * With classic Bluetooth and this set, the thread does not connect and uses mMeterConnection
     * in whatever state it is in.
     */
    private boolean mStartByListenMode;
    /**
     * 0 selects Bluetooth; 1 waits for NFC data that arriveNFCData turns into mMeter; 2 writes
     * mNFCPayload to a tag and waits for setNFCDataFinished.
     */
    private int mNFCMode;
    /**
     * Handed to NFCTool with both read and write intents.
     */
    private byte[] mNFCPayload;
    // Set by the NFC reader's thread while the import thread waits for them in a loop.
    private volatile boolean nfcDataFinished;
    private volatile boolean nfcDataFailed;
    /**
     * Block count reported by the NFC writer; setNFCMode resets it to 0.
     */
    private int nfcWritedBlock;
    /**
     * Written by arriveNFCData on another thread while ImportThread polls it, and set back to null
     * at the end of every run so a later read-mode import waits for new data.
     */
    private volatile AbstractMeter mMeter;
    /**
     * Connection the client registers so the service can unbind that client itself once
     * FINISH_IMPORT is handled.
     */
    private ServiceConnection mImportMeterRecordServiceConnection;
    private NFCTool mNFCToolObj;

    private final IBinder mBinder = new ImportBinder();

    public class ImportBinder extends Binder {
        public ImportMeterRecordService getService() {
            return ImportMeterRecordService.this;
        }
    }

    /**
     * Cleared in unBindService; a true value together with a registered connection is what lets
     * FINISH_IMPORT unbind the client.
     */
    public static boolean sBound = false;
    /**
     * Set at the start of ImportThread.run and cleared as the last step of its finally block;
     * startImport starts nothing while it is true.
     */
    public static boolean sImportThreadStarted = false;
    /**
     * Last state code handled by ImportHandler. The import thread's finally block reads it to
     * decide whether to send FINISH_IMPORT.
     */
    public static int sLastState = 0;
    public static String sLastMessage = "";
    /**
     * Code 0 goes to ServiceHandler; codes 1 to 20 go to ImportHandler, which maps each to a
     * broadcast action and a notification text, and also travel in the notification intent under
     * STATE.
     */
    public static final int MESSAGE_BIND_SERVICE = 0;
    public static final int MESSAGE_STATE_READY_START_IMPORT = 1;
    public static final int MESSAGE_STATE_NEED_TO_PAIR_DEVICE = 2;
    public static final int MESSAGE_STATE_UNKNOWN_EXCEPTION = 3;
    public static final int MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT = 4;
    public static final int MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT = 5;
    public static final int MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = 6;
    public static final int MESSAGE_STATE_EXCEED_RETRY_TIMES = 7;
    public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 8;
    public static final int MESSAGE_STATE_CONNECTING_METER = 9;
    public static final int MESSAGE_STATE_CONNECT_METER_SUCCESS = 10;
    public static final int MESSAGE_STATE_IMPORTING = 11;
    public static final int MESSAGE_STATE_IMPORT_SUCCESSFUL = 12;
    public static final int MESSAGE_STATE_NO_RECORD_TO_IMPORT = 13;
    public static final int MESSAGE_STATE_COMMUICATION_TIMEOUT = 14;
    public static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 15;
    public static final int MESSAGE_STATE_NFC_LISTEN = 16;
    public static final int MESSAGE_STATE_NFC_READ = 17;
    public static final int MESSAGE_STATE_NFC_WRITE = 18;
    public static final int MESSAGE_STATE_FINISH_IMPORT = 19;
    public static final int MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION = 20;
    public static final String START_BY_IMPORT_SERVICE = "START_BY_IMPORT_SERVICE";
    public static final String STATE = "STATE";
    public static final String IMPORT_MESSAGE = "IMPORT_MESSAGE";
    public static final String IMPORT_RECORDS = "IMPORT_RECORDS";
    /**
     * Once a notification has been shown while ImportActivity was not resumed, later states keep
     * updating it even after the activity resumes; it is reset when the import is finished and the
     * client unbound, and when ImportHandler is created.
     */
    public static boolean isShowNotify = false;

    /**
     * Holds the service through a WeakReference so queued messages do not keep a destroyed service
     * alive; a cleared reference makes the message a no-op.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<ImportMeterRecordService> mService;

        public ServiceHandler(Looper looper, ImportMeterRecordService service) {
            super(looper);
            mService = new WeakReference<ImportMeterRecordService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ImportMeterRecordService service = mService.get();

            if (service != null) {
                switch (msg.what) {
                    case MESSAGE_BIND_SERVICE:
                        Log.i(TAG, "bind import service");
                        break;
                }
            }

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The bind is logged on the background looper, and the binder is returned at once without
        // waiting for it.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = MESSAGE_BIND_SERVICE;
        mServiceHandler.sendMessage(msg);
        return mBinder;
    }

    @Override
    public void onCreate() {
        // HandlerThread.getLooper blocks until the started thread has prepared its looper, so
        // start must come first.
        HandlerThread thread = new HandlerThread("ImportMeterRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Opens the database and builds mImportService before anything else can use them.
        setInstance();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper, this);

        mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
        // Created without a Looper, so it attaches to the thread calling onCreate, the service's
        // main thread.
        mImportHandler = new ImportHandler(this);
    }

    /**
     * Each message runs three steps in a fixed order: showNotification computes the text and
     * stores it in mNotificationContent, sendBroadcast sends that text, and unBindService runs
     * only for FINISH_IMPORT. Swapping the first two would broadcast the previous state's text.
     */
    static class ImportHandler extends Handler {
        private final WeakReference<ImportMeterRecordService> mService;
        UploadRecordService mUploadRecordService;

        public ImportHandler(ImportMeterRecordService service) {
            mService = new WeakReference<ImportMeterRecordService>(service);
            // Each new service instance starts with no notification shown.
            isShowNotify = false;
        }

        public void handleMessage(Message msg) {

            if (msg != null && mService != null) {
                ImportMeterRecordService service = mService.get();
                if (service != null) {
                    showNotification(msg, service);
                    sendBroadcast(msg, service);
                    unBindService(msg, service);
                }
            }

        }

        /**
         * Maps the state code to an action string. A code with no case, such as 0, still produces
         * a broadcast, only without an action.
         */
        private void sendBroadcast(Message msg, ImportMeterRecordService service) {
            Intent i = new Intent();
            // Already holds the text set by showNotification for this same message, since that
            // step runs first.
            String importMessage = service.mNotificationContent;

            switch (msg.what) {
                case MESSAGE_STATE_READY_START_IMPORT:
                    i.setAction("com.velveria.tdlink.tesilife.READY_START_IMPORT");
                    break;
                case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
                    i.setAction("com.velveria.tdlink.tesilife.NEED_TO_PAIR_DEVICE");
                    break;
                case MESSAGE_STATE_UNKNOWN_EXCEPTION:
                    i.setAction("com.velveria.tdlink.tesilife.UNKNOWN_EXCEPTION");
                    break;
                case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
                    i.setAction("com.velveria.tdlink.tesilife.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
                    break;
                case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
                    i.setAction("com.velveria.tdlink.tesilife.CONNECTED_METER_NOT_CORRECT");
                    break;
                case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
                    i.setAction("com.velveria.tdlink.tesilife.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
                    break;
                case MESSAGE_STATE_EXCEED_RETRY_TIMES:
                    i.setAction("com.velveria.tdlink.tesilife.EXCEED_RETRY_TIMES");
                    break;
                case MESSAGE_STATE_CONNECTING_METER:
                    i.setAction("com.velveria.tdlink.tesilife.CONNECTING_METER");
                    break;
                case MESSAGE_STATE_CONNECT_METER_SUCCESS:
                    i.setAction("com.velveria.tdlink.tesilife.CONNECT_METER_SUCCESS");
                    break;
                case MESSAGE_STATE_IMPORTING:
                    i.setAction("com.velveria.tdlink.tesilife.IMPORTING");
                    break;
                case MESSAGE_STATE_IMPORT_SUCCESSFUL:
                    i.setAction("com.velveria.tdlink.tesilife.IMPORT_SUCCESSFUL");
                    break;
                case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
                    i.setAction("com.velveria.tdlink.tesilife.NO_RECORD_TO_IMPORT");
                    break;
                case MESSAGE_STATE_COMMUICATION_TIMEOUT:
                    i.setAction("com.velveria.tdlink.tesilife.COMMUICATION_TIMEOUT");
                    break;
                case MESSAGE_STATE_NOT_SUPPORT_METER:
                    i.setAction("com.velveria.tdlink.tesilife.NOT_SUPPORT_METER");
                    break;
                case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
                    i.setAction("com.velveria.tdlink.tesilife.NOT_SUPPORT_BLUETOOTH");
                    break;
                case MESSAGE_STATE_NFC_LISTEN:
                    i.setAction("com.velveria.tdlink.tesilife.NFC_LISTEN");
                    break;
                case MESSAGE_STATE_NFC_READ:
                    i.setAction("com.velveria.tdlink.tesilife.NFC_READ");
                    break;
                case MESSAGE_STATE_NFC_WRITE:
                    i.setAction("com.velveria.tdlink.tesilife.NFC_WRITE");
                    break;
                case MESSAGE_STATE_FINISH_IMPORT:
                    i.setAction("com.velveria.tdlink.tesilife.FINISH_IMPORT");
                    break;
                case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
                    i.setAction("com.velveria.tdlink.tesilife.BT_NOT_ENABLED_EXCEPTION");
                    break;

            }

            // The receiver gets the text under IMPORT_MESSAGE, for example the import-successful
            // string for state 12.
            i.putExtra(IMPORT_MESSAGE, importMessage);
            service.getApplicationContext().sendBroadcast(i);
        }

        /**
         * Picks the text for each state, shows or updates the notification, and records the text
         * and code in the shared fields. A code with no case gets an empty text.
         */
        private void showNotification(Message msg, ImportMeterRecordService service) {
            String importTitle = service.getString(R.string.import_title);
            String importContent = "";
            switch (msg.what) {
                case MESSAGE_STATE_READY_START_IMPORT:
                    importContent = service.getString(R.string.import_process_ready_to_import);
                    break;
                case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
                case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
                case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
                case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
                    importContent = service.getString(R.string.confirm_pairing_and_selected_list);
                    break;
                case MESSAGE_STATE_UNKNOWN_EXCEPTION:
                case MESSAGE_STATE_EXCEED_RETRY_TIMES:
                case MESSAGE_STATE_COMMUICATION_TIMEOUT:
                case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
                    // The failure text depends on the mode: 1 gives the NFC read timeout text, any
                    // other nonzero value the write timeout text, and 0 the hint to check
                    // Bluetooth.
                    if(mService.get().mNFCMode != 0)
                    {
                        if(mService.get().mNFCMode == 1)
                        {
                            importContent = service.getString(R.string.nfc_read_timeout);
                        }else{
                            importContent = service.getString(R.string.nfc_write_timeout);
                        }
                    }else{
                        importContent = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
                    }
                    break;
                case MESSAGE_STATE_NOT_SUPPORT_METER:
                    importContent = service.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library);
                    break;
                case MESSAGE_STATE_CONNECTING_METER:
                    importContent = service.getString(R.string.import_process_connecting_meter);
                    break;
                case MESSAGE_STATE_IMPORTING:
                    // The count arrives in the message bundle and serves as both the plural
                    // quantity and the format argument; for 3 records the plural form for 3 is
                    // filled with 3.
                    int importRecord = msg.getData().getInt(IMPORT_RECORDS);
                    importContent = service.getResources().getQuantityString(R.plurals.importing, importRecord, importRecord);
                    break;
                case MESSAGE_STATE_IMPORT_SUCCESSFUL:
                    importContent = service.getString(R.string.import_successful);
                    // An NFC write that finishes also posts IMPORT_SUCCESSFUL, so with AUTO_UPLOAD
                    // on it starts an upload as well.
                    if (getAutoUploadSW(service)) startUpload();
                    break;
                case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
                    importContent = service.getString(R.string.import_successful_no_record_to_import);
                    break;
                case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
                    importContent = service.getString(R.string.android_device_not_support_bluetooth);
                    break;
                case MESSAGE_STATE_NFC_LISTEN:
                    importContent = service.getString(R.string.nfc_listen);
                    break;
                case MESSAGE_STATE_NFC_READ:
                    importContent = service.getString(R.string.nfc_read);
                    break;
                case MESSAGE_STATE_NFC_WRITE:
                    importContent = service.getString(R.string.nfc_write);
                    break;
                case MESSAGE_STATE_FINISH_IMPORT:
                    // In write mode the final text is the write-finished string; otherwise the
                    // previous state's text is kept, so the last notification repeats, for
                    // example, import successful.
                    if(mService.get().mNFCMode == 2)
                    {
                        importContent = service.getString(R.string.nfc_write_finish);
                    }else{
                        importContent = service.mNotificationContent;
                    }
                    break;

            }

            // When ImportActivity is not resumed the notification is always shown and the flag
            // set. When it is resumed, the notification is updated only if one was already shown
            // during this import.
            if (!ImportActivity.sOnResume) {
                if (!isShowNotify) {
                    isShowNotify = true;
                }
                service.showNotification(importTitle, importContent, msg);
            } else {
                if (isShowNotify) {
                    service.showNotification(importTitle, importContent, msg);
                }
            }

            // Stored after the notification so sendBroadcast, and any later reader of sLastState
            // and sLastMessage, see this state.
            service.mNotificationContent = importContent;
            sLastState = msg.what;
            sLastMessage = importContent;

        }

        /**
         * Unbinding the client's connection may lead Android to call onUnbind once no client is
         * left bound.
         */
        private void unBindService(Message msg, ImportMeterRecordService service) {
            if (msg.what == MESSAGE_STATE_FINISH_IMPORT && sBound && service.mImportMeterRecordServiceConnection != null) {
                service.getApplicationContext().unbindService(service.mImportMeterRecordServiceConnection);
                sBound = false;
                isShowNotify = false;
            }
        }

        private void startUpload() {
            // An upload left in its finish state is cleared and unbound first. bindUploadService
            // skips binding while UploadRecordService.sBound is true, so without this no new
            // upload would start.
            if (UploadRecordService.sLastState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD) {
                UploadRecordService.sLastState = 0;
                UploadRecordService.sLastMessage = "";
                unbindUploadService();
            }
            bindUploadService();
        }

        /**
         * Skipped while UploadRecordService.sBound is true. BIND_AUTO_CREATE creates the upload
         * service if it is not running.
         */
        private void bindUploadService() {
            if (!UploadRecordService.sBound) {
                ImportMeterRecordService service = mService.get();
                Intent intent = new Intent(service, UploadRecordService.class);
                service.getApplicationContext().bindService(intent, mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        /**
         * On connect it marks the upload service bound and automatic, gives it this connection so
         * it can unbind itself, and starts the upload at once.
         */
        private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) service;
                mUploadRecordService = binder.getService();
                UploadRecordService.sBound = true;
                UploadRecordService.sAutoUpload = true;
                if (UploadRecordService.sBound) {
                    mUploadRecordService.setUploadRecordServiceConnection(this);
                    mUploadRecordService.startUpload();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                UploadRecordService.sBound = false;
                UploadActivity.sStartUpload = false;
                UploadRecordService.sAutoUpload = false;
            }
        };

        /**
         * mUploadRecordService is set only after this handler's connection has connected, so an
         * upload bound elsewhere is not unbound here.
         */
        private void unbindUploadService() {
            if (UploadRecordService.sBound && mUploadRecordService != null) {
                mUploadRecordService.getApplicationContext().unbindService(mUploadRecordServiceConnection);
                UploadRecordService.sBound = false;
                UploadRecordService.sAutoUpload = false;
            }
        }

        /**
         * The stored value goes through toString and Boolean.valueOf, so only a value whose text
         * is "true", in any letter case, enables auto upload; a missing key gives false.
         */
        private Boolean getAutoUploadSW(ImportMeterRecordService service) {
            return Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(service.getApplicationContext(),
                    "AUTO_UPLOAD", false).toString());
        }
    }

    /**
     * Must be set before FINISH_IMPORT is handled, or the client stays bound after the import.
     */
    public void setImportMeterRecordServiceConnection(ServiceConnection importMeterRecordServiceConnection) {
        mImportMeterRecordServiceConnection = importMeterRecordServiceConnection;
    }

    public void setMeterConnection(AndroidBluetoothConnection meterConnection) {
        mMeterConnection = meterConnection;
    }

    public void setMeterMACAddress(String meterMACAddress) {
        mMeterMACAddress = meterMACAddress;
    }

    public void setStartByListenMode(boolean startByListenMode) {
        mStartByListenMode = startByListenMode;
    }

    public void setBLEMode(boolean BLEMode) {
        mBLEMode = BLEMode;
    }

    /**
     * Clears the finish and fail flags so a new NFC session does not see the previous session's
     * result.
     */
    public void setNFCMode(int NFCMode)
    {
        mNFCMode = NFCMode;
        nfcWritedBlock = 0;
        nfcDataFailed = false;
        nfcDataFinished = false;
    }

    public void setNFCPayload(byte[] payload)
    {
        mNFCPayload = payload;
    }

    public void setNFCToolObj(NFCTool obj)
    {
        mNFCToolObj = obj;
    }

    /**
     * Called with the words read from the tag. With len 0 or less mMeter stays unchanged, and a
     * read-mode import keeps waiting until its 30-second timeout.
     */
    public void arriveNFCData(int[] data, int len)
    {
        if(len > 0)
        {
            mMeter = new TD4206(data, len);
        }
    }

    public void setNFCData(int writedBlock)
    {
        nfcWritedBlock = writedBlock;
    }

    /**
     * In write mode this makes the waiting thread throw NotSupportMeterException. The surrounding
     * catch turns it into CommunicationTimeoutException, so the user sees the write timeout text.
     */
    public void setNFCDataFailed(int writedBlock)
    {
        nfcWritedBlock = writedBlock;
        nfcDataFailed = true;
    }

    /**
     * The write-mode wait loop stops when it sees this and reports IMPORT_SUCCESSFUL.
     */
    public void setNFCDataFinished()
    {
        nfcDataFinished = true;
    }

    /**
     * Acts only in read mode with the NFC tool ready, and setNFCToolObj must have been called
     * first. NFC_READ is posted before the intent reaches NFCTool.
     */
    public void onNewIntent (Intent intent)
    {
        if(mNFCToolObj.NFCReady()) {
            if (mNFCMode == 1) {
                mImportHandler.sendEmptyMessage(MESSAGE_STATE_NFC_READ);
                mNFCToolObj.onNewIntent(intent, mNFCMode, mNFCPayload);
            }
        }
    }

    /**
     * Write mode uses the tag, action and UID kept in MainActivity's static fields, then clears
     * them so a later write does not reuse the same tag.
     */
    private void onNewIntent()
    {
        if(mNFCMode == 2) {
            mImportHandler.sendEmptyMessage(MESSAGE_STATE_NFC_WRITE);
            mNFCToolObj.onNewIntent(MainActivity.sNFCTAG, MainActivity.sNFCAaction, MainActivity.sUid, mNFCPayload);
            MainActivity.sNFCAaction = "";
            MainActivity.sUid = null;
            MainActivity.sNFCTAG = null;
        }
    }

    public void startImport() {
        // The flag is set in run and cleared at the end of its finally block, so a call while an
        // import runs does nothing.
        if (!sImportThreadStarted) {
            mImportThread = new ImportThread();
            mImportThread.start();
            writeLog("start import thread");
        }
    }

    @Override
    public void onDestroy() {
        // Only stops the background looper; a running ImportThread is not stopped here.
        mServiceLooper.quit();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        writeLog("unbind import service");
        // Drops the reference only; the thread is not interrupted and finishes its run.
        stopImportThread();
        writeLog("import service done");
        return super.onUnbind(intent);
    }

    public void stopImportThread() {
        if (mImportThread != null) {
            mImportThread = null;
            writeLog("stop import thread");
        }
    }

    private void writeLog (String msg) {
    }

    private class ImportThread extends Thread {
        /**
         * Filled once on the thread that creates ImportThread from the saved times, with 07:00,
         * 08:00, 12:00, 18:00 and 23:00 as defaults, and passed to importMedicalRecords.
         */
        private Map<String, String> biologicalClockTimeMap = new HashMap<String, String>();

        public ImportThread() {
            biologicalClockTimeMap.put("GET_UP_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "GET_UP_TIME", "07:00")));
            biologicalClockTimeMap.put("BREAKFAST_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "BREAKFAST_TIME", "08:00")));
            biologicalClockTimeMap.put("LUNCH_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "LUNCH_TIME", "12:00")));
            biologicalClockTimeMap.put("DINNER_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "DINNER_TIME", "18:00")));
            biologicalClockTimeMap.put("SLEEP_TIME", String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "SLEEP_TIME", "23:00")));
        }

        public void run() {
            // Counts accepted records other than HCT; it is the number shown in the IMPORTING
            // progress.
            int importCount = 0;
            // Gives this thread its own message queue, which Looper.loop at the end of run empties.
            Looper.prepare();
            // Read once per run; it is passed to the import and stored in the meter profile.
            boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "DEMO_MODE", false).toString());
            sImportThreadStarted = true;
            List<AbstractRecord> medicalRecords = null;
            // Nothing runs, and no state message is sent, unless setMeterConnection was called or
            // the mode is NFC, which needs no Bluetooth connection.
            if (mMeterConnection != null || mNFCMode != 0) {
                try {

                    // Only the Bluetooth mode needs Bluetooth switched on. With no adapter at all,
                    // the check is skipped.
                    if ( (mNFCMode == 0) && (mLocalBluetoothAdapter != null) && (!mLocalBluetoothAdapter.isEnabled()) ){
                        throw new BluetoothNotEnabledException();
                    }
                    // Both states are sent in every mode, NFC included, before any connection is
                    // made.
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_READY_START_IMPORT);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTING_METER);
                    boolean needToConnectMeter = false;
                    if(mNFCMode != 0) // NFC mode
                    {
                        if(mNFCMode == 1)
                        {
                            // When the tool is not ready nothing listens, and the read wait below
                            // ends with a timeout after 30 seconds.
                            if(mNFCToolObj.NFCReady()) {
                                mImportHandler.sendEmptyMessage(MESSAGE_STATE_NFC_LISTEN);
                                mNFCToolObj.startListen();
                            }
                        }else{
                            onNewIntent();
                        }
                    }else{
                        // In Bluetooth mode a connection is made unless classic listen mode is
                        // active or getState() already returns 3 or 4; BLE mode always connects
                        // from any other state.
                        if ((!mStartByListenMode || mBLEMode) && mMeterConnection.getState() != 4 && mMeterConnection.getState() != 3) {
                            needToConnectMeter = true;
                        }
                    }

                    if (needToConnectMeter) {
                        // An empty or null MAC address ends in NeedSelectMeterException, which the
                        // outer catch reports as NEED_TO_SELECT_ONE_METER_TO_IMPORT.
                        if (!TextUtils.isEmpty(mMeterMACAddress)) {
                            // get BluetoothDevice by MAC ADDRESS
                            BluetoothDevice device = BluetoothUtil.getPairedDevice(mMeterMACAddress);
                            // connect to the BluetoothDevice, then wait until the connection state is connected
                            if (mBLEMode) {
                                mMeterConnection.LeConnect(getApplicationContext(), device);
                            } else {
                                mMeterConnection.connect(device);
                            }
                            // Polls with no pause until getState() returns 3; if 10000 ms pass
                            // first, CommunicationTimeoutException reports COMMUICATION_TIMEOUT.
                            // In BLE mode LeConnected is called once state 3 is seen.
                            long startConnectTime = System.currentTimeMillis();
                            do { // block waiting for meter connection
                                if (mMeterConnection.getState() == 3) {
                                    if (mBLEMode) mMeterConnection.LeConnected(device);
                                    break;
                                }
                                long conntectTime = System.currentTimeMillis();
                                if (conntectTime - startConnectTime > 10000) {
                                    throw new CommunicationTimeoutException();
                                }
                            } while (true);
                        } else {
                            throw new NeedSelectMeterException();
                        }
                    }

                    // try to detect connected device use MeterManager
                    try {
                        if(mNFCMode != 0) // NFC mode
                        {
                            if(mNFCMode == 1)
                            {
                                // Read mode polls mMeter, which arriveNFCData sets from another
                                // thread, for up to 30000 ms.
                                long startConnectTime = System.currentTimeMillis();
                                do {
                                    if (mMeter != null) {
                                        break;
                                    }else{
                                        long conntectTime = System.currentTimeMillis();
                                        if (conntectTime - startConnectTime > 30000) {
                                            throw new CommunicationTimeoutException();
                                        }
                                    }
                                } while (true);
                            }else{
                                long startConnectTime = System.currentTimeMillis();
                                // Write mode polls the volatile flags set by the NFC writer. The
                                // fail flag is checked only while the 30-second limit has not
                                // passed.
                                do { // block waiting for write finish
                                    if (nfcDataFinished) {
                                        if(mNFCToolObj != null && mNFCToolObj.NFCReady()) mNFCToolObj.stopListen();
                                        mImportHandler.sendEmptyMessage(MESSAGE_STATE_IMPORT_SUCCESSFUL);
                                        Thread.sleep(1000);
                                        break;
                                    }else {
                                        long conntectTime = System.currentTimeMillis();
                                        if (conntectTime - startConnectTime > 30000) {
                                            throw new CommunicationTimeoutException();
                                        }else if(nfcDataFailed){
                                            throw new NotSupportMeterException();
                                        }
                                    }
                                } while (true);
                            }
                        }else{
                            mMeter = MeterManager.detectConnectedMeter(mMeterConnection);
                        }

                        // In write mode mMeter stays null, which is expected and not an error.
                        if ( (mMeter == null) && (mNFCMode != 2) ) {
                            throw new NotSupportMeterException();
                        }
                    } catch (Exception e) {
                        throw new CommunicationTimeoutException();
                    }

                    // Write mode skips all record handling; it has already posted
                    // IMPORT_SUCCESSFUL.
                    if(mNFCMode != 2){
                        mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_METER_SUCCESS);

                        // The meter clock is set only over Bluetooth.
                        if(mNFCMode == 0) {
                            // setting system clock
                            mMeter.setSystemClock(new Date());
                        }

                        boolean isFirstTimeImport = false;
                        String deviceType;
                        String deviceId;
                        String lastImportRawDataFromMeter = null;
                        // Index into PCLinkLibraryEnum.User. It is normally 1; for device type
                        // "3261" it is the saved REGISTER_EXTENSION plus one, so a saved 2 selects
                        // User.values()[3].
                        int extension = 0;

                        if(mNFCMode != 0) // NFC mode
                        {
                            deviceType = String.valueOf(((TD4206) mMeter).getModelNo());
                            deviceId = String.valueOf(((TD4206) mMeter).getSN());
                        }else{
                            // get device type and id
                            deviceType = mMeter.getDeviceModel().getProjectCode();
                            deviceId = mMeter.getSerialNumberRecord().getSerialNumber();
                        }

                        // Cleared to "" only after a successful import below, so a failed run
                        // leaves this serial number stored under METER.
                        SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(), "METER", deviceId);
                        if (deviceType.equals("3261")) {
                            extension = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "REGISTER_EXTENSION", 0).toString());
                        }
                        ++extension;

                        int totalRecord = 0;
                        if(mNFCMode != 0) // NFC mode
                        {
                            totalRecord = ((TD4206) mMeter).getStorageNumberAndNewestIndex().getStorageNumber();
                            // NFC meters get a key of "TD4206" plus the serial, for example
                            // "TD4206" + "1234", used as the profile key instead of a MAC address.
                            mMeterMACAddress = "TD4206" + deviceId;
                        }else{
                            totalRecord = mMeter.getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User.values()[extension]).getStorageNumber();
                        }
                        // No profile for this key marks a first import and creates the profile, so
                        // every record on the meter is taken.
                        int meterProfileCount = mImportService.findMeterProfileCount(mMeterMACAddress);
                        if (meterProfileCount == 0) {
                            isFirstTimeImport = true;
                            mImportService.insertMeterProfile(mMeterMACAddress, deviceType, deviceId);
                        }
                        // read storage data
                        if (totalRecord > 0) {


                            MeterProfile meterProfile = mImportService.findImportMeterProfile(mMeterMACAddress);

                            medicalRecords = new ArrayList<AbstractRecord>();
                            // Walks from index 0, the newest record, and stops at the first record
                            // whose raw data matches the saved last import. If that match is at
                            // index 2, only indices 0 and 1 are examined. In NFC mode a null
                            // record also ends the walk.
                            for (int i = 0; i < totalRecord; i++) {

                                // get storage data record by index
                                AbstractRecord meterRecord = null;
                                if(mNFCMode != 0) // NFC mode
                                {
                                    meterRecord = ((TD4206) mMeter).getStorageDataRecord(i);
                                    if (meterRecord == null) break;
                                }else{
                                    meterRecord = mMeter.getStorageDataRecord(i, PCLinkLibraryEnum.User.values()[extension]);
                                }
                                // Taken from index 0 whatever its type, so the marker saved after
                                // a successful import is the meter's newest record.
                                if (i == 0) { // keep the newest record's raw data as the import marker
                                    lastImportRawDataFromMeter = meterRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString();
                                }

                                boolean isNeedToImport = false;
                                if (isFirstTimeImport) { // new device need import all record
                                    isNeedToImport = true;
                                } else if ((meterProfile != null) && (meterProfile.getLastImport() == null)) {
                                    isNeedToImport = true;
                                } else {
                                    String lastImportRawData = new String(meterProfile.getLastImport());
                                    if (lastImportRawData.equals(meterRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString())) {
                                        break;
                                    } else {
                                        isNeedToImport = true;
                                    }
                                }

                                if (isNeedToImport) { // need to import
                                    // Only these record types are collected; others are skipped
                                    // but still count as examined and can still end the walk by
                                    // matching the marker.
                                    if (meterRecord instanceof BloodGlucoseRecord || meterRecord instanceof HCTRecord || meterRecord instanceof KTRecord || meterRecord instanceof HBRecord || meterRecord instanceof LACRecord || meterRecord instanceof UARecord || meterRecord instanceof CHOLRecord) {

                                        medicalRecords.add(meterRecord);
                                        // HCT records are imported but not counted; 3 glucose
                                        // records and 1 HCT record give progress up to 3 with 4
                                        // records in the list.
                                        if (!(meterRecord instanceof HCTRecord)) {
                                            importCount++;
                                            Message msg = mImportHandler.obtainMessage(MESSAGE_STATE_IMPORTING);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt(IMPORT_RECORDS, importCount);
                                            msg.setData(bundle);
                                            mImportHandler.sendMessage(msg);

                                            // In NFC mode each counted record adds a 100 ms pause.
                                            if(mNFCMode != 0) // NFC mode
                                            {
                                                try { Thread.sleep(100); }catch (Exception e) {}
                                            }

                                        }
                                    }
                                }

                            }
                            if ( (medicalRecords != null) && (medicalRecords.size() > 0)) {
                                // Looks the profile up again if the first lookup returned null.
                                if (meterProfile == null) {
                                    meterProfile = mImportService.findImportMeterProfile(mMeterMACAddress);
                                }
                                TDLinkEnum.ImportStatus importStatus = mImportService.importMedicalRecords(getApplicationContext(), medicalRecords, meterProfile, biologicalClockTimeMap, isDemo, extension);

                                // remember the newest imported record
                                if (importStatus.equals(TDLinkEnum.ImportStatus.ImportSuccess)) {
                                    SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(), "METER", "");
                                    meterProfile.setLastImport(lastImportRawDataFromMeter.getBytes());
                                    meterProfile.setIsDemo((isDemo) ? 1 : 0);
                                    mImportService.updateMeterProfile(meterProfile);
                                    NotifyUtils.showLogicTips(getApplicationContext());
                                }
                            }
                        }
                        // The state depends only on whether records were collected, not on
                        // importStatus. With totalRecord 0 the list stays null and
                        // NO_RECORD_TO_IMPORT is sent.
                        if ((medicalRecords != null) && (medicalRecords.size() > 0)) {
                            mImportHandler.sendEmptyMessage(MESSAGE_STATE_IMPORT_SUCCESSFUL);
                        } else {
                            mImportHandler.sendEmptyMessage(MESSAGE_STATE_NO_RECORD_TO_IMPORT);
                        }
                    }

                } catch (NoPairMeterException e) {
                    Log.e(TAG, "NoPairMeterException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_NEED_TO_PAIR_DEVICE);
                } catch (NeedSelectMeterException e) {
                    Log.e(TAG, "NeedSelectMeterException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
                } catch (ConnectedDeviceNotCorrectException e) {
                    Log.e(TAG, "ConnectedDeviceNotCorrectException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT);
                } catch (AndroidDeviceBluetoothUtilException e) {
                    Log.e(TAG, "AndroidDeviceBluetoothUtilException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
                } catch (ExceedRetryTimesException e) {
                    Log.e(TAG, "ExceedRetryTimesException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_EXCEED_RETRY_TIMES);
                } catch (NotSupportMeterException e) {
                    Log.e(TAG, "NotSupportMeterException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                } catch (CommunicationTimeoutException e) {
                    Log.e(TAG, "CommunicationTimeoutException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_COMMUICATION_TIMEOUT);
                } catch (NotSupportBluetoothException e) {
                    Log.e(TAG, "NotSupportBluetoothException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
                } catch (MeterCmdWrongException e) {
                    Log.e(TAG, "MeterCmdWrongException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
                } catch (BluetoothNotEnabledException e) {
                    Log.e(TAG, "BluetoothNotEnabledException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION);
                } catch (Exception e) {
                    Log.e(TAG, "unknown exception", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
                }   finally {
                    // NFC modes stop listening; in Bluetooth mode the meter is turned off only
                    // while getState() returns 3 or 4 and a meter was detected.
                    if(mNFCMode != 0) // NFC mode
                    {
                        if(mNFCToolObj != null && mNFCToolObj.NFCReady()) mNFCToolObj.stopListen();
                    }else{
                        if (mMeterConnection != null && mMeter != null) {
                            if (mMeterConnection.getState() == 3 || mMeterConnection.getState() == 4) {
                                mMeter.turnOffMeterOrBluetooth(0);
                            }
                        }
                    }

                    // Disconnecting and listening again happen only with a connection set and
                    // Bluetooth switched on. In classic mode a BLE disconnect follows when the
                    // device supports BLE.
                    if (mMeterConnection != null && mLocalBluetoothAdapter != null && mLocalBluetoothAdapter.isEnabled()) {
                        if(mNFCMode == 0)
                        {
                            if (mBLEMode) {
                                mMeterConnection.LeDisconnect();
                            } else {
                                mMeterConnection.disconnect();
                                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                    mMeterConnection.LeDisconnect();
                                }
                            }
                        }

                        // Listening restarts only once getState() returns 0; in BLE mode it waits
                        // 5 seconds before LeListen.
                        if (mMeterConnection.getState() == 0) {
                            if (mBLEMode) {
                                try { Thread.sleep(5000); }catch (Exception e) {}
                                mMeterConnection.LeListen();

                            } else {
                                mMeterConnection.listen();
                                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                    mMeterConnection.LeListen();
                                }
                            }
                        }

                    }

                    // Cleared so a later read-mode run waits for fresh data instead of reusing
                    // this meter.
                    mMeter = null;
                    try { Thread.sleep(200); }catch (Exception e) {}
                    // sLastState is written by ImportHandler on the service's main thread, so this
                    // sees a state only after the handler has processed it. Failure states send no
                    // FINISH_IMPORT, so the client stays bound.
                    if ((sLastState == MESSAGE_STATE_IMPORT_SUCCESSFUL) || (sLastState == MESSAGE_STATE_NO_RECORD_TO_IMPORT)) {
                        mImportHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_IMPORT);
                    }

                    // Cleared last, after the cleanup above, so startImport cannot start a new
                    // thread while this one is still cleaning up.
                    sImportThreadStarted = false;

                }
            }
            // Quitting first lets the loop hand on what is already queued and end with the import.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    /**
     * Uses one fixed id, so each state replaces the same notification. Tapping it opens
     * ImportActivity with START_BY_IMPORT_SERVICE and the state code, and FLAG_UPDATE_CURRENT
     * replaces those extras with the latest state.
     */
    private void showNotification(String contentTitle, String contentText, Message msg) {
        int id = 13872013;
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
        mBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(this, ImportActivity.class);
        resultIntent.putExtra(START_BY_IMPORT_SERVICE, true);
        resultIntent.putExtra(STATE, msg.what);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ImportActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentText(contentText);
        // Every state except FINISH_IMPORT shows an indeterminate progress bar.
        if (msg.what != MESSAGE_STATE_FINISH_IMPORT) {
            mBuilder.setProgress(0, 0, true);
        }
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Runs from onCreate. The demo flag is read once here, so ImportService keeps the value it had
     * when the service was created, while ImportThread reads the flag again on each run.
     */
    private void setInstance() {
        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "DEMO_MODE", false).toString());
        mDbHelper = DbHelper.getDbHelper(getApplicationContext());
        mDb = mDbHelper.openDb();
        mImportService = new ImportService(mDb, isDemo, getApplicationContext());
    }
}
