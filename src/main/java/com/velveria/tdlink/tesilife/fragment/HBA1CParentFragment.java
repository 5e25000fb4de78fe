/*
 * Turns the last 270 days of blood glucose readings into six rolling three-month averages and
 * estimated HbA1c values, for subclasses to display. onCreate opens the database and builds the
 * services, and init, which a subclass calls once its views exist, reads the unit settings and
 * fills the protected lists. BGAveDataPrepare buckets readings into nine 30-day months and
 * averages each window of three consecutive months. Estimate_HbA1c converts the qualifying
 * averages to HbA1c. A latest lab HbA1c can set a stored offset that is subtracted from every
 * later estimate.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.model.Hba1c;
import com.velveria.tdlink.tesilife.service.AnalysisService;
import com.velveria.tdlink.tesilife.service.Hba1cService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.vo.ExtraBGRecordVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HBA1CParentFragment extends Fragment {

	/**
	 * Number of three-month windows computed; window k covers months k to k+2, so six windows need
	 * the nine monthly buckets.
	 */
	public static final int HbA1c_DISPLAY_NUM = 6;
	
	protected Hba1cService mHba1cService;
	private AnalysisService mAnalysisService;
	protected List<Hba1c> mHba1cRecords;
	
	protected TDLinkEnum.GlucoseUnit mBGUnit;
	protected TDLinkEnum.Hba1cUnit mHba1cUnit;
	/**
	 * Per-window lists filled by init with index 0 as the most recent window; they hold nine
	 * slots, but only the first six are written after setup.
	 */
	protected List<Integer> BG_ave;
	protected List<Float> BG_ave_HbA1c;
	protected List<Integer> HbA1c_ave;
	protected List<Integer> HbA1c_reliability;
	/**
	 * Amount subtracted from each estimated HbA1c, loaded from and saved to the "HBA1C_OFFSET"
	 * preference.
	 */
	private int HbA1c_offset;

	private final int HbA1c_MINNUM_PER_MONTH = 10;
	private final int HbA1c_MINDAY_PER_MONTH = 10;
	
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	
	public HBA1CParentFragment()
	{
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs here so the services exist before a subclass's onCreateView calls init, since
		// onCreate precedes onCreateView.
		setInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Returns whatever the base Fragment gives; subclasses inflate their own layout.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		return v;
	}
	
	private void setInstance()
	{
		// The preference value is read as an object and parsed through its string form, so a
		// missing value becomes false.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE",Boolean.valueOf(false)).toString());
		
		mDbHelper = DbHelper.getDbHelper(getActivity());
		mDb = mDbHelper.openDb();
		
		//set services
		mAnalysisService = AnalysisService.newInstance(mDb, isDemo);
		mHba1cService = Hba1cService.newInstance(mDb, isDemo);
	}
	
	protected void onBackPressed(final TDLinkEnum.LeavePageState state, Object params) 
	{
		// Pops the back stack that holds the parent fragment; state and params are not used.
		getParentFragment().getFragmentManager().popBackStack();
	}
	
	protected void init()
	{
		mBGUnit = MedicalRecordUtils.getGlucoseUnitSetting(getActivity());
		mHba1cUnit = MedicalRecordUtils.getHba1cUnitSetting(getActivity());
		
		BGAveDataPrepare();															//Blood Glucose Average Data
			
		Hba1c hba1c = getMeasuredHbA1c();
		// The offset is computed from the lab value only while the stored offset is 0, so once a
		// positive offset is saved it is reused on every later call.
		getHbA1cOffset();
		
		if ((hba1c != null) && (hba1c.getValue()>0) && (HbA1c_offset == 0)) {
			
			// First pass with offset 0 gives the unadjusted estimates that the lab value is
			// compared against.
			Estimate_HbA1c();
			
			Calendar currDate = Calendar.getInstance();
			currDate.set(Calendar.HOUR_OF_DAY, 23);
			currDate.set(Calendar.MINUTE, 59);
			currDate.set(Calendar.SECOND, 59);
			
			int dayago = (int) DateUtils.calculateDifferenceDays(new Date(hba1c.getMeasureDateTime()), currDate.getTime());
			// Example: a 40-day difference gives dayago 39, monthago 1 and window index 0.
			dayago = dayago -1;
			
			//get the days ago and convert to month (30days)
			int monthago = (int) Math.floor(dayago/30);
			
			//calculate 3 month as 1 group, get the group
			int index = (int) Math.floor(monthago/3);
			if(index < HbA1c_DISPLAY_NUM)
			{
				HbA1c_offset = (int) (HbA1c_ave.get(index)-hba1c.getValue());
				// A lab value above the estimate is clamped to 0, so the offset only ever lowers
				// estimates.
				if(HbA1c_offset<0)
					HbA1c_offset = 0;
			} else {
				HbA1c_offset = 0;
			}
			
			//Store HbA1c_offset value to SharedPreference
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HBA1C_OFFSET", HbA1c_offset);
			
		}
		// Recomputes the estimates so the offset just stored, or the one loaded, is applied.
		Estimate_HbA1c();
	}

	private void BGAveDataPrepare() 
	{
		int i,j;
		
		//blood glucose average data and HbA1c data will be stored into respective arraylists.
		//initiate the variables
		BG_ave 				= new ArrayList<Integer>();
		BG_ave_HbA1c 		= new ArrayList<Float>();
		HbA1c_reliability 	= new ArrayList<Integer>();
		HbA1c_ave 			= new ArrayList<Integer>();
		List<Double> 			month_bgsum 	= new ArrayList<Double>();
		List<Integer> 			month_bgcount 	= new ArrayList<Integer>();
		List<Double> 			bgAvgValue = new ArrayList<Double>();
		
		/* check whether blood glucose value, measurement day are legal and useful or not */
		List<List<Boolean>> count_daymonth = new ArrayList<List<Boolean>>();
		List<Integer> count_permonth = new ArrayList<Integer>();
		
		//initialization
		for(i=0;i<9;i++)
		{	
			BG_ave.add(0);
			BG_ave_HbA1c.add(0f);
			HbA1c_reliability.add(0);
			HbA1c_ave.add(0);
			month_bgsum.add(0d);
			month_bgcount.add(0);
			bgAvgValue.add(0d);

			count_permonth.add(0);

			List<Boolean> tmpList = new ArrayList<Boolean>();
			for(j=0;j<30;j++)
			{
				tmpList.add(false);
			}

			count_daymonth.add(tmpList);

		}
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE",Boolean.valueOf(false)).toString());
		
		Calendar endCal = Calendar.getInstance();
		endCal.set(Calendar.HOUR_OF_DAY, 23);
		endCal.set(Calendar.MINUTE, 59);
		endCal.set(Calendar.SECOND, 59);
		
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(endCal.getTime());
		// Going back 269 days from the end of today and then to midnight spans 270 calendar days,
		// which is nine 30-day months.
		startCal.add(Calendar.DATE, -269);
		startCal.set(Calendar.HOUR_OF_DAY, 0);
		startCal.set(Calendar.MINUTE, 0);
		startCal.set(Calendar.SECOND, 0);
		
		List<MedicalRecordVO> vos = mAnalysisService.findGlucoseMedicalRecords(startCal.getTime(), endCal.getTime(), isDemo);
		int dayago;
		int monthago;
		int dayindex;
		double adjust_bgvalue;
		if(vos != null && vos.size() > 0)
		{
			for (MedicalRecordVO vo : vos) 
			{
				PCLinkLibraryEnum.MeasurementType voType;
				double voValue;
				if (vo instanceof BGRecordVO) {
					voType = ((BGRecordVO) vo).getMeasurementType();
					voValue = ((BGRecordVO) vo).getGlucose();
				} 
				else {
					// Any record that is not a BGRecordVO is cast to ExtraBGRecordVO.
					voType = ((ExtraBGRecordVO) vo).getMeasurementType();
					voValue = ((ExtraBGRecordVO) vo).getValue();
				}
				
				if (voType == PCLinkLibraryEnum.MeasurementType.BG) 
				{
					//Discard abnormal values: high (> 600 mg/dL), low ( < 20 mg/dL)
					if ((voValue < 20) || (voValue > 600)) 
						continue;
					
					//get the days ago and convert to month (30days)
					dayago = (int) DateUtils.calculateDifferenceDays(vo.getMeasureDate(), endCal.getTime());
					dayago = dayago -1;
					// Example: dayago 65 gives month bucket 2 and day slot 5 within it.
					monthago = (int) Math.floor(dayago/30);
					dayindex = dayago%30;	
					
				
					//BG correction for post meal values
					adjust_bgvalue = voValue;
					// Only BGRecordVO readings in the post-meal slot are corrected; for example
					// 200 becomes 170, and 130 becomes 119.
					if (vo instanceof BGRecordVO) switch (((BGRecordVO) vo).getSlot()) {
					case PC:		//Post Meal
						if (voValue > 140) 					//(above 140) correct by a factor of 0.85
							adjust_bgvalue = voValue*0.85;
						else if ((voValue > 120) && (voValue < 140)) 	//(120~140) set it to 119
							adjust_bgvalue = 119;
					    break;
					default:
						break;
					}
					
					//Calculate every month bgsum and count
					month_bgsum.set(monthago, month_bgsum.get(monthago)+adjust_bgvalue);
					month_bgcount.set(monthago, month_bgcount.get(monthago)+1);
					
					//mark the measured day of the month
					count_daymonth.get(monthago).set(dayindex, true);
				}
			}
			
			//count the measured days of each month
			for(i=0;i<9;i++)
			{
				for(j=0;j<30;j++)
				{
					count_permonth.set(i, count_permonth.get(i) + (count_daymonth.get(i).get(j) ? 1 : 0));
				}
			}
			
			/* Calculate 3 Month Average data and Estimated HbA1c value */
			int month_num = 0;
			double temp_bgsum = 0;
			double temp_bgcount = 0;
			
			for(month_num=0;month_num<HbA1c_DISPLAY_NUM;month_num++)
			{
				bgAvgValue.set(month_num, 0d);
				BG_ave.set(month_num, 0);
				BG_ave_HbA1c.set(month_num, 0f);
				HbA1c_reliability.set(month_num, 0);
				
				temp_bgsum = 0;
				temp_bgcount = 0;
				
				for(i=0; i<3; i++)
				{
					// Sums the raw per-month totals so the window average weights each reading
					// equally, not each month.
					temp_bgsum += month_bgsum.get(month_num + i);
					temp_bgcount += month_bgcount.get(month_num + i);
				}
				
				if (temp_bgcount > 0)
					bgAvgValue.set(month_num, temp_bgsum / temp_bgcount);
				else
					bgAvgValue.set(month_num, 0d);
				
				BG_ave.set(month_num, (int) bgAvgValue.get(month_num).doubleValue());
			
				//reliability
				if(temp_bgcount >= 130)
				{
					HbA1c_reliability.set(month_num, 90);						// 90%  
				} 
				else if(temp_bgcount >= 75)
				{																	
					HbA1c_reliability.set(month_num, 65);						// 65% 
				}
				else if(temp_bgcount >= 20)
				{
					HbA1c_reliability.set(month_num, 40);						// 40% 
				}
				else
				{
					HbA1c_reliability.set(month_num, 0);
				}
				
				//check this month has enough days and records
				if((count_permonth.get(month_num) > HbA1c_MINDAY_PER_MONTH) && (month_bgcount.get(month_num) > HbA1c_MINNUM_PER_MONTH))
				{
					if((count_permonth.get(month_num) + count_permonth.get(month_num+1)) > 15 &&
							(month_bgcount.get(month_num) + month_bgcount.get(month_num+1)) > 20)
					{
						BG_ave_HbA1c.set(month_num, (float) BG_ave.get(month_num).intValue());
						
						//Re-calculate HbA1c_reliability according to numbers of record
						if(temp_bgcount >= 130)
						{
							HbA1c_reliability.set(month_num, 90);						// 90%  
						} 
						else if(temp_bgcount >= 75)
						{																	
							HbA1c_reliability.set(month_num, 65);						// 65% 
						}
						else if(temp_bgcount >= 20)
						{
							HbA1c_reliability.set(month_num, 40);						// 40% 
						}
						else
						{
							HbA1c_reliability.set(month_num, 0);
						}												
					}
				}
				
			}

		}
	}

	//----------------------------------------------------------------------------
	//A1c estimate by 3 month ave. and correction value
	//----------------------------------------------------------------------------
	private void Estimate_HbA1c() {
		// Averages a DCCT-style conversion and an ADAG-style conversion of each qualifying glucose
		// average, then subtracts the offset.
		List<Double> HbA1c_ave_dcct = new ArrayList<Double>();
		List<Double> HbA1c_ave_adag = new ArrayList<Double>();

		for (int i = 0; i < HbA1c_DISPLAY_NUM; i++) {
			if(BG_ave_HbA1c != null)
			{
				HbA1c_ave_dcct.add(0d);
				HbA1c_ave_adag.add(0d);
				
				if (BG_ave_HbA1c.get(i) > 0)
				{
					//DCCT
					HbA1c_ave_dcct.set(i, ((BG_ave_HbA1c.get(i) + 77.3)/35.6));
					
					//ADAG
					HbA1c_ave_adag.set(i, ((BG_ave_HbA1c.get(i) + 46.7)/28.7));
					
					//avg 
					HbA1c_ave.set(i, (int)(HbA1c_ave_dcct.get(i) + HbA1c_ave_adag.get(i))/2);
					HbA1c_ave.set(i, HbA1c_ave.get(i)-HbA1c_offset);
				}
				else
					HbA1c_ave.set(i, 0);
			}
		}
	}
	
	//get Measured HbA1c value
	private Hba1c getMeasuredHbA1c() {
    	Hba1c hba1cData = null;
    	
    	boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE",Boolean.valueOf(false)).toString());
		mHba1cRecords = mHba1cService.findRecord(isDemo);
		
        if(mHba1cRecords != null && mHba1cRecords.size() > 0)
        {
        	// Only the first record returned is used as the lab reference; its order depends on
        	// Hba1cService.
        	hba1cData = mHba1cRecords.get(0);        	
        }
		
        return hba1cData;
	}
	
	private void getHbA1cOffset()
	{
		// Defaults to 0 when no offset has been saved.
		HbA1c_offset = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "HBA1C_OFFSET", Integer.valueOf(0)).toString());
	}


}
