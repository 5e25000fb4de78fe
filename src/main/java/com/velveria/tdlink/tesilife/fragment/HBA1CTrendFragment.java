/*
 * Shows the glucose and HbA1c trend chart built from the parent's six-window averages.
 * onCreateView inflates the layout, looks up the views, sets the back listener and then runs init.
 * init fills the parent lists first, then sets the unit labels and passes the data to the chart
 * and its Y-axis.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.view.BgHba1cTrendChartView;
import com.velveria.tdlink.tesilife.view.TrendChartYAxisView;

public class HBA1CTrendFragment extends HBA1CParentFragment {

	public static final String TAG = "HBA1CTrendFragment";
	
	private ImageButton mBack;
	private TextView 	mTvBgUnit;
	private TextView 	mTvHba1cUnit;
	private TrendChartYAxisView 	mBgYAxisView;
	private BgHba1cTrendChartView 	mChartView;
	
	public static HBA1CTrendFragment newInstance() {
		HBA1CTrendFragment f = new HBA1CTrendFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.bg_hba1c_trend, container, false);
		
		// Views must be found before init, which writes to them.
		findViews(view);
		setListeners();
		init();
		
		return view;
	}
	
	private void findViews(View view) 
	{
		mBack 			= (ImageButton) view.findViewById(R.id.btn_back);
		mTvBgUnit		= (TextView) view.findViewById(R.id.tv_bg_unit);
		mTvHba1cUnit	= (TextView) view.findViewById(R.id.tv_hba1c_unit);
		mChartView 		= (BgHba1cTrendChartView) view.findViewById(R.id.trend_chart_view);
		mBgYAxisView	= (TrendChartYAxisView) view.findViewById(R.id.trend_chart_y_axix_view);
	}
	
	private void setListeners() 
	{
		mBack.setOnClickListener(mBackOnClickListener);
	}
	
	@Override
	protected void init()
	{
		// Must run first so BG_ave, HbA1c_ave and the unit settings are filled before they are
		// shown.
		super.init();
		
		// SET UNIT 
		mTvBgUnit.setText(R.string.mg_dl);
		if (mBGUnit == TDLinkEnum.GlucoseUnit.mmolL) {
			mTvBgUnit.setText(R.string.mmol_l);
		}
		mTvHba1cUnit.setText(R.string.po);
		if (mHba1cUnit == TDLinkEnum.Hba1cUnit.mmolL) {
			mTvHba1cUnit.setText(R.string.mol);
		}
		
		mChartView.setData(BG_ave, HbA1c_ave);
		// The axis view takes its labels from the chart after setData, so this call must follow
		// it.
		mBgYAxisView.setYLabels(mChartView.getBgYLabels());
	}

	private View.OnClickListener mBackOnClickListener = new View.OnClickListener()
    {
    	@Override
        public void onClick(View v) 
    	{
        	onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        }
    };



}
