/*
 * Lets the user pick a paired Bluetooth meter for manual import. show() makes sure Bluetooth is
 * on, and on its first call it only starts a background thread. That thread lists bonded devices,
 * keeps those whose names pass the meter filter, and posts the outcome to PairedMeterHandler. The
 * handler shows a progress spinner or an alert, or else sets getPairedMeter and calls show()
 * again, which this time displays the dialog; initValue then fills the list. Picking a row, or
 * finding exactly one meter, passes that device's MAC address to the hosting activity through
 * ManualImportDialogFragment.OnManualImportClickListener and dismisses the dialog. mPairedDevices
 * and getPairedMeter are shared between the search thread, the handler and show().
 */
package com.velveria.tdlink.tesilife.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.fragment.ManualImportDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 自訂Dialog
 */
public class ListViewDialog extends Dialog {

    /**
     * Codes the search thread sends to PairedMeterHandler; each selects one case of its switch.
     */
    private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0;
    private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 1;
    private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 2;
    private static final int MESSAGE_STATE_PLEASE_WAIT = 3;
    private static final int MESSAGE_STATE_NO_PAIRED_METER = 4;

    private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";

    private ListView mListView = null;
    private Button mCancel;

    private FragmentActivity mActivity;

    /**
     * Created lazily by the handler on PLEASE_WAIT and dismissed on every result message.
     */
    public ProgressDialog getMeterProgressDialog;
    private SearchPairedMeterThread mSearchPairedMeterThread;

    /**
     * Holds every bonded device while the search runs, then the filtered meters in the same order
     * as the list rows, so a row position indexes it directly.
     */
    private List<BluetoothDevice> mPairedDevices;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs the dialog, and the search thread's messages run there.
     */
    private PairedMeterHandler mPairedMeterHandler = new PairedMeterHandler(this);

    /**
     * Set true only by the handler's success path right before it calls show() again; show()
     * clears it as it displays.
     */
    public boolean getPairedMeter;
    
