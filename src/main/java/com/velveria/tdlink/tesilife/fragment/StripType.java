/*
 * Full-screen dialog that describes the test strip a meter reports. newInstance packs the code
 * number, strip type and code-card flag into arguments, onCreate reads them back into fields, and
 * init fills the views from those fields. Blood glucose strips choose their picture by code-number
 * range, and other types choose it by type alone.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.tdlink.tesilife.R;

public class StripType extends FullScreenDialogFragmentBase {
	private TextView mTvCodeNoTitle;
	private TextView mTvStripType;
	private TextView mTvCodeNo;
	private ImageView mIvStrip;
	private TextView mTvDesc;

	private int codeNo;
	private BloodGlucoseType stripType;
	private boolean isCodeCard;
	
	/**
	 * Values are stored in arguments and read back into fields in onCreate.
	 */
	public static StripType newInstance(boolean isCodeCard, int codeNo, BloodGlucoseType type) {
		StripType fragment = new StripType();
		Bundle args = new Bundle();
		args.putInt("codeNo", codeNo);
		args.putSerializable("stripType", type);
		args.putBoolean("isCodeCard", isCodeCard);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			codeNo = args.getInt("codeNo");
			stripType = (BloodGlucoseType) args.getSerializable("stripType");
			isCodeCard = args.getBoolean("isCodeCard");
		}
		// Restored with a rebuilt screen, whose measuring session ended with the old one.
		if (savedInstanceState != null) dismissAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.strip_type, container, false);
		findViews(view);
		init();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void findViews(View v) {
		mTvStripType = (TextView)v.findViewById(R.id.tv_strip_type);
		mTvCodeNoTitle = (TextView)v.findViewById(R.id.tv_code_no_title);
		mTvCodeNo = (TextView)v.findViewById(R.id.tv_code_no);
		mIvStrip = (ImageView)v.findViewById(R.id.iv_strip);
		mTvDesc = (TextView)v.findViewById(R.id.tv_desc);
	}
	
	private void init() {
		// A code card shows a fixed message; otherwise the wait text carries the code number for
		// three seconds. For example, code 830 first shows the wait_opt text followed by 830, then
		// only the wait_opt text.
		if (isCodeCard)
			mTvDesc.setText(R.string.codecard);
		else {
			mTvDesc.setText(String.format("%s%d", getString(R.string.wait_opt), codeNo));
			// The Handler binds to the calling thread's looper, here the UI thread; the
			// getActivity check skips the update if the dialog was detached during the delay.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (StripType.this.getActivity() != null)
						mTvDesc.setText(R.string.wait_opt);
				}
			}, 3000);
		}
		
		int drawableId = 0;
		String text = "";
		switch (stripType) {
		case General:
			// General strips hide the code-number title and value, although the value is still set
			// at the end.
			mTvCodeNoTitle.setVisibility(View.GONE);
			mTvCodeNo.setVisibility(View.GONE);
			text = getString(R.string.blood_glucose);
			// Both ranges include their ends: codes 827 to 837 choose one strip picture, 849 to
			// 859 another, and any other code gets none.
			if ((codeNo >= 827 && codeNo <= 837))
				drawableId = R.drawable.r_strip_4330a;
			else if ((codeNo >= 849 && codeNo <= 859))
				drawableId = R.drawable.r_strip_4333;
			break;
		// QC and HEMATOCRIT set a label but no picture, so the image view keeps what it already
		// shows.
		case QC:
			text = getString(R.string.qc);
			break;
		case HEMATOCRIT:
			text = getString(R.string.hematocrit);
			break;
		case KETONE:
			text = getString(R.string.ketone);
			drawableId = R.drawable.r_td_4631a_318c_661_4631100_001;
			break;
		case UA:
			text = getString(R.string.uricacid);
			drawableId = R.drawable.r_ua_td_4653_gold_strip_color_logo_design;
			break;
		case CHOL:
			text = getString(R.string.chol);
			drawableId = R.drawable.r_uright_chol_td_4642_color_logo_design661_4642100_001;
			break;
		case LACTATE:
			text = getString(R.string.lactate);
			drawableId = R.drawable.r_lactate_td_4663_gold_strip_color_logo_design_02;
			break;
		default:
			break;
		}
		
		// Zero means no case chose a picture, and empty text means no case chose a label; in
		// either case the view keeps its current content.
		if (drawableId > 0)
			mIvStrip.setImageResource(drawableId);
		if (!TextUtils.isEmpty(text))
			mTvStripType.setText(text);
		mTvCodeNo.setText(String.valueOf(codeNo));
	}
}
