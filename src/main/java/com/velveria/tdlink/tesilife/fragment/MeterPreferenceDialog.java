/*
 * onCreateView wires up the list and the buttons, then refresh fills mMeters and the adapter row
 * for row from the kept slots and the phone's bonded meters. A tap goes through keepMeter, which
 * rewrites the slots, starts the monitor service and calls refresh again. A barcode given to
 * newInstance is matched once the list is built. The BLE search runs for up to SEARCH_MILLIS and
 * posts each result onto mHandler's thread. The host starts the search through afterOnStart and
 * requestedPermission, and onDestroyView ends it.
 */
package com.velveria.tdlink.tesilife.fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.tdlink.tesilife.MonitorMeterConnectionService;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

/**
 * Meter pairing: lists the meters paired with the phone and those found by a BLE search; a tap
 * keeps or drops a meter. The kept meters are stored in slots 0 to 9 as BLE_PAIRED_METER_ADDR_i and
 * BLE_PAIRED_METER_NAME_i, which MonitorMeterConnectionService listens for. A scanned barcode
 * (the meter's serial number) keeps the meter whose name holds it.
 */
public class MeterPreferenceDialog extends FullScreenDialogFragmentBase {

	/**
	 * Sent through the activity's startActivityForResult, so the scan result comes back to the
	 * hosting activity, not to this fragment.
	 */
	public static final int REQUEST_SCAN_BARCODE = 0x0B0C;
	/**
	 * Slots 0 to 9. getKeptMeters stops at the first empty address, so the kept meters must stay
	 * packed from slot 0.
	 */
	private static final int MAX_METERS = 10;
	private static final long SEARCH_MILLIS = 10000;

	private String mBarcodeData = "";
	/**
	 * Holds one {address, name} per list row in the adapter's order, so a row position indexes it
	 * directly; addMeter keeps the addresses unique, ignoring case.
	 */
	private final List<String[]> mMeters = new ArrayList<String[]>();
	private ArrayAdapter<String> mAdapter;
	private ListView mListView;
	private TextView mTvMeter;
	private Button mBtnSearch;
	private View mRlSearch;
	private boolean mSearching;
	/**
	 * Bound to the looper of the thread that creates the dialog; the LE scan callback posts
	 * through it so all list changes run on that thread.
	 */
	private final Handler mHandler = new Handler();

	public static MeterPreferenceDialog newInstance(SettingFragment parent, boolean fromButton, String barcodeData) {
		MeterPreferenceDialog dialog = new MeterPreferenceDialog();
		dialog.mBarcodeData = barcodeData == null ? "" : barcodeData;
		return dialog;
	}

	/** The meters kept in the preferences, as {address, name}, slot by slot. */
	private static List<String[]> getKeptMeters(Context context) {
		List<String[]> meters = new ArrayList<String[]>();
		for (int i = 0; i < MAX_METERS; i++) {
			String addr = SharePreferencesUtils.getValueFromSharedPreferences(context, "BLE_PAIRED_METER_ADDR_" + i, "").toString();
			// Example: with slots 0 and 1 set and slot 2 empty, this gives two meters whatever
			// slot 3 holds. A missing name falls back to the address.
			if (TextUtils.isEmpty(addr)) {
				break;
			}
			String name = SharePreferencesUtils.getValueFromSharedPreferences(context, "BLE_PAIRED_METER_NAME_" + i, addr).toString();
			meters.add(new String[] { addr, name });
		}
		return meters;
	}

	/** Stores the kept meters and asks the running monitor to read them again. */
	private static void saveKeptMeters(Context context, List<String[]> meters) {
		// Writes all ten slots in list order and null past the end of the list, so a shorter list
		// stays packed from slot 0.
		for (int i = 0; i < MAX_METERS; i++) {
			boolean used = i < meters.size();
			SharePreferencesUtils.setValueToSharedPreferences(context, "BLE_PAIRED_METER_ADDR_" + i, used ? meters.get(i)[0] : null);
			SharePreferencesUtils.setValueToSharedPreferences(context, "BLE_PAIRED_METER_NAME_" + i, used ? meters.get(i)[1] : null);
		}
		context.startService(new Intent(context, MonitorMeterConnectionService.class));
	}

	public static int getPairedDeviceCount(Context context) {
		return getKeptMeters(context).size();
	}

	/** The meters paired with the phone over classic Bluetooth. */
	public static int getV3DeviceCount() {
		return getBondedMeters().size();
	}