    public ListViewDialog(Context context) {
        super(context);
        // The context must be a FragmentActivity; the click and single-meter paths also cast it to
        // OnManualImportClickListener.
        mActivity = (FragmentActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void show() {

        // Content view, views and listeners are set on every call, including the handler's second
        // call, before initValue touches mListView.
        setContentView(R.layout.listview_dialog);
        findViews();
        setListeners();
        BluetoothAdapter localBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();

        // With no adapter, nothing is shown and no search starts.
        if (localBluetoothAdapter != null) {
            if (localBluetoothAdapter.isEnabled() == false) { // 沒有啟用藍芽時
                // Asks to turn Bluetooth on; MainActivity shows the list once the user allows it.
                MainActivity.sCallFromManualImportEnabledBtRequest = true;
                mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        MainActivity.REQUEST_ENABLE_BT);
                
            } else {
                // A first call only starts the search; the handler's call with the flag set clears
                // it and shows the dialog for real.
                if (getPairedMeter == false) {
                    getPairedMeter = false;
                    searchPairedMeter();
                } else {
                    getPairedMeter = false;
                    super.show();
                }
            }
        }

    }

    private void findViews() {
        mListView = (ListView) findViewById(R.id.lv_content);
        mCancel = (Button)findViewById(R.id.btn_cancel);
    }

    private AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parentView, View view, int position,
                long id) {

            CheckedTextView view1 = (CheckedTextView) view.findViewById(R.id.ctv_item);
            // The position indexes the filtered meter list, which matches the row order.
            BluetoothDevice pairedDevice = mPairedDevices.get(position);
            String macAddress = pairedDevice.getAddress();

            // Only a non-empty address other than "N/A" is passed to the activity; the dialog
            // closes either way.
            if (!macAddress.equals("N/A")	 && !TextUtils.isEmpty(macAddress)) {
                
                ManualImportDialogFragment.OnManualImportClickListener callBack = (ManualImportDialogFragment.OnManualImportClickListener)mActivity;
                callBack.OnManualImportClicked(macAddress);
            }
            
            dismiss();
        }


    };
    
    private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    
    private void setListeners() {
        mListView.setOnItemClickListener(mListViewOnItemClickListener);
        mCancel.setOnClickListener(mCancelOnClickListener);
    }

    private void initValue() {

        if (mListView.getAdapter() != null && mListView.getAdapter().getCount() > 0) {
            mListView.removeAllViews();
        }

        List<String> array = new ArrayList<String>();

        // Rows show each paired meter by name; the search keeps only devices that pass the meter filter.
        for(int i=0;i < mPairedDevices.size();i++) {
            BluetoothDevice pairedDevice = mPairedDevices.get(i);
            String tmpStr = pairedDevice.getName();
            array.add(tmpStr);
        }
        
        // With exactly one meter there is nothing to choose, so its address goes straight to the
        // activity and the just-shown dialog closes. An empty list never gets here, because the
        // handler alerts instead.
        if (array.size() == 1) {
            String macAddress = mPairedDevices.get(0).getAddress();
            if (!macAddress.equals("N/A") && !TextUtils.isEmpty(macAddress)) {
                
                ManualImportDialogFragment.OnManualImportClickListener callBack = (ManualImportDialogFragment.OnManualImportClickListener)mActivity;
                callBack.OnManualImportClicked(macAddress);
            }
            dismiss();
        }
        else {
            // Two or more meters: rows show device names, and the selection is read back by
            // position.
            ListAdapter adapter = new ListAdapter(getContext(), array);
            mListView.setAdapter(adapter);
            mListView.setSelection(0);
        }
        
    }
    
    private void searchPairedMeter() {
        // The handler clears this field after every result, so a later search builds a new thread.
        if(mSearchPairedMeterThread == null) {
            mSearchPairedMeterThread = new SearchPairedMeterThread();
        }

        mSearchPairedMeterThread.start();
    }
    
    private class SearchPairedMeterThread extends Thread {

        @SuppressWarnings("deprecation")
        @Override
        public void run() {

            try {

                // The spinner request is posted first so it appears on the handler's thread while
                // the bonded devices are queried.
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);
                Bundle bundle = new Bundle();
                mPairedDevices = BluetoothUtil.getPairedDevices();

                ArrayList<String> meters = new ArrayList<String>();
                List<BluetoothDevice> meterDevices = new ArrayList<BluetoothDevice>();

                Locale locale = getContext().getResources().getConfiguration().locale;
                // Names are lowercased with the current locale before matching. Unnamed devices
                // are skipped, and any branch that matches records both a "name/address" string
                // and the device.
                for(BluetoothDevice pairedDevice : mPairedDevices) {

                    if (pairedDevice.getName() == null) continue;
                    if (BluetoothUtil.checkMeterSeries(pairedDevice.getName().toLowerCase(locale))) {
                        meters.add(pairedDevice.getName() + "/" + pairedDevice.getAddress());
                        meterDevices.add(pairedDevice);
                    }
                    else if (pairedDevice.getName().toLowerCase(locale).contains("diamond")
                            || pairedDevice.getName().toLowerCase(locale).contains("fora")
                            || pairedDevice.getName().toLowerCase(locale).contains("test-")
                            || pairedDevice.getName().toLowerCase(locale).contains("tng")) {
                        meters.add(pairedDevice.getName() + "/" + pairedDevice.getAddress());
                        meterDevices.add(pairedDevice);
                    }
                    else if (pairedDevice.getName().toLowerCase(locale).contains("knv v125")
                            || pairedDevice.getName().toLowerCase(locale).contains("diamond balance")) {
                        meters.add(pairedDevice.getName() + "/" + pairedDevice.getAddress());
                        meterDevices.add(pairedDevice);
                    }
                }

                // This tests all bonded devices, not matches: none bonded sends NO_PAIRED_METER,
                // while bonded devices with no meter among them still send SUCCESS with an empty
                // list, which the handler turns into the same alert.
                if (mPairedDevices.size() > 0) {
                    // Replaced with the filtered list before the message is sent, so row positions
                    // and this list line up.
                    mPairedDevices = meterDevices;
                    Message message = mPairedMeterHandler.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);
                    bundle.clear();
                    bundle.putStringArrayList(PAIRED_METER_BUNDLE_KEY, meters);
                    message.setData(bundle);

                    mPairedMeterHandler.sendMessage(message);
                } else {
                    mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);
                }

            } catch (NotSupportBluetoothException ex) {

                // Lack of Bluetooth support and any other failure get separate codes, though the
                // handler shows one message for both.
                Log.e(ListViewDialog.class.getName(), "not support bluetooth", ex);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
            } catch (Exception ex) {

                Log.e(ListViewDialog.class.getName(), "get paried meter error", ex);

                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);
            }
        }
    }
    
    private class PairedMeterHandler extends Handler {
        /**
         * handleMessage does nothing once this reference no longer yields the dialog.
         */
        private final WeakReference<ListViewDialog> mPreference;

        public PairedMeterHandler(ListViewDialog preference) {
            mPreference = new WeakReference<ListViewDialog>(preference);
        }
        
        @Override
        public void handleMessage(Message msg) {

            ListViewDialog preference = mPreference.get();

            if (preference != null) {

                switch (msg.what) {
                case MESSAGE_STATE_GET_METER_LIST_SUCCESS:
                    CharSequence[] entries = null;
                    CharSequence[] entryValues = null;
                    
                    ArrayList<String> meters = msg.getData().getStringArrayList(PAIRED_METER_BUNDLE_KEY);

                    // An empty list leaves entries and entryValues null, which selects the alert
                    // below.
                    if (meters.size() > 0) {

                        Locale locale = mActivity.getResources().getConfiguration().locale;

                        List<String> entryList = new ArrayList<String>();
                        List<String> entryValueList = new ArrayList<String>();
                        for(String tmp : meters) {
                            // Each string is split on "/", where index 0 is the name and index 1
                            // the address; e.g. "Meter/AA:BB" gives the entry "Meter/AA:BB" and
                            // the value "aa:bb".
                            String[] meterInformation = tmp.split("/");
                            entryList.add(meterInformation[0] +"/" +meterInformation[1]);
                            entryValueList.add(meterInformation[1].toLowerCase(locale));
                        }

                        if(entryList != null && entryList.size() > 0) {
                            entries = new CharSequence[entryList.size()];
                            entryList.toArray(entries);
                        }

                        if(entryValueList != null && entryValueList.size() > 0) {
                            entryValues = new CharSequence[entryValueList.size()];
                            entryValueList.toArray(entryValues);
                        }
                    }

                    closeProcessDialog(preference);
                    stopSearchPairedMeterThread(preference);
                    // On success the order matters: the flag is set, then show() sets the content
                    // view and shows the dialog, and only then does initValue fill mListView.
                    if(entries == null || entryValues == null) {
                        preference.getPairedMeter = false;
                        showAlertDialog(preference, mActivity.getString(R.string.confirm_pairing_and_selected_list));
                    } else {
                        preference.getPairedMeter = true;
                        preference.show();
                        initValue();
                    }
                    break;

                case MESSAGE_STATE_GET_METER_LIST_FAIL:
                case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
                    // Both failure kinds end the same way: spinner closed, one alert, thread field
                    // cleared.
                    preference.getPairedMeter = false;
                    closeProcessDialog(preference);
                    showAlertDialog(preference, mActivity.getString(R.string.android_device_not_support_bluetooth));
                    stopSearchPairedMeterThread(preference);
                    break;

                case MESSAGE_STATE_PLEASE_WAIT:
                    showProcessDialog(preference);
                    break;

                case MESSAGE_STATE_NO_PAIRED_METER:
                    preference.getPairedMeter = false;
                    closeProcessDialog(preference);
                    showAlertDialog(preference, mActivity.getString(R.string.confirm_pairing_and_selected_list));
                    stopSearchPairedMeterThread(preference);
                    break;
                }
            }
        }

        /**
         * The spinner exists only if PLEASE_WAIT was handled, hence the null check.
         */
        private void closeProcessDialog(ListViewDialog preference) {

            // 關閉等待量測訊息
            if (preference.getMeterProgressDialog != null) {
                preference.getMeterProgressDialog.dismiss();
            }
        }

        
        private void showAlertDialog(ListViewDialog preference, String msg) {
            String message = msg;
            // Shown through the activity's support FragmentManager under a fixed tag, so it is a
            // separate fragment, not part of this dialog.
            DialogFragment dialogFragment = AlertDialogFragment.newInstance(message);
            FragmentManager fm = mActivity.getSupportFragmentManager();
            dialogFragment.show(fm, "FRAGMENT_ALERT_DIALOG");
        }

        private void showProcessDialog(ListViewDialog preference) {

            // One non-cancelable spinner is reused across searches, with its style and message
            // reset on each show.
            if (preference.getMeterProgressDialog == null) {
                preference.getMeterProgressDialog = new ProgressDialog(mActivity);
            }

            preference.getMeterProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            preference.getMeterProgressDialog.setMessage(
                    mActivity.getString(R.string.search_meter_please_wait));
            preference.getMeterProgressDialog.setCancelable(false);
            preference.getMeterProgressDialog.show();
        }

        /**
         * Clearing the field makes the next searchPairedMeter create a new thread.
         */
        private void stopSearchPairedMeterThread(ListViewDialog preference) {
            if (mSearchPairedMeterThread != null) {
                mSearchPairedMeterThread = null;
            }
        }
    }
    
    public static class AlertDialogFragment extends DialogFragment {

        private String mMessage;

        public static AlertDialogFragment newInstance(String message) {
            AlertDialogFragment f = new AlertDialogFragment();

            Bundle args = new Bundle();
            // Stored with putSerializable and read back with getString; this works because the
            // value is a String.
            args.putSerializable("MESSAGE", message);

            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Read from the arguments so the message is restored when the fragment is recreated.
            mMessage = getArguments().getString("MESSAGE");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.import_title)
                    .setMessage(mMessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            return builder.create();
        }
    }
    
    public class ListAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private List<String> mList = null;
        
        public ListAdapter(Context context, List<String> list) {

            mList = list;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position rather than the row's name.
            return (Object) position;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;

            // Reuses a recycled row when one is given; a new row is inflated with no parent.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.listview_dialog_content, null);

            }

            CheckedTextView chkBshow = (CheckedTextView) vi.findViewById(R.id.ctv_item);
            // Row text is the device name collected by initValue.
            chkBshow.setText(mList.get(position).toString());

            return vi;
        }
    }
}
