/*
 * A non-editable text field that, when tapped, opens a bottom dialog with two wheels for choosing
 * a low and a high glucose bound. The steps run from 60 to 300 mg/dL in steps of 10, or the same
 * steps converted to mmol/L. The first wheel offers every step but the last, and each time it
 * settles, the second wheel is rebuilt to hold only steps above it. The owner registers a
 * ResultListener that is asked to refresh the current values through setCurrentValues before each
 * opening. On a click the listener receives the chosen pair in both units, and on every dismissal
 * it receives an all-zero result.
 */
package com.velveria.tdlink.tesilife.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.tesilife.widget.wheel.OnWheelScrollListener;
import com.velveria.tdlink.tesilife.widget.wheel.WheelView;
import com.velveria.tdlink.tesilife.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class GlucoseWheelButton extends EditText {
	/**
	 * Range and step of the wheels in mg/dL; the loop in initValueList yields 25 steps, 60 through
	 * 300.
	 */
	private static final int WHEEL_TARGET_MIN_VALUE = 60;
	private static final int WHEEL_TARGET_MAX_VALUE = 300;
	private static final int WHEEL_TARGET_VALUE_INTERVAL = 10;

	/**
	 * True when the wheels show mmol/L; it picks which list and which number pattern ("#0.0" or
	 * "###") is used throughout.
	 */
	private boolean mIsMmol;
	/**
	 * Current low and high bounds in the unit shown, set by setCurrentValues; used to preselect
	 * the wheels and to tell whether a click changed anything.
	 */
	private double mCurrentMinValue;
	private double mCurrentMaxValue;
	private ResultListener mResult;
	private Dialog dialog;

	/**
	 * Parallel lists filled by initValueList: the same index holds the same step in mg/dL and in
	 * mmol/L, so a position found in one unit can report both.
	 */
	private List<String> mgdlList;
	private List<String> mmolList;

	private WheelView mPicker;
	private WheelView mPicker2;

	/**
	 * Target range converted to the shown unit by setCurrentValues; of these, only the minimum is
	 * read, in initPicker.
	 */
	private double mTargetMinValue;
	private double mTargetMaxValue;
	private double mTargetValueInterval;
	private GlucoseWheelButton glucoseWheelBtn;

	private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
		public void onItemClicked(WheelView wheel, int itemIndex) {
			if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
				// wv_1 is the low wheel, so its baseline is the current minimum; the other wheel
				// compares against the maximum.
				double oldValue = (wheel.getId() == R.id.wv_1) ? mCurrentMinValue
						: mCurrentMaxValue;
				GlucoseAdapter adapter = (GlucoseAdapter) wheel
						.getViewAdapter();
				double currentValue = MathUtils.convertStringToValue(adapter
						.getItemText(itemIndex).toString());

				// A click on the value already stored reports nothing but still closes the dialog.
				if (currentValue != oldValue) {
					GlucoseAdapter pickerAdapter = (GlucoseAdapter) mPicker
							.getViewAdapter();
					GlucoseAdapter pickerAdapter2 = (GlucoseAdapter) mPicker2
							.getViewAdapter();

					if (mResult != null) {
						// Both wheels are read, not only the clicked one, so the result always
						// carries a full low/high pair.
						double pickerValue = MathUtils
								.convertStringToValue(pickerAdapter.getItemText(mPicker.getCurrentItem())
										.toString());
						double pickerValue2 = MathUtils
								.convertStringToValue(pickerAdapter2.getItemText(mPicker2.getCurrentItem())
										.toString());
						// find the positions in the full lists so both mg/dL and mmol/L values can be reported
						int MinItemposition = (!mIsMmol) ?
								mgdlList.indexOf(MathUtils.convertValueToString(pickerValue, "###")): mmolList.indexOf(MathUtils.convertValueToString(pickerValue, "#0.0"));
						int MaxItemposition = (!mIsMmol) ?
												mgdlList.indexOf(MathUtils.convertValueToString(pickerValue2, "###")): mmolList.indexOf(MathUtils.convertValueToString(pickerValue2, "#0.0"));
						// Example: with mg/dL shown and the wheels at 100 and 150, the positions
						// are 4 and 9, giving 100 and 150 plus the mmol/L strings at those indices
						// parsed to doubles.
						mResult.onResult(glucoseWheelBtn, Integer.valueOf(mgdlList.get(MinItemposition)),
								Integer.valueOf(mgdlList.get(MaxItemposition)),
								MathUtils.convertStringToValue(mmolList.get(MinItemposition)),
								MathUtils.convertStringToValue(mmolList.get(MaxItemposition)));
					}
				}
				// Closing here also fires dialogOnDismissListener, so the listener gets the real
				// result first and an all-zero one right after.
				dialog.dismiss();
			}
		}
	};

	private OnWheelScrollListener mPickerOnWheelScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		public void onScrollingFinished(WheelView wheel) {
			// Only the low wheel drives the other; its adapter starts at index 0 of the full list,
			// so its current item indexes mgdlList and mmolList directly.
			if (wheel.getId() == R.id.wv_1) {

				double pickerSelValue = mIsMmol ? MathUtils
						.convertStringToValue(mmolList.get(wheel
								.getCurrentItem()))
						: MathUtils.convertStringToValue(mgdlList.get(wheel
								.getCurrentItem()));
				initPicker2(pickerSelValue);
			}
		}
	};

	private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			// Every dismissal, whether by click, outside touch, back key or DismissDialog, reports
			// zeros in all four values.
			if (mResult != null) {
				mResult.onResult(glucoseWheelBtn, 0, 0, 0.0, 0.0);
			}

		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			showActionSheet(view);
		}
	};

	public interface ResultListener {
		void onUpdateCurrentValue(GlucoseWheelButton wheelButton);

		void onResult(GlucoseWheelButton wheelButton, int valueMin,
				int valueMax, double valueMinMmol, double valueMaxMmol);
	}

	public GlucoseWheelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Not focusable, so a tap raises the wheel sheet instead of a keyboard; each constructor
		// repeats the same setup.
		setFocusable(false);
		setFocusableInTouchMode(false);
		this.setOnClickListener(mOnClickListener);
		// Self reference handed to ResultListener by the anonymous listeners.
		glucoseWheelBtn = this;
	}

	public GlucoseWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setFocusableInTouchMode(false);
		this.setOnClickListener(mOnClickListener);
		glucoseWheelBtn = this;
	}

	public GlucoseWheelButton(Context context) {
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
		this.setOnClickListener(mOnClickListener);
		glucoseWheelBtn = this;
	}

	public void setOnResultListener(ResultListener l) {
		mResult = l;
	}
	
	public void DismissDialog(){
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Stores the bounds in the unit shown, since initPicker compares them with the target minimum
	 * and formats them with that unit's pattern. When isMmol is set, the target range is converted
	 * to mmol/L. onUpdateCurrentValue runs just before initPicker, so values set there are the
	 * ones used to preselect.
	 */
	public void setCurrentValues(double mgdlValue, double mgdlValue2,
			boolean isMmol) {
		mCurrentMinValue = mgdlValue;
		mCurrentMaxValue = mgdlValue2;
		mIsMmol = isMmol;
		// convert the target values to mmol/L when needed
		mTargetMinValue = (double) WHEEL_TARGET_MIN_VALUE;
		mTargetMaxValue = (double) WHEEL_TARGET_MAX_VALUE;
		mTargetValueInterval = (double) WHEEL_TARGET_VALUE_INTERVAL;

		if (mIsMmol) {
			mTargetMinValue = MedicalRecordUtils.convertMgdlToMmol(mTargetMinValue);
			mTargetMaxValue = MedicalRecordUtils.convertMgdlToMmol(mTargetMaxValue);
			mTargetValueInterval = MedicalRecordUtils.convertMgdlToMmol(mTargetValueInterval);
		}
	}

	private void showActionSheet(final View view) {

		// The dialog and its wheels are built once and reused on later taps.
		if (dialog == null) {
			dialog = new Dialog(view.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel_2);
			dialog.setOnDismissListener(dialogOnDismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}

		if (mResult != null) {
			// Called before initPicker so the listener can update the current values first.
			mResult.onUpdateCurrentValue(glucoseWheelBtn);
		}
		
		// Clearing the adapters makes initPicker2 take the maximum from mCurrentMaxValue instead
		// of keeping the selection left from the last opening.
		if (mPicker != null && mPicker2 != null) {
			mPicker.setViewAdapter(null);
			mPicker2.setViewAdapter(null);
		}

		initPicker();

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		// Gravity and full-width layout are applied to the shown window, placing the sheet along
		// the bottom edge.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);  

	}

	private void initPicker() {
		
		int selectedItem = 0;
		mPicker = (WheelView) dialog.findViewById(R.id.wv_1);
		mPicker.setCenterRectText(this.getContext().getResources()
				.getString(R.string.min), (int) getTextSize());
		mPicker.setTextAlign(TDLinkEnum.Alignment.Right);

		double pickerSelValue = 0.0; // this will initial to minimum value
		initValueList();
		// A start value of 0 keeps the list from index 0, and ckLastItem drops the last step, so
		// the low wheel ends at 290 mg/dL and leaves a higher step for the maximum.
		GlucoseAdapter pickerAdapter = newWheelPicker(mIsMmol ? mmolList : mgdlList, 0, true);
		
		
		mPicker.setViewAdapter(pickerAdapter);
		mPicker.setVisibleItems(5);

		mPicker.setCurrentItem(selectedItem);
		if (pickerAdapter.getItemsCount() > 0) {
			// The current minimum is preselected only if it is at least the target minimum and its
			// formatted text matches a step exactly; otherwise the first step stays selected.
			if (mCurrentMinValue >= mTargetMinValue) {
				String string = MathUtils.convertValueToString(mCurrentMinValue,mIsMmol ? "#0.0" : "###");
				if(pickerAdapter.indexOf(string) != -1 ){
					selectedItem = pickerAdapter.indexOf(string);
					mPicker.setCurrentItem(selectedItem);
				}
				
			}
			// the selected minimum, in mmol/L or mg/dL
			pickerSelValue = MathUtils
					.convertStringToValue(mIsMmol ? mmolList.get(mPicker
							.getCurrentItem()) : mgdlList.get(mPicker
							.getCurrentItem()));
			// The max wheel is built from whichever minimum ended up selected.
			initPicker2(pickerSelValue);
		}

		// register the listeners only once
		if (mPicker.getClickingListeners().size() <= 0) {
			mPicker.addClickingListener(mPickerOnWheelClickedListener);
			mPicker.addScrollingListener(mPickerOnWheelScrollListener);
		}
		
	}

	private void initPicker2(double pickerSelValue) {
		mPicker2 = (WheelView) dialog.findViewById(R.id.wv_2);
		mPicker2.setCenterRectText(this.getContext().getResources()
				.getString(R.string.max), (int) getTextSize());
		mPicker2.setTextAlign(TDLinkEnum.Alignment.Right);

		String strOldPicker2Value = "";
		GlucoseAdapter pickerAdapter2 = (GlucoseAdapter) mPicker2
				.getViewAdapter();
		// An existing adapter means the call came from the scroll listener, so the user's current
		// maximum text is kept; a null one means a fresh opening, so the stored maximum is used.
		if (pickerAdapter2 != null) {
			strOldPicker2Value = pickerAdapter2.getItemText(
					mPicker2.getCurrentItem()).toString();
		} else {
			strOldPicker2Value = MathUtils.convertValueToString(
					mCurrentMaxValue, mIsMmol ? "#0.0" : "###");
		}

		// Example: a minimum of 100 mg/dL is found at index 4, so the max wheel holds 110 through
		// 300.
		pickerAdapter2 = newWheelPicker(mIsMmol ? mmolList : mgdlList,
				pickerSelValue, false);
		mPicker2.setViewAdapter(pickerAdapter2);
		mPicker2.setVisibleItems(5);

		// If the old maximum is no longer above the new minimum, the lowest remaining step is
		// selected.
		mPicker2.setCurrentItem(0);
		if (pickerAdapter2.getItemsCount() > 0) {
			// keep the previously selected maximum if it is still available
			if(pickerAdapter2.indexOf(strOldPicker2Value) != -1){
				mPicker2.setCurrentItem(pickerAdapter2.indexOf(strOldPicker2Value));
			}
			
		}

		// register the listeners only once
		if (mPicker2.getClickingListeners().size() <= 0) {
			mPicker2.addClickingListener(mPickerOnWheelClickedListener);
			mPicker2.addScrollingListener(mPickerOnWheelScrollListener);
		}
	}
	
	private class GlucoseAdapter extends AbstractWheelTextAdapter {
	    private List<String> mValues;
	    
	    public GlucoseAdapter(Context context, List<String> values) {
	        super(context, R.layout.note_wheel_widget_item, 0);
	        mValues = values;
	        setItemTextResource(R.id.tv_content);
	    }

	    @Override
	    public View getItem(int index, View cachedView, ViewGroup parent) {
	        View view = super.getItem(index, cachedView, parent);
	        return view;
	    }
	    
	    @Override
	    public int getItemsCount() {
	        return mValues.size();
	    }
	    
	    @Override
	    protected CharSequence getItemText(int index) {
	        return mValues.get(index);
	    }
	    
	    /**
	     * Exact string match, so callers must format with the same pattern the list was built
	     * with.
	     */
	    public int indexOf(String input){
	    	return mValues.indexOf(input);
	    }
	}
	
	/**
	 * Copies the steps after startValue: startValue is formatted in the shown unit and located,
	 * and copying begins just past it. A start of zero, or one not found, gives startIndex -1 and
	 * so copies from the first step. ckLastItem stops the copy one short of the end.
	 */
	private GlucoseAdapter newWheelPicker(List<String> Values, double startValue, boolean ckLastItem) {
		double dInputValue;
		List<String> newValues = new ArrayList<String>();
		int startIndex = -1;
		if(startValue > 0.0 ){
			dInputValue = startValue;
			startIndex = Values.indexOf(MathUtils.convertValueToString(dInputValue, mIsMmol ? "#0.0" : "###" ));
		}
		int count = 0;
		if(ckLastItem){
			count = Values.size() -1 ;
		}else
		{
			count = Values.size() ;
		}
		for(int i= (startIndex+1); i < count ; i++){
			newValues.add(Values.get(i));
	    }
		
		GlucoseAdapter newAdapter = new GlucoseAdapter(this.getContext(), newValues);
		return newAdapter ;
	}
	
	/**
	 * Rebuilt on each opening; each mmol/L entry is the matching mg/dL step converted and
	 * formatted with the "#0.0" pattern.
	 */
	private void initValueList() {
		mgdlList = new ArrayList<String>();
		mmolList = new ArrayList<String>();
        for (int i = WHEEL_TARGET_MIN_VALUE; i <= WHEEL_TARGET_MAX_VALUE; i = i + WHEEL_TARGET_VALUE_INTERVAL) {
           mgdlList.add(MathUtils.convertValueToString(i, "###"));
           mmolList.add(MathUtils.convertValueToString(MedicalRecordUtils.convertMgdlToMmol(i),"#0.0"));
        }
	}
	
}
