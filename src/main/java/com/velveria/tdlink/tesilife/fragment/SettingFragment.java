/*
 * Shows the settings menu, where every button shares one click listener that either opens a dialog
 * in place or swaps a new page into the parent fragment's stack container. The isAlive flag is
 * raised in onStart and dropped after each page swap, so quick repeated taps cannot push several
 * pages. On the first view creation, the static needShowHelp flag can start showHelpDialog, which
 * opens the meter dialog and the help on the activity's fragment manager when no paired or V3
 * meter is counted. The BLE and upload buttons are disabled or hidden depending on device features
 * and locale.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.velveria.pclinklibrary.util.NFCUtil;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.ListViewDialog;

import java.util.Locale;

public class SettingFragment extends Fragment {
	public final static String TAG = "SettingFragment";
	
	/**
	 * Static, so every instance shares it; onCreateView turns 1 into 2 before showing help, so
	 * later views skip the check unless other code sets it back to 1.
	 */
	public static int needShowHelp = 0; // 1-need check 2-checked
	
	private Button mBtnBle;
	private Button mBtnImport;
	private Button mBtnNFC;
	private Button mBtnNFCSetting;
	private Button mBtnExport;
	private Button mBtnUpload;
	private Button mBtnProfile;
	private Button mBtnTarget;
	private Button mBtnAbout;
	private Button mBtnHelp;
	/**
	 * Starts false and is set true in onStart, then false again after a page swap; the click
	 * listener drops every click while it is false.
	 */
	private boolean isAlive;
	
	ListViewDialog listviewDialog;
	
	private DialogFragment helpDialog;
	/**
	 * requestedPermission forwards to whichever dialog this field holds last, whether
	 * ShowMeterDialog or showHelpDialog set it.
	 */
	public MeterPreferenceDialog meterDialog;

	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// 控制超快速多按鍵
			if(!isAlive)	return;

			Fragment fragment = null;
			String fragmentTag = "";
			int id = v.getId();

			switch(id){
			case R.id.btn_ble:
				// Shown on this fragment's child manager with empty barcode data; isAlive stays
				// true because no page is swapped.
				ShowMeterDialog("");
				break;
			
			case R.id.btn_import:
				ShowManualImportDialog();
				break;
				
			case R.id.btn_nfc_import:
				// When canRunNfc fails it has already shown the NFC-disabled message, so nothing
				// more happens here.
				if (canRunNfc()) {
					((MainActivity) getActivity()).goToImportActivityByNFC(false, new byte[] {});
				}
				break;
				
			case R.id.btn_nfc_setting:
				if (canRunNfc()) {
					fragment = NFCSettingFragment.newInstance();
					fragmentTag = NFCSettingFragment.TAG;
				}
				break;
				
			case R.id.btn_export:
				fragment = ExportFragment.newInstance();
				fragmentTag = ExportFragment.TAG;
				break;
				
			case R.id.btn_upload:
				fragment = UploadServiceFragment.newInstance();
				fragmentTag = "UploadServiceFragment";
				break;
				
			case R.id.btn_profile:
				fragment = ProfileFragment.newInstance();
				fragmentTag = "ProfileFragment";
				break;
				
			case R.id.btn_target:
				fragment = HealthTargetFragment.newInstance();
				fragmentTag = "HealthTargetFragment";
				break;
			case R.id.btn_about:
				fragment = AboutFragment.newInstance();
				fragmentTag = "AboutFragment";
				break;
			case R.id.btn_help:
				fragment = new FAQStackFragment();
				fragmentTag = FAQStackFragment.TAG;
				break;

			default:
				break;
			}

			// Only page cases set both values; dialog cases and a failed NFC check leave fragment
			// null, so nothing is pushed.
			if (fragment != null && fragmentTag.length() > 0) {
				//進入下一個menu頁
				FragmentManager fm = getParentFragment().getChildFragmentManager();
				// This needs a parent fragment: the page replaces this menu in the parent's
				// fragment_stack container, and the back-stack entry lets Back return to the menu.
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fragment_stack, fragment, fragmentTag);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack(null);
				ft.commit();

				// ignore further clicks until onStart
				isAlive = false;
			}
		}
	};
	
	private void ShowManualImportDialog() {
		//選擇紀錄匯入方式
		listviewDialog = new ListViewDialog(getActivity());
		listviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);        // remove header
		listviewDialog.show();
	}
	
	public void ShowMeterDialog(String barcodeData) {
		meterDialog = MeterPreferenceDialog.newInstance(this, true, barcodeData);
		meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
	}
	
	public void requestedPermission() {
		if (meterDialog != null)
			meterDialog.requestedPermission();
	}
	
	public static boolean needShowHelpDialog(MainActivity context, boolean force_open) {
		boolean isconfirm = false;
		
		if (!force_open) {
			// Example: a paired count of 0 and a V3 count of 2 make isconfirm true, so this
			// returns false; help is needed only when forced or when both counts are 0.
			isconfirm = MeterPreferenceDialog.getPairedDeviceCount(context) > 0; // means NOT confirm to show help
			if (!isconfirm) {
				isconfirm = MeterPreferenceDialog.getV3DeviceCount() > 0;
			}
		}
		
		return !isconfirm;
	}
	
	/**
	 * Stores HELP_DIALOG_CONFIRMED before showing. Unless forced, the meter dialog is opened first
	 * so the help sits over it. On finish, the help calls whatever meterDialog holds then, if any.
	 */
	public void showHelpDialog(MainActivity context, boolean force_open) {
		if (needShowHelpDialog(context, force_open)) {
			SharePreferencesUtils.setValueToSharedPreferences(context, "HELP_DIALOG_CONFIRMED", true);
			if (!force_open) {
				meterDialog = MeterPreferenceDialog.newInstance(this, false, "");
				// Uses the activity's fragment manager, not this fragment's child manager as
				// ShowMeterDialog does.
				meterDialog.show(context.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
			}
			
			helpDialog = HelpMeterFragment.newInstance(new HelpMeterFragment.onFinishListener() {
				@Override
				public void onFinished() {
					if (meterDialog != null)
						meterDialog.afterOnStart();
				}
			}, R.layout.help_meter);
			helpDialog.show(context.getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
		}
	}
	
	public static SettingFragment newInstance() {
		SettingFragment fragment = new SettingFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting, container, false);
		findViews(view);
		setListeners();

		MainActivity context = (MainActivity) getActivity();
		if (needShowHelp == 1) { // need check
			needShowHelp = 2; // after checking, mark it as checked
			showHelpDialog(context, false);
		}

		// Without Bluetooth LE the meter button stays visible but is disabled; when the default
		// language is Dutch, the upload button is removed from the layout.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			mBtnBle.setEnabled(false);
		if(Locale.getDefault().getLanguage().equals(new Locale("nl", "").getLanguage()))
			mBtnUpload.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
        isAlive = true;
		// isAlive must be set first, or this simulated click would be dropped; while the static
		// export flag stays set, each start pushes the export page.
		if(ExportFragment.sExportImage)
			mBtnExport.performClick();
	}

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the import-choice dialog on stop and clears the reference, so a later stop
        // does nothing.
        if(listviewDialog != null) {
            listviewDialog.dismiss();
            listviewDialog = null;
        }
    }

	private void findViews(View view) {
		mBtnBle = (Button) view.findViewById(R.id.btn_ble);
		mBtnImport = (Button) view.findViewById(R.id.btn_import);
		mBtnNFC = (Button) view.findViewById(R.id.btn_nfc_import);
		mBtnNFCSetting = (Button) view.findViewById(R.id.btn_nfc_setting);
		mBtnExport = (Button) view.findViewById(R.id.btn_export);
		mBtnUpload = (Button) view.findViewById(R.id.btn_upload);
		mBtnProfile = (Button) view.findViewById(R.id.btn_profile);
		mBtnTarget = (Button)view.findViewById(R.id.btn_target);
		mBtnAbout = (Button) view.findViewById(R.id.btn_about);
		mBtnHelp = (Button) view.findViewById(R.id.btn_help);
	}

	private void setListeners() {
		mBtnBle.setOnClickListener(mOnClickListener);
		mBtnImport.setOnClickListener(mOnClickListener);
		mBtnNFC.setOnClickListener(mOnClickListener);
		mBtnNFCSetting.setOnClickListener(mOnClickListener);
		mBtnExport.setOnClickListener(mOnClickListener);
		mBtnUpload.setOnClickListener(mOnClickListener);
		mBtnProfile.setOnClickListener(mOnClickListener);
		mBtnTarget.setOnClickListener(mOnClickListener);
		mBtnAbout.setOnClickListener(mOnClickListener);
		mBtnHelp.setOnClickListener(mOnClickListener);
	}
	
	private boolean canRunNfc() {
		Activity parent = getActivity();
		final PackageManager pm = parent.getPackageManager();
		boolean canRun = true;
		
		// Fails when the device lacks NFC or NFCUtil reports that NFC must be turned on; either
		// way the nfc_disable message is shown.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_NFC) || NFCUtil.needOpenNFCFunction(parent)) {
			canRun = false;
			GuiUtils.showConfirmDialog(parent, getString(R.string.nfc_disable));
		}
		
		return canRun;
	}
	
}
