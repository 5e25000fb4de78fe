package com.velveria.pclinklibrary.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.velveria.pclinklibrary.util.NFCUtil;

/**
 * Wraps NFC foreground dispatch for an activity and forwards tag reads and
 * writes to {@link NFCUtil}, reporting results through {@link NFCUtil.onResult}.
 * Call {@link #startListen()} in onResume, {@link #stopListen()} in onPause and
 * {@link #onNewIntent(Intent, int, byte[])} from the activity's onNewIntent.
 */
public class NFCTool {

	private Activity mActivity;
	private NFCUtil.onResult mHandler;
	/**
	 * Number of bytes that mode 1 reads from the tag, starting at READ_OFFSET.
	 */
	public static final int READ_SIZE = 2048;
	public static final int READ_OFFSET = 0;

	// NFC
	private NfcAdapter mAdapter;
	private String mPayloadStr;
	private boolean mNfcWriteMode;
	private IntentFilter[] mWriteTagFilters;
	private IntentFilter[] mNDefExchangeFilters;
	private PendingIntent mPIntent;

	public NFCTool(Activity a, NFCUtil.onResult handler) {
		this.mActivity = a;
		this.mHandler = handler;
	}

	/**
	 * Returns true only when NFC was already on and an adapter was obtained. When the prompt is
	 * shown it returns false, and the adapter is set later only if the user taps OK.
	 */
	public boolean init() {
		boolean bool = false;

		boolean supportNFC = mActivity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_NFC);
		if (supportNFC) {

			// 檢查NFC是否打開

			if (NFCUtil.needOpenNFCFunction(mActivity)) {
				// 提示用戶開啟
				new AlertDialog.Builder(mActivity)
						.setMessage("Open NFC function")
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									// This runs after init has already returned false, so the
									// caller never learns from init that setup finished here.
									public void onClick(DialogInterface dialog,
											int which) {

										mAdapter = NFCUtil
												.checkNFCFunction(mActivity);
										if (mAdapter != null) {
											mNDefExchangeFilters = new IntentFilter[3];
											mPIntent = NFCUtil.initNFC(
													mActivity,
													mNDefExchangeFilters);
										}

									}

								}).show();
			} else {
				mAdapter = NFCUtil.checkNFCFunction(mActivity);
				if (mAdapter != null) {
					mNDefExchangeFilters = new IntentFilter[3];
					mPIntent = NFCUtil.initNFC(mActivity, mNDefExchangeFilters);
					bool = true;
				}
			}

		}
		return bool;
	}

	public void startListen() {
		// Foreground dispatch is switched on the main thread, also when called from a worker
		// thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Does nothing until init has set the adapter, or while NFC is switched off.
				if (mAdapter != null && mAdapter.isEnabled()) {
					try {
						enableTagWriteMode();
					} catch (Exception e) {

					}
				}
			}
		});
	}

	public void stopListen() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mAdapter != null && mAdapter.isEnabled()) {
					try {
						disableTagWriteMode();
					} catch (Exception e) {

					}
				}
			}
		});
	}

	/**
	 * Writes the payload to the given tag.
	 * 
	 * @param tag
	 * @param manuId
	 * @param sn
	 * @param payloadBytes
	 */
	public void onNewIntent(Tag tag, String manuId, byte[] sn,
			byte[] payloadBytes) {
		// Writes always start at READ_OFFSET.
		NFCUtil.techWrite(mActivity, tag, manuId, sn, NFCTool.READ_OFFSET,
				payloadBytes, mHandler);
	}

	/**
	 * Reads the discovered tag when the mode is 1.
	 * 
	 * @param intent
	 * @param NFC_MODE
	 * @param write_payloadBytes
	 */
	public void onNewIntent(Intent intent, int NFC_MODE,
			byte[] write_payloadBytes) {
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {

			// only the tech read mode is handled here
			if (NFC_MODE == 1) {
				NFCUtil.techDiscovered(mActivity, intent, NFCTool.READ_OFFSET,
						NFCTool.READ_SIZE, mHandler);
			}

		}

	}

	public void enableTagWriteMode() {
		mNfcWriteMode = true;

		// Intent filters for tag discovery.
		IntentFilter ndefDetected = new IntentFilter(
				NfcAdapter.ACTION_NDEF_DISCOVERED);
		IntentFilter tagDetected = new IntentFilter(
				NfcAdapter.ACTION_TAG_DISCOVERED);
		IntentFilter techDetected = new IntentFilter(
				NfcAdapter.ACTION_TECH_DISCOVERED);
		mWriteTagFilters = new IntentFilter[] { ndefDetected, tagDetected,
				techDetected };
		// Android requires this to be called while the activity is resumed. It uses the
		// PendingIntent built by init, so init must run first.
		mAdapter.enableForegroundDispatch(mActivity, mPIntent,
				mWriteTagFilters, null);

	}

	public void disableTagWriteMode() {
		mNfcWriteMode = false;
		// Android requires this before the activity leaves the foreground, which is why stopListen
		// belongs in onPause.
		mAdapter.disableForegroundDispatch(mActivity);
	}

	/**
	 * Reports only whether NFC is switched on, not whether init obtained an adapter.
	 */
	public boolean NFCReady() {

		if (NFCUtil.needOpenNFCFunction(mActivity)) {
			return false;
		} else {
			return true;
		}
	}

}