	private static List<BluetoothDevice> getBondedMeters() {
		List<BluetoothDevice> meters = new ArrayList<BluetoothDevice>();
		for (BluetoothDevice device : BluetoothUtil.getPairedDevices()) {
			if (device.getName() != null && BluetoothUtil.checkMeterSeries(device.getName().toLowerCase(Locale.US))) {
				meters.add(device);
			}
		}
		return meters;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_meter, container, false);
		mTvMeter = (TextView) view.findViewById(R.id.tv_meter);
		mListView = (ListView) view.findViewById(R.id.lv_background);
		mBtnSearch = (Button) view.findViewById(R.id.btn_search);
		mRlSearch = view.findViewById(R.id.rl_search);
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.meter_list_item, android.R.id.text1);
		mListView.setAdapter(mAdapter);
		// In multiple-choice mode the list flips a row's checked state before it calls
		// onItemClick, so isItemChecked gives the state the tap asked for.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				keepMeter(mMeters.get(position), mListView.isItemChecked(position));
			}
		});
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSearching) {
					stopSearch();
				} else {
					startSearch();
				}
			}
		});
		view.findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// This is the ZXing scanner's intent action; when no app handles it,
					// ActivityNotFoundException leads to the toast.
					getActivity().startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN_BARCODE);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), R.string.setting_barcode_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// refresh runs first so that keepByBarcode can match against the kept and bonded meters;
		// meters that the search would find are not listed yet.
		refresh();
		if (!TextUtils.isEmpty(mBarcodeData)) {
			keepByBarcode();
		}
		return view;
	}

	/** Lists the kept meters and the meters paired with the phone, the kept ones checked. */
	private void refresh() {
		// Nothing is cleared here: addMeter skips known addresses, so a repeat call only appends
		// new meters, and a dropped meter stays listed but unchecked.
		List<String[]> kept = getKeptMeters(getActivity());
		for (String[] meter : kept) {
			addMeter(meter[0], meter[1]);
		}
		for (BluetoothDevice device : getBondedMeters()) {
			addMeter(device.getAddress(), device.getName());
		}
		for (int i = 0; i < mMeters.size(); i++) {
			boolean isKept = false;
			for (String[] meter : kept) {
				isKept |= meter[0].equalsIgnoreCase(mMeters.get(i)[0]);
			}
			mListView.setItemChecked(i, isKept);
		}
		mTvMeter.setText(getString(R.string.setting_current_ble_meter) + " " + kept.size());
	}

	private void addMeter(String address, String name) {
		for (String[] meter : mMeters) {
			if (meter[0].equalsIgnoreCase(address)) {
				return;
			}
		}
		mMeters.add(new String[] { address, name == null ? address : name });
		// A meter without a name is stored with its address as its name, so keepByBarcode then
		// matches on the address. Its row shows the name, two spaces and the address.
		mAdapter.add((name == null ? "" : name + "  ") + address);
	}

	private void keepMeter(String[] meter, boolean keep) {
		List<String[]> kept = getKeptMeters(getActivity());
		// Every entry with this address is removed first, so keeping a meter again never
		// duplicates it. With ten meters already kept, an eleventh is not added, and refresh
		// leaves its row unchecked.
		for (int i = kept.size() - 1; i >= 0; i--) {
			if (kept.get(i)[0].equalsIgnoreCase(meter[0])) {
				kept.remove(i);
			}
		}
		if (keep && kept.size() < MAX_METERS) {
			kept.add(meter);
		}
		saveKeptMeters(getActivity(), kept);
		refresh();
	}

	private void keepByBarcode() {
		for (String[] meter : mMeters) {
			// This is a case-insensitive substring match on the name, and the first meter in list
			// order wins; for example, barcode abc123 keeps a meter named Meter ABC123.
			if (meter[1].toLowerCase(Locale.US).contains(mBarcodeData.toLowerCase(Locale.US))) {
				keepMeter(meter, true);
				return;
			}
		}
		Toast.makeText(getActivity(), R.string.setting_barcode_error, Toast.LENGTH_SHORT).show();
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Uses the same filter as getBondedMeters; repeated advertisements from one
					// meter add only a single row, through addMeter.
					if (device.getName() != null && BluetoothUtil.checkMeterSeries(device.getName().toLowerCase(Locale.US))) {
						addMeter(device.getAddress(), device.getName());
					}
				}
			});
		}
	};

	private final Runnable mStopSearch = new Runnable() {
		@Override
		public void run() {
			stopSearch();
		}
	};

	private void startSearch() {
		BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
		if (mSearching || adapter == null || !adapter.isEnabled()) {
			return;
		}
		// A failed start leaves mSearching false and the progress row hidden; the delayed stop is
		// posted in either case.
		mSearching = adapter.startLeScan(mLeScanCallback);
		mRlSearch.setVisibility(mSearching ? View.VISIBLE : View.GONE);
		mBtnSearch.setText(mSearching ? R.string.setting_meter_stop : R.string.setting_meter_search);
		mHandler.postDelayed(mStopSearch, SEARCH_MILLIS);
	}

	private void stopSearch() {
		// Cancelling the pending stop first lets a later search run for its full ten seconds.
		mHandler.removeCallbacks(mStopSearch);
		BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
		if (mSearching && adapter != null) {
			adapter.stopLeScan(mLeScanCallback);
		}
		mSearching = false;
		if (mRlSearch != null) {
			mRlSearch.setVisibility(View.GONE);
			mBtnSearch.setText(R.string.setting_meter_search);
		}
	}

	/** A runtime permission was answered: search again, the location permission lets it find BLE meters. */
	public void requestedPermission() {
		// mListView is set in onCreateView, so calls made before the view exists do nothing.
		if (mListView != null) {
			startSearch();
		}
	}

	/** The pairing help is closed: the search starts. */
	public void afterOnStart() {
		if (mListView != null) {
			refresh();
			startSearch();
		}
	}

	@Override
	public void onDestroyView() {
		// Ends the scan and drops the pending stop before the views are released.
		stopSearch();
		super.onDestroyView();
	}
}
