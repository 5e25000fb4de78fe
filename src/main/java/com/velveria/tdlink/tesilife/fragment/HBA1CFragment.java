/*
 * Shows average blood glucose, average HbA1c and reliability for this month and the two months
 * before it, and lets the user enter a measured HbA1c value. onCreateView binds the views,
 * attaches one shared click listener, then calls init, which sets the unit labels and fills the
 * three rows from lists held by the parent class. A saved entry from the input dialog comes back
 * through mDialogResultListener, which writes it through mHba1cService and applies the same change
 * to mHba1cRecords so the two stay in step.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.tesilife.interfaces.DialogResultListener;
import com.velveria.tdlink.tesilife.model.Hba1c;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

import java.util.Calendar;

public class HBA1CFragment extends HBA1CParentFragment{

	public static final String TAG = "HBA1CFragment";

	private ImageButton mBack;
	private ImageButton mIvHelp;

	private TextView mTvBgUnit;
	private TextView mTvHba1cUnit;
	private TextView mTvReliabilityUnit;
	private TextView mTvThisMonthBg;
	private TextView mTvThisMonthHba1c;
	private TextView mTvThisMonthReliability;
	private TextView mTvMonthAgoBg;
	private TextView mTvMonthAgoHba1c;
	private TextView mTvMonthAgoReliability;
	private TextView mTv2MonthAgoBg;
	private TextView mTv2MonthAgoHba1c;
	private TextView mTv2MonthAgoReliability;

	private Button mBtn;

	private Dialog mHelpHba1cDlg;
	private InputMeasuredDialogFragmet mInputMeasuredFrag;

	/**
	 * Receives the input dialog's result. Clearing mInputMeasuredFrag lets the input button open a
	 * fresh dialog next time. Only btn_save stores anything: params[0] holds the value, which is
	 * parsed as a float from its string form, and params[1] holds the measurement Calendar.
	 */
	private DialogResultListener mDialogResultListener = new DialogResultListener() {

		@Override
		public void onFinish(DialogFragment dialog, int res_id, Object... params) {

			if (dialog != null) {
				dialog.dismiss();
				mInputMeasuredFrag = null;
				if (res_id == R.id.btn_save) {
					// The demo flag defaults to false when the preference is absent and is stored
					// on the record as 1 or 0.
					boolean isDemo = Boolean.valueOf(SharePreferencesUtils.
							getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());

					float value = Float.valueOf(params[0].toString());
					Calendar cal = (Calendar) params[1];
					Hba1c hba1c = new Hba1c();
					hba1c.setIsDemo(isDemo ? 1:0);
					hba1c.setMeasureDateTime(cal.getTimeInMillis());
					hba1c.setValue(value);
					// Records are matched by exact measurement time in milliseconds. If an entry
					// with the same millis already exists, it is updated in the service and
					// replaced at the same list index, so no duplicate is added. Otherwise the new
					// record is inserted and placed at the head of the list.
					int findIdx = Hba1c.indexOf(mHba1cRecords, cal.getTimeInMillis());
					if(findIdx != -1){
						mHba1cService.updateRecordContent(hba1c);
						mHba1cRecords.set(findIdx,hba1c); //update to ArrayList
					}else{
						mHba1cService.insertRecord(hba1c);
						mHba1cRecords.add(0,hba1c); // insert to ArrayList
					}
				}
			}
		}
	};

	public static HBA1CFragment newInstance(){
		HBA1CFragment fragment = new HBA1CFragment();
		
		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.bg_hba1c, container, false);

		// findViews must run before setListeners and init, since both use the view fields it
		// assigns.
		findViews(view);
		setListeners();
		init();

		return view;
	};

	/**
	 * Dismissing and nulling the help dialog here means the next help tap builds a new dialog
	 * instead of reusing one tied to a stopped screen.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(mHelpHba1cDlg != null){
			mHelpHba1cDlg.dismiss();
			mHelpHba1cDlg = null;
		}
	}
	
	private void findViews(View view) {
		mBack = (ImageButton) view.findViewById(R.id.btn_back);

		mIvHelp = (ImageButton) view.findViewById(R.id.iv_help);
		mTvBgUnit = (TextView) view.findViewById(R.id.tv_bg_unit);
		mTvHba1cUnit = (TextView) view.findViewById(R.id.tv_hba1c_unit);
		mTvReliabilityUnit = (TextView) view.findViewById(R.id.tv_reliability_unit);
		mTvThisMonthBg = (TextView) view.findViewById(R.id.tv_this_moth_bg);
		mTvThisMonthHba1c = (TextView) view.findViewById(R.id.tv_this_month_hba1c);
		mTvThisMonthReliability = (TextView) view.findViewById(R.id.tv_this_month_reliability);
		mTvMonthAgoBg = (TextView) view.findViewById(R.id.tv_month_ago_1_bg);
		mTvMonthAgoHba1c = (TextView) view.findViewById(R.id.tv_month_ago_1_hba1c);
		mTvMonthAgoReliability = (TextView) view.findViewById(R.id.tv_month_ago_1_reliability);
		mTv2MonthAgoBg = (TextView) view.findViewById(R.id.tv_month_ago_2_bg);
		mTv2MonthAgoHba1c = (TextView) view.findViewById(R.id.tv_month_ago_2_hba1c);
		mTv2MonthAgoReliability = (TextView) view.findViewById(R.id.tv_month_ago_2_reliability);

		mBtn = (Button) view.findViewById(R.id.btn_input_measured);

	}

	private void setListeners() {
		mBack.setOnClickListener(mOnClickListener);
		mIvHelp.setOnClickListener(mOnClickListener);
		mBtn.setOnClickListener(mOnClickListener);
	}

	/**
	 * A single listener serves all three buttons and dispatches on the clicked view's id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case  R.id.btn_back:
				onBackPressed(TDLinkEnum.LeavePageState.Back, null);
				break;
			case  R.id.iv_help:
				// The null check keeps repeated taps from stacking help dialogs. The field is
				// reset when the dialog's button is pressed or in onStop.
				if(mHelpHba1cDlg == null){
					mHelpHba1cDlg = GuiUtils.showConfirmDialog(getActivity(),false, getString(R.string.hba1c_help_title), getString(R.string.hba1c_help), 
					new CustomAlertOnClickListener(){
						@Override
						public void onClick(Dialog dialog, View view) {
							if(dialog != null){
								dialog.dismiss();
								mHelpHba1cDlg = null;
							}	
						}});	
					}
				break;
			case  R.id.btn_input_measured:
				// The same guard applies to the input dialog, whose field is reset in
				// mDialogResultListener. The dialog receives mHba1cRecords.
				if(mInputMeasuredFrag == null){
					mInputMeasuredFrag =InputMeasuredDialogFragmet.newInstance(mDialogResultListener,mHba1cRecords);
					mInputMeasuredFrag.show(getFragmentManager(),InputMeasuredDialogFragmet.TAG);
				}
				break;
			}
		}
	};

	/**
	 * super.init runs first. The unit fields and average lists read below belong to the parent
	 * class. The labels default to mg/dL and the po string, and are switched when the matching
	 * unit is mmolL. Reliability is always labelled with po.
	 */
	@Override
	protected void init() {
		super.init();
		mTvBgUnit.setText("(" + getString(R.string.mg_dl)+")");
		if(mBGUnit == TDLinkEnum.GlucoseUnit.mmolL){
			mTvBgUnit.setText("("+ getString(R.string.mmol_l)+")");
		}
		mTvHba1cUnit.setText("(" + getString(R.string.po) +")");
		if(mHba1cUnit == TDLinkEnum.Hba1cUnit.mmolL){
			mTvHba1cUnit.setText( "("+getString(R.string.mol)+")");
		}
		mTvReliabilityUnit.setText("(" + getString(R.string.po)+")");
		displayBGHbA1c();
	}

	/**
	 * Index 0 fills the this-month row, 1 the month-ago row and 2 the two-months-ago row, so each
	 * list must hold at least three entries or get throws.
	 */
	private void displayBGHbA1c() {
		displayBGHbA1c2(BG_ave.get(0).intValue(), HbA1c_ave.get(0).intValue(), HbA1c_reliability.get(0).intValue(), 
				mTvThisMonthBg, mTvThisMonthHba1c, mTvThisMonthReliability);
		displayBGHbA1c2(BG_ave.get(1).intValue(), HbA1c_ave.get(1).intValue(), HbA1c_reliability.get(1).intValue(), 
				mTvMonthAgoBg, mTvMonthAgoHba1c, mTvMonthAgoReliability);
		displayBGHbA1c2(BG_ave.get(2).intValue(), HbA1c_ave.get(2).intValue(), HbA1c_reliability.get(2).intValue(), 
				mTv2MonthAgoBg, mTv2MonthAgoHba1c, mTv2MonthAgoReliability);

	}

	/**
	 * A zero in any field is treated as no data and shown as the no_value string. Otherwise
	 * glucose and HbA1c are formatted for the current unit by MedicalRecordUtils, and reliability
	 * is shown as a plain integer, for example 85 becomes "85".
	 */
	private void displayBGHbA1c2(int bgAve, float hba1c_ave,int reliability, 
			TextView tvBg, TextView tvHba1c, TextView tvReliability ) {
		if (bgAve == 0) {
			tvBg.setText(R.string.no_value);
		} else {
			tvBg.setText(MedicalRecordUtils.getGlucoseValue(bgAve,mBGUnit,getResources()));
		}

		if (hba1c_ave == 0) {
			tvHba1c.setText(R.string.no_value);
		} else {
			tvHba1c.setText(MedicalRecordUtils.getHba1cValue(hba1c_ave,mHba1cUnit,getResources()));
		}
		if (reliability == 0) {
			tvReliability.setText(R.string.no_value);
		} else {
			tvReliability.setText(String.valueOf(reliability));
		}
	}

}
