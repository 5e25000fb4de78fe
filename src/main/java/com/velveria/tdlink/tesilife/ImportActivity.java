/*
 * Runs the meter-import screen. onCreate reads the launch extras and adds an ImportFragment under
 * the tag "FRAGMENT_IMPORT_DIALOG", or reattaches one the fragment manager already holds. onStart
 * reads the same extras and binds MonitorMeterConnectionService, and the connection callback calls
 * startImportProcess, which passes the saved parameters to the fragment's startImport. The
 * fragment reports back through the OnImportListener methods, and onImportFinished clears shared
 * service state before returning to MainActivity. onStop unbinds, so every later onStart with
 * extras binds again and can restart the import.
 */
package com.velveria.tdlink.tesilife;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.tesilife.fragment.ImportFragment;
import com.velveria.tdlink.tesilife.interfaces.OnImportListener;

/**
 * 匯入活動類別。
 */
public class ImportActivity extends FragmentActivity implements
		OnImportListener {

	private static final String TAG = "ImportActivity";

	private boolean mBLEMode;
	/**
	 * Non-zero selects the NFC path in onNewIntent and startImportProcess; 0, which is also the
	 * value when the extra is absent, selects the Bluetooth path.
	 */
	private int mNFCMode;

	private String mMACAddress;

	private boolean mStartByListenMode;

	/** 監聽血糖機連線服務。 */
	private MonitorMeterConnectionService mMonitorMeterConnectionService;

	/** 連接血糖機連線服務 */
	private boolean mBound = false;

	/** 監聽連接血糖機連線服務。 */
	private ServiceConnection mMonitorMeterConnectionServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast succeeds only when the binder is the service's own LocalBinder, that is,
			// when the service runs in this process.
			MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
			mMonitorMeterConnectionService = binder.getService();
			mBound = true;
			// The import starts from here, after binding completes, so startImportProcess can rely
			// on mMonitorMeterConnectionService being set.
			startImportProcess();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMonitorMeterConnectionService = null;
			// The binding stays registered after a disconnect, so mBound stays true until unbind.
		}
	};

	private byte[] mNFCPayload;
	/**
	 * Static, so other classes can check whether this screen is in the foreground: true from
	 * onResume until onStop, and reset in onCreate.
	 */
	public static boolean sOnResume;
	public static boolean sStartImport;

	/**
	 * Returns null when not bound or after the service disconnects, so callers must handle a
	 * missing connection.
	 */
	@Override
	public AndroidBluetoothConnection getMeterConnection() {
		AndroidBluetoothConnection meterConnection = null;
		if (mBound && mMonitorMeterConnectionService != null) {
			meterConnection = mMonitorMeterConnectionService
					.getMeterConnection();
		}

		return meterConnection;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sOnResume = false;
		cancelNotification();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			boolean startByImportSerice = bundle.getBoolean(
					"START_BY_IMPORT_SERVICE", false);
			if (startByImportSerice) {
				// A missing STATE extra reads as 0, which takes the normal path below.
				int state = bundle.getInt("STATE", 0);
				// When the import service relaunches this activity in the finish state, the finish path
				// runs at once, which opens MainActivity and finishes this activity.
				if (state == ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT) {
					onImportFinished();
				}
			}
		}
		setContentView(R.layout.fragment_stack);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// After recreation the fragment manager restores the tagged fragment, so it is reattached
		// rather than rebuilt from extras.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(
				"FRAGMENT_IMPORT_DIALOG");
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (frag == null) {
			boolean isBluetoothStackFail = getIntent().getExtras().getBoolean(
					"BLUETOOTH_STACK_FAIL");
			mMACAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
			mStartByListenMode = getIntent().getExtras().getBoolean(
					"START_IMPORT_BY_LISTEN_MODE");
			mBLEMode = getIntent().getExtras().getBoolean("BLE_MODE");
			mNFCMode = getIntent().getExtras().getInt("NFC_MODE");
			mNFCPayload = getIntent().getExtras().getByteArray("NFC_PAYLOAD");
			Fragment newFragment = ImportFragment.newInstance(
					mMACAddress, mStartByListenMode, mBLEMode, mNFCMode,
					mNFCPayload, isBluetoothStackFail);
			ft.add(R.id.fragment_stack, newFragment, "FRAGMENT_IMPORT_DIALOG");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		} else {
			ft.attach(frag);
		}
		ft.commit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only NFC-mode imports receive new intents, and only once the fragment exists.
		if (mNFCMode != 0) {
			Fragment frag = getSupportFragmentManager().findFragmentByTag(
					"FRAGMENT_IMPORT_DIALOG");
			if (frag != null) {
				ImportFragment f = (ImportFragment) frag;
				f.onNewIntent(intent);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onImportFinished() {
		sStartImport = false;
		// The last state is read before the reset below, so MainActivity still receives the import
		// result through IMPORT_LAST_STATE.
		int lastState = ImportMeterRecordService.sLastState;
		ImportMeterRecordService.sLastState = 0;
		ImportMeterRecordService.sLastMessage = "";
		// Unbinding here prevents the later onStop from acting on a live binding; onStop's call
		// finds mBound false and does nothing.
		unbindService();
		cancelNotification();

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
		intent.putExtra("IMPORT_LAST_STATE", lastState);
		startActivity(intent);

		finish();
	}

	@Override
	public void onImportStarted() {
		sStartImport = true;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onShowAlertDialog() {
		clearKeepScreenOnFlag();
	}

	@Override
	public void onStop() {
		super.onStop();
		sOnResume = false;
		clearKeepScreenOnFlag();
		// Releasing the binding on every stop pairs with the bind in onStart, so bindings do not
		// pile up across start/stop cycles.
		unbindService();
	}

	/**
	 * 繫結服務。
	 */
	private void bindService() {
		Intent intent = new Intent(this, MonitorMeterConnectionService.class);

		bindService(intent, mMonitorMeterConnectionServiceConnection,
				Context.BIND_AUTO_CREATE);
		// Set when binding is requested, before onServiceConnected runs, so startImportProcess
		// checks the service connection as well.
		mBound = true;
	}

	/**
	 * 取消通知管理。
	 */
	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Removes the notification the import service posts under id 13872013.
		notificationManager.cancel(13872013);

	}

	private void clearKeepScreenOnFlag() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * 開始匯入流程。
	 */
	private void startImportProcess() {
		// In Bluetooth mode the import starts only if the service already has a meter connection;
		// otherwise nothing is started from this call.
		if (mBound) {
			if (mNFCMode != 0) {
				Fragment frag = getSupportFragmentManager().findFragmentByTag(
						"FRAGMENT_IMPORT_DIALOG");
				if (frag != null) {
					ImportFragment f = (ImportFragment) frag;
					f.startImport(mMACAddress, mStartByListenMode, mBLEMode,
							mNFCMode, mNFCPayload);
				}
			} else {
				AndroidBluetoothConnection meterConnection = mMonitorMeterConnectionService
						.getMeterConnection();
				if (meterConnection != null) {
					Fragment frag = getSupportFragmentManager()
							.findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
					if (frag != null) {
						ImportFragment f = (ImportFragment) frag;
						f.startImport(mMACAddress, mStartByListenMode, mBLEMode,
								mNFCMode, mNFCPayload);
					}
				}
			}
		}

	}

	/**
	 * 中斷服務。
	 */
	private void unbindService() {
		if (mBound) {
			// mBound turns true as soon as binding is requested, so the unbind also covers a
			// binding whose service has not connected yet or has disconnected.
			unbindService(mMonitorMeterConnectionServiceConnection);
			mBound = false;
			mMonitorMeterConnectionService = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sOnResume = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getIntent still returns the launch intent here, because onNewIntent does not replace
			// it. These fields are therefore refilled from the same extras on every start,
			// including after the fragment has been restored.
			mMACAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
			mStartByListenMode = getIntent().getExtras().getBoolean(
					"START_IMPORT_BY_LISTEN_MODE");
			mBLEMode = getIntent().getExtras().getBoolean("BLE_MODE");
			mNFCMode = getIntent().getExtras().getInt("NFC_MODE");
			mNFCPayload = getIntent().getExtras().getByteArray("NFC_PAYLOAD");
			bindService();
		}

	}
}
