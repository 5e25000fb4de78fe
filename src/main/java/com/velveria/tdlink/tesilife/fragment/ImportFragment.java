/*
 * Runs a meter record import on a full-screen dialog: onStart reads the meter and NFC settings
 * from the arguments, registers ImportReceiver and calls startImport, which binds
 * ImportMeterRecordService. When the binding connects, the connection callback hands the settings,
 * the meter connection and (in NFC mode) an NFCTool to the service, starts the service's import
 * and tells the host activity. Progress and errors come back as broadcasts. ImportReceiver shows
 * them as text, opens AlertDialogFragment, or calls onImportFinished. Static flags on
 * ImportMeterRecordService (sBound, sLastState, sLastMessage) and ImportActivity.sStartImport are
 * shared with the service and activity, so they must be kept in step with the real binding.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.tool.NFCTool;
import com.velveria.pclinklibrary.util.NFCUtil;
import com.velveria.tdlink.tesilife.ImportActivity;
import com.velveria.tdlink.tesilife.ImportMeterRecordService;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.interfaces.OnImportListener;
import com.velveria.tdlink.tesilife.util.GuiUtils;

public class ImportFragment extends FullScreenDialogFragmentBase {

    /**
     * Broadcast actions that registerImportReceiver subscribes to; ImportReceiver reads the text
     * to show from each one's IMPORT_MESSAGE extra.
     */
    public static final String INTENT_NEED_TO_PAIR_DEVICE = "com.velveria.tdlink.tesilife.NEED_TO_PAIR_DEVICE";
    public static final String INTENT_UNKNOWN_EXCEPTION = "com.velveria.tdlink.tesilife.UNKNOWN_EXCEPTION";
    public static final String INTENT_READY_START_IMPORT = "com.velveria.tdlink.tesilife.READY_START_IMPORT";
    public static final String INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT = "com.velveria.tdlink.tesilife.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
    public static final String INTENT_CONNECTED_METER_NOT_CORRECT = "com.velveria.tdlink.tesilife.CONNECTED_METER_NOT_CORRECT";
    public static final String INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = "com.velveria.tdlink.tesilife.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
    public static final String INTENT_EXCEED_RETRY_TIMES = "com.velveria.tdlink.tesilife.EXCEED_RETRY_TIMES";
    public static final String INTENT_CONNECTING_METER = "com.velveria.tdlink.tesilife.CONNECTING_METER";
    public static final String INTENT_CONNECT_METER_SUCCESS = "com.velveria.tdlink.tesilife.CONNECT_METER_SUCCESS";
    public static final String INTENT_NFC_LISTEN = "com.velveria.tdlink.tesilife.NFC_LISTEN";
    public static final String INTENT_NFC_READ = "com.velveria.tdlink.tesilife.NFC_READ";
    public static final String INTENT_NFC_WRITE = "com.velveria.tdlink.tesilife.NFC_WRITE";
    public static final String INTENT_IMPORTING = "com.velveria.tdlink.tesilife.IMPORTING";
    public static final String INTENT_NO_RECORD_TO_IMPORT = "com.velveria.tdlink.tesilife.NO_RECORD_TO_IMPORT";
    public static final String INTENT_IMPORT_SUCCESSFUL = "com.velveria.tdlink.tesilife.IMPORT_SUCCESSFUL";
    public static final String INTENT_FINISH_IMPORT = "com.velveria.tdlink.tesilife.FINISH_IMPORT";
    public static final String INTENT_NOT_SUPPORT_BLUETOOTH = "com.velveria.tdlink.tesilife.NOT_SUPPORT_BLUETOOTH";
    public static final String INTENT_BT_NOT_ENABLED_EXCEPTION = "com.velveria.tdlink.tesilife.BT_NOT_ENABLED_EXCEPTION";
    public static final String INTENT_COMMUICATION_TIMEOUT = "com.velveria.tdlink.tesilife.COMMUICATION_TIMEOUT";
    public static final String INTENT_NOT_SUPPORT_METER = "com.velveria.tdlink.tesilife.NOT_SUPPORT_METER";
    
	private static final String TAG = "ImportFragment";
	/**
	 * Host activity, cast in onAttach; used to get the meter connection and to report start, alert
	 * and finish.
	 */
	private OnImportListener mCallBack;
	/**
	 * Null until onServiceConnected runs, so anything that calls into the service must wait for
	 * the binding.
	 */
	private ImportMeterRecordService mImportMeterRecordService;
    /**
     * Null whenever the receiver is not registered, which lets unregisterImportReceiver be called
     * more than once.
     */
    private BroadcastReceiver mImportReceiver;
    private ImageView mImportCircle;
    private TextView mProcessDescription;
    private RelativeLayout mRootView;
    private String mMeterMACAddress;
    private NFCTool mNFCToolObj;
    private boolean mStartByListenMode;
    private boolean mBLEMode;
    private byte[] mNFCPayload;
    private int mNFCMode;
    /**
     * Taken from the activity in startImport and passed to the service once it connects.
     */
    private AndroidBluetoothConnection mMeterConnection;
    /**
     * Forwards every NFC callback straight to the service; it only reaches NFCTool in initNFC,
     * which runs after the service field is set.
     */
    private NFCUtil.onResult mOnResult = new NFCUtil.onResult() {
        @Override
        public void getData(int[] data, int c) {
            mImportMeterRecordService.arriveNFCData(data, c);
        }

        @Override
        public void setData(int id) {
            mImportMeterRecordService.setNFCData(id);
        }

        @Override
        public void setDataFailed(int id) {
            mImportMeterRecordService.setNFCDataFailed(id);
        }

        @Override
        public void setDataFinished() {
            mImportMeterRecordService.setNFCDataFinished();
        }
    };
    
    /**
     * 除了HOME與POWER以外，其他的Key都在這裡攔下
     */
    private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returning true marks the key as consumed, so keys such as BACK never reach the
            // dialog; HOME and POWER return false and pass through.
            boolean handled = true;

            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_POWER:
                    handled = false;
                    break;
                
                default:
                    break;
            }

            return handled;
        }
    };
    

    /**
     * Bound on the application context in bindService; the connection object is also handed to the
     * service so it can refer to this binding.
     */
    private ServiceConnection mImportMeterRecordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only works because the service returns its local ImportBinder, which the
            // service must do for this connection.
            ImportMeterRecordService.ImportBinder binder = (ImportMeterRecordService.ImportBinder) service;
            mImportMeterRecordService = binder.getService();
            // The flag is static, so other fragment instances and the activity see that the
            // service is bound.
            ImportMeterRecordService.sBound = true;
            
            if (ImportMeterRecordService.sBound) {
                // Settings are pushed before startImport is called below, so they are in place
                // when the import begins.
                mImportMeterRecordService.setImportMeterRecordServiceConnection(this);
                mImportMeterRecordService.setMeterConnection(mMeterConnection);
                mImportMeterRecordService.setMeterMACAddress(mMeterMACAddress);
                mImportMeterRecordService.setStartByListenMode(mStartByListenMode);
                mImportMeterRecordService.setBLEMode(mBLEMode);
                mImportMeterRecordService.setNFCMode(mNFCMode);
                mImportMeterRecordService.setNFCPayload(mNFCPayload);
                
                // initNFC can fail and call unbindService, which clears sBound; the second sBound
                // check below then skips starting the import.
                if (mNFCMode != 0) {
                    initNFC();
                }
                
                if (ImportMeterRecordService.sBound) {
                    mImportMeterRecordService.startImport();
                	mCallBack.onImportStarted();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only runs on an unexpected loss of the service, since an explicit unbindService does
            // not trigger it; both static flags are cleared and broadcasts stop.
            ImportMeterRecordService.sBound = false;
            ImportActivity.sStartImport = false;
            unregisterImportReceiver();
        }
    };

	
    /**
     * Values go into the argument Bundle so they survive the fragment being recreated; onStart
     * reads them back under the same keys.
     */
    public static ImportFragment newInstance(
    		String macAddress, 
    		boolean startByListenMode,
    		boolean BLEMode,
    		int NFCMode, 
    		byte[] NFCPayload,
    		boolean bluetoothStackFail
    		) {
        ImportFragment f = new ImportFragment();
        Bundle args = new Bundle();
        args.putString("METER_MAC_ADDRESS", macAddress);
        args.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
        args.putBoolean("BLE_MODE", BLEMode);
        args.putInt("NFC_MODE", NFCMode);
        args.putByteArray("NFC_PAYLOAD", NFCPayload);
        args.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Throws at attach time if the host does not implement OnImportListener, rather than
            // failing later at the first callback.
            mCallBack = (OnImportListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnImportListener.class.getName());
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops BACK and outside taps from dismissing the import screen; leaving is only through
        // the callbacks.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate(R.layout.import_record, container, false);
        
        // findViews must run first because setViews and setListeners use the fields it fills.
        findViews(view);
        setViews();
        setListeners();
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Arguments are read on every start, so a restart repeats the import setup with the same
        // values.
        mMeterMACAddress = getArguments().getString("METER_MAC_ADDRESS");
        mStartByListenMode =getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
        mBLEMode = getArguments().getBoolean("BLE_MODE");
        mNFCMode = getArguments().getInt("NFC_MODE");
        mNFCPayload = getArguments().getByteArray("NFC_PAYLOAD");
        boolean bluetoothStackFail = getArguments().getBoolean("BLUETOOTH_STACK_FAIL");
        
        // When the Bluetooth stack failed, no receiver is registered and no import starts; only
        // the alert asking to check Bluetooth is shown.
        if (!bluetoothStackFail) {
            registerImportReceiver();
            startImport(mMeterMACAddress, mStartByListenMode, mBLEMode, mNFCMode, mNFCPayload);
        }
        else {
            showAlertDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Removes any alert this fragment opened and stops listening, but does not unbind the
        // service.
        GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        mImportCircle.clearAnimation();
        unregisterImportReceiver();
    }
    
    public void onNewIntent(Intent intent) {
        // Precondition: the service must already be connected, because mImportMeterRecordService
        // stays null until onServiceConnected.
        mImportMeterRecordService.onNewIntent(intent);
    }
    
    /**
     * Stores the settings in fields so onServiceConnected, which runs later, can pass them to the
     * service.
     */
    public void startImport(
            String macAddress, 
            boolean startByListenMode,
            boolean BLEMode,
            int NFCMode,
            byte[] NFCPayload) {
        mMeterConnection = mCallBack.getMeterConnection();
        mMeterMACAddress = macAddress;
        mStartByListenMode = startByListenMode;
        mBLEMode = BLEMode;
        mNFCMode = NFCMode;
        mNFCPayload = NFCPayload;
        
        // Example: if the last import ended with COMMUICATION_TIMEOUT, its saved sLastMessage is
        // shown again as an alert and no new binding is made.
        if ((ImportMeterRecordService.sLastState == ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT) 
                || (ImportMeterRecordService.sLastState == ImportMeterRecordService.MESSAGE_STATE_COMMUICATION_TIMEOUT)) {
            // 上次的狀態已是錯誤，直接顯示上次的訊息
            unbindService();
            showAlertDialog(ImportMeterRecordService.sLastMessage);

            // Covers a bound service whose reference this instance never received: unbindService
            // skips that case, so the flags and receiver are cleared here.
            if (ImportMeterRecordService.sBound) {
                ImportMeterRecordService.sBound = false;
                ImportActivity.sStartImport = false;
                unregisterImportReceiver();
            }
        }
        else {
            // The spinner runs until showAlertDialog or onStop clears it.
            mImportCircle.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_selft));
            
            // The service is bound in NFC mode, or when there is a meter connection and a MAC
            // address is given. Otherwise the circle keeps spinning and no broadcast will arrive
            // to stop it.
            if (mMeterConnection != null || NFCMode != 0) {
                // Example: a Bluetooth connection with an empty MAC address binds nothing; NFC
                // mode 2 binds even without a meter connection.
                if ((NFCMode != 0) || !TextUtils.isEmpty(mMeterMACAddress)) {
                    bindService();
                }
            }
        }
    }
    
    private void bindService() {
        // The sBound check avoids binding twice; the application context keeps the binding from
        // being tied to one activity instance.
        if (!ImportMeterRecordService.sBound) {
            Intent intent = new Intent(getActivity(), ImportMeterRecordService.class);
            getActivity().getApplicationContext().bindService(intent, mImportMeterRecordServiceConnection, android.content.Context.BIND_AUTO_CREATE);
        }
    }
    
    private void findViews(View view) {
        mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
        mImportCircle = (ImageView) view.findViewById(R.id.import_circle);
        mProcessDescription = (TextView) view.findViewById(R.id.process_description);
    }
    
    /**
     * A new receiver is made on each call and registered on the activity; onStop or
     * onServiceDisconnected removes it.
     */
    private void registerImportReceiver() {
        mImportReceiver = new ImportReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_READY_START_IMPORT);
        filter.addAction(INTENT_NEED_TO_PAIR_DEVICE);
        filter.addAction(INTENT_UNKNOWN_EXCEPTION);
        filter.addAction(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
        filter.addAction(INTENT_CONNECTED_METER_NOT_CORRECT);
        filter.addAction(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
        filter.addAction(INTENT_EXCEED_RETRY_TIMES);
        filter.addAction(INTENT_NOT_SUPPORT_METER);
        
        filter.addAction(INTENT_CONNECTING_METER);
        filter.addAction(INTENT_CONNECT_METER_SUCCESS);
        filter.addAction(INTENT_NFC_LISTEN);
        filter.addAction(INTENT_NFC_READ);
        filter.addAction(INTENT_NFC_WRITE);
        
        filter.addAction(INTENT_IMPORTING);
        filter.addAction(INTENT_IMPORT_SUCCESSFUL);
        filter.addAction(INTENT_NO_RECORD_TO_IMPORT);
        
        filter.addAction(INTENT_COMMUICATION_TIMEOUT);
        filter.addAction(INTENT_NOT_SUPPORT_BLUETOOTH);
        filter.addAction(INTENT_FINISH_IMPORT);
        filter.addAction(INTENT_BT_NOT_ENABLED_EXCEPTION);
        
        // From here on, every action added above reaches ImportReceiver until
        // unregisterImportReceiver runs.
        getActivity().registerReceiver(mImportReceiver, filter);
    }
    
    private void setListeners() {
        mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
    }
    
    private void setViews() {
        // The root view must hold focus for mRootViewKeyResponseOnKeyListener to get key events.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
        mProcessDescription.setVisibility(View.VISIBLE);
        // Starts with the last message the service left in the static field, so progress text
        // carries over when the screen is rebuilt.
        mProcessDescription.setText(ImportMeterRecordService.sLastMessage);
    }
    
    private void showAlertDialog(String message) {
        // Lets the activity react before the dialog appears, then stops the spinner and hides the
        // progress text so only the dialog message shows.
        mCallBack.onShowAlertDialog();
        mImportCircle.clearAnimation();
        mProcessDescription.setVisibility(View.INVISIBLE);
        DialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message);
        // The tag is the one onStop dismisses by name.
        alertDialogFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }
    
    private void unbindService() {
        // Both checks are needed: the flag is shared by every instance, but only an instance that
        // received the service in onServiceConnected holds this binding.
        if (ImportMeterRecordService.sBound && (mImportMeterRecordService != null)) {
                getActivity().getApplicationContext().unbindService(mImportMeterRecordServiceConnection);
                // Cleared here because an explicit unbind does not call onServiceDisconnected.
                ImportMeterRecordService.sBound = false;
        }
    }
    
    private void unregisterImportReceiver() {
        // The null guard makes this safe to call from onStop, onServiceDisconnected and
        // startImport in any order.
        if (mImportReceiver != null)
        {
        	getActivity().unregisterReceiver(mImportReceiver);
            mImportReceiver = null;        	
        }
    }
    
    private void initNFC() {
        // The tool is given mOnResult, so NFC data it reads or writes goes straight to the
        // service.
        mNFCToolObj = new NFCTool(getActivity(), mOnResult);
        
        // Only a tool that initialised is handed to the service; on failure the binding is dropped
        // and the NFC-disabled message is shown instead.
        if (mNFCToolObj.init() == true) {
            mImportMeterRecordService.setNFCToolObj(mNFCToolObj);
        }
        else {
            unbindService();
            showAlertDialog(getString(R.string.nfc_disable));
        }
    }
    
    /**
     * Sorts each broadcast into showing text, showing an alert, or finishing. Retry, timeout,
     * unknown and Bluetooth-disabled errors also unbind. Pairing and meter-selection problems open
     * an alert but leave the service bound. IMPORT_SUCCESSFUL unbinds and only shows text.
     */
    public class ImportReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean showMessage = false;
            boolean showAlertDialog = false;
            boolean callFinish = false;
            // The same message becomes both the progress text and, for error actions, the alert
            // text.
            String message = intent.getExtras().getString("IMPORT_MESSAGE");
            
            // Broadcasts that arrive while the fragment is not visible are dropped without
            // touching views or the binding.
            if (ImportFragment.this.isVisible()) {
                if (action.equals(INTENT_EXCEED_RETRY_TIMES)     ||
                    action.equals(INTENT_COMMUICATION_TIMEOUT)   || 
                    action.equals(INTENT_UNKNOWN_EXCEPTION)      ||
                    action.equals(INTENT_BT_NOT_ENABLED_EXCEPTION)) {
                    // 跳出Dialog
                    showMessage = true;
                    showAlertDialog = true;
                    // Unbinding before the dialog opens means a retry goes through bindService
                    // again instead of reusing a finished service.
                    unbindService();
                }
                else if (action.equals(INTENT_NEED_TO_PAIR_DEVICE) || 
                         action.equals(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT) ||
                         action.equals(INTENT_CONNECTED_METER_NOT_CORRECT) ||
                         action.equals(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE)) {
                    // 跳出Dialog
                    showMessage = true;
                    showAlertDialog = true;
                }
                else if (action.equals(INTENT_NOT_SUPPORT_METER)) {
                    // 跳出Dialog
                    showMessage = true;
                    showAlertDialog = true;
                }
                else if (action.equals(INTENT_NO_RECORD_TO_IMPORT)) {
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_IMPORT_SUCCESSFUL)) {
                    showMessage = true;
                    showAlertDialog = false;
                    unbindService();
                }
                else if (action.equals(INTENT_NOT_SUPPORT_BLUETOOTH)) {
                    showMessage = true;
                    showAlertDialog = true;                
                }
                // 以下為一般訊息
                else if (action.equals(INTENT_READY_START_IMPORT)){
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_CONNECTING_METER)) {
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_CONNECT_METER_SUCCESS)) {
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action .equals(INTENT_NFC_LISTEN)) {
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_NFC_READ)) {
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_NFC_WRITE)) {
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_IMPORTING)){
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_FINISH_IMPORT)) {
                    // The text is still set below but hidden, because the activity closes the
                    // import next.
                    showMessage = false;
                    showAlertDialog = false;
                    unbindService();
                    callFinish = true;
                }
                
                // Set for every action, including ones whose text is then hidden.
                mProcessDescription.setText(message);
                
                if (showMessage) {
                    if (mProcessDescription.getVisibility() != View.VISIBLE) {
                        mProcessDescription.setVisibility(View.VISIBLE);
                    }
                }
                else if (mProcessDescription.getVisibility() != View.INVISIBLE) {
                    mProcessDescription.setVisibility(View.INVISIBLE);
                }
                
                // Finishing takes precedence, so no alert is opened once the activity has been
                // told the import is done.
                if (callFinish) {
                	mCallBack.onImportFinished();
                }
                else if (showAlertDialog) {
                    showAlertDialog(message);
                }
            }
        }
    }
    
    /**
     * Modal message box: it cannot be cancelled, so its OK button is the only way out, and that
     * ends the import through the host activity.
     */
    public static class AlertDialogFragment extends DialogFragment {
        /**
         * Cast in onAttach with the same rule as the outer fragment: the host must implement
         * OnImportListener.
         */
        OnImportListener mCallBack;
        private String mMessage;

        static AlertDialogFragment newInstance(String message) {
            AlertDialogFragment f = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("MESSAGE", message);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                mCallBack = (OnImportListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement " + OnImportListener.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read in onCreate so it is ready before onCreateDialog builds the dialog.
            mMessage = getArguments().getString("MESSAGE");
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.import_title).setMessage(mMessage)
            // 不讓使用者點外面關閉dialog
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Every alert, success or error, ends the same way: the
                                    // activity is told the import finished.
                                    mCallBack.onImportFinished();
                                }
                            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
