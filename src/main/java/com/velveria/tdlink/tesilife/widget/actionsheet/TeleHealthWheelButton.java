/*
 * A non-editable text field that opens a bottom dialog with one wheel listing telehealth site
 * names read from the database, plus a final "other" entry. The service list is loaded once in the
 * constructor through SettingService, in demo mode when the DEMO_MODE preference is true. The
 * owner sets the prior choice with setValue before the sheet opens. A click on a different entry
 * reports its text to ResultListener, and every dismissal then reports null for both arguments.
 */
package com.velveria.tdlink.tesilife.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.model.TeleHealthSystemUrl;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;
import com.velveria.tdlink.tesilife.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.tesilife.widget.wheel.WheelView;
import com.velveria.tdlink.tesilife.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeleHealthWheelButton extends AEditText{
//DBHelper
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private SettingService mSettingService;
	/**
	 * Loaded once in setInstance; its order matches the first entries of the wheel, which lets
	 * initPicker use a list index as a wheel index.
	 */
	private List<TeleHealthSystemUrl> mServiceList;
	
	private ResultListener mResult;
	private Dialog dialog;
	private WheelView mPicker;
	/**
	 * Name of the previously chosen site; it must be non-null when the sheet opens, and an empty
	 * value selects the "other" entry.
	 */
	private String mOldValue ;
	private TeleHealthWheelButton telelhealthWheelBtn;

	private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
		public void onItemClicked(WheelView wheel, int itemIndex) {
			if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
				TeleHealthAdapter adapter = (TeleHealthAdapter) wheel.getViewAdapter();
				String currentValue =  adapter.getItemText(itemIndex).toString();
				// Picking the same name again reports nothing but still closes the dialog.
				if(!currentValue.equals(mOldValue)){
					if (mResult != null) {
						mResult.onResult(telelhealthWheelBtn, currentValue);
					}
				}
				
				// Dismissing triggers dialogOnDismissListener, so a reported choice is followed by
				// onResult(null, null).
				dialog.dismiss();
			}
		}
	};

	private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			if (mResult != null) {
				mResult.onResult(null,null);
			}

		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// If the field has been made focusable, the tap is left for text entry and no sheet
			// opens.
			if(!view.isFocusable()){
				showActionSheet(view);
			}
			
		}
	};
	
	public interface ResultListener {
		void onUpdateCurrentValue(TeleHealthWheelButton wheelButton);
		void onResult(TeleHealthWheelButton wheelButton, String value);
	}

	
	public TeleHealthWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setFocusableInTouchMode(false);
		this.setOnClickListener(mOnClickListener);
		telelhealthWheelBtn = this;
		setInstance();
	}
	
	private void setInstance(){
		// The preference is fetched as an object and parsed from its string form, with false as
		// the default.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(getContext(), "DEMO_MODE", Boolean.valueOf(false)).toString());
		mDbHelper = DbHelper.getDbHelper(getContext());
		mDb = mDbHelper.openDb();
		mSettingService = SettingService.newInstance(mDb,isDemo);
		mServiceList = mSettingService
				.findForaCareTeleHealthServiceList(getContext());
	}

	public void setOnResultListener(ResultListener l) {
		mResult = l;
	}
	
	public void DismissDialog(){
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void setValue(String oldValue) {
		mOldValue = oldValue;
	}


	private void showActionSheet(final View view) {

		if (dialog == null) {
			dialog = new Dialog(this.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dialogOnDismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}

		if (mResult != null) {
			mResult.onUpdateCurrentValue(telelhealthWheelBtn);
		}
		
		initPicker();

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);  

	}
	
	private void initPicker() {
		mPicker = (WheelView) dialog.findViewById(R.id.wv);
		
		// The adapter is built only on the first opening; later openings reuse it, since the
		// service list is not reloaded after construction.
		TeleHealthAdapter pickerAdapter = (TeleHealthAdapter)mPicker.getViewAdapter();
		if(pickerAdapter == null ){
			List<String> array =  new ArrayList<String>();
			for (TeleHealthSystemUrl s : mServiceList) {
				array.add(s.getSiteName());
			}
			array.add(this.getContext().getResources().getString(R.string.other));
			pickerAdapter = new TeleHealthAdapter(this.getContext(), array);
			mPicker.setViewAdapter(pickerAdapter);
			mPicker.setVisibleItems(3);
		}
		
		int selectedItem = 0 ;
		if(pickerAdapter.getItemsCount() > 0 ){
			selectedItem = pickerAdapter.getItemsCount() - 1 ;
			// A case-insensitive match under Locale.US selects the matching site; with no match,
			// or an empty value, the last entry ("other") stays selected.
			if(mOldValue.length() > 0){
				for(int i =0 ;i < mServiceList.size() ; i++){
					TeleHealthSystemUrl s = mServiceList.get(i);
					if(mOldValue.toLowerCase(Locale.US).equals(s.getSiteName().toLowerCase(Locale.US))){
						selectedItem = i;
						break;
					}
				}
			}else{
				selectedItem = pickerAdapter.getItemsCount() - 1 ;
			}
			
			mPicker.setCurrentItem(selectedItem);
		}

		// register the listener only once
		if (mPicker.getClickingListeners().size() <= 0) {
			mPicker.addClickingListener(mPickerOnWheelClickedListener);
		}
		
	}
	
	private class TeleHealthAdapter extends AbstractWheelTextAdapter {
	    private List<String> mValues;
	    
	    public TeleHealthAdapter(Context context, List<String> values) {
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
	}
}
