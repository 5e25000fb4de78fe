/*
 * Turns a non-editable text field into a picker. A tap opens a bottom-anchored dialog holding a
 * five-row wheel of the strings in the extension_list array resource. The dialog is built on the
 * first tap and then reused. Each showing first calls the ResultListener's onUpdateCurrentValue,
 * then rebuilds the wheel and positions it at the index last given to setCurrentValues. Picking a
 * different row reports that index through onResult, and every dismissal also reports -1.
 */
package com.velveria.tdlink.tesilife.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.tesilife.widget.wheel.WheelView;
import com.velveria.tdlink.tesilife.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExtensionWheelButton extends EditText {
	private WheelView mPicker;
	/**
	 * Sets the row the wheel opens on. Only setCurrentValues changes it, so a pick does not move
	 * it unless the listener calls that method.
	 */
	private int mCurrentIndex;
	private Dialog dialog;
	private ExtensionWheelButton extensionWheelBtn;
	private ResultListener mResult;
	private List<String> extensionList; 
	
	private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {

		@Override
		public void onItemClicked(WheelView wheel, int itemIndex) {
			// Clicks past the last row are ignored, and the dialog stays open.
			if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
				int oldIndex = mCurrentIndex;
				@SuppressWarnings("unused")
				ExtensionAdapter viewAdapter = (ExtensionAdapter) wheel.getViewAdapter();
				int currentIndex = itemIndex;
				
				// Picking the row that is already current closes the sheet without an onResult
				// call for that index.
				if (currentIndex != oldIndex) {
					ExtensionAdapter adapter = (ExtensionAdapter) mPicker.getViewAdapter();
					if (mResult != null) {
						mResult.onResult(extensionWheelBtn, currentIndex);
					}
				}
				dialog.dismiss();
			}
		}
		
	};
	
	/**
	 * Runs on every dismissal (a pick, an outside touch or DismissDialog), so the listener
	 * receives -1 each time, right after the index when a row was picked.
	 */
	private DialogInterface.OnDismissListener dialogOnDismissListener= new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			if(mResult != null) {
				mResult.onResult(extensionWheelBtn, -1);
			}			
		}
	};
	
	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showActionSheet(v);
		}
		
	};
	
	public ExtensionWheelButton(Context context) {
		super(context);
		
		// Because the field cannot take focus, a tap reaches the click listener instead of opening
		// the keyboard.
		this.setFocusable(false);
        this.setFocusableInTouchMode(false);
		this.setOnClickListener(mOnClickListener);	
		extensionWheelBtn = this;
	}
	
	public ExtensionWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setFocusable(false);
        this.setFocusableInTouchMode(false);
		this.setOnClickListener(mOnClickListener);	
		extensionWheelBtn = this;
	}
	
	public ExtensionWheelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.setFocusable(false);
        this.setFocusableInTouchMode(false);
		this.setOnClickListener(mOnClickListener);	
		extensionWheelBtn = this;
	}
	
	public void setOnResultListener(ResultListener listener) {
		mResult = listener;
	}
	
	/**
	 * onUpdateCurrentValue runs before each opening, which is the place to call setCurrentValues.
	 * onResult receives the picked index or -1.
	 */
	public static interface ResultListener {
		void onResult(ExtensionWheelButton button, int index);
		
		public void onUpdateCurrentValue(ExtensionWheelButton button);
	}
	
	public void DismissDialog() {
		if(dialog != null)
			dialog.dismiss();
	}
	
	public void setCurrentValues(int index) {
		mCurrentIndex = index;
	}
	
	private void showActionSheet(View view) {
		// The dialog is created once and kept, so its WheelView and the listeners on it survive
		// later taps.
		if (dialog == null) {
			dialog = new Dialog(view.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);

			dialog.setOnDismissListener(dialogOnDismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}
		
		if (mResult != null) {
			mResult.onUpdateCurrentValue(extensionWheelBtn);
		}
		
		if(mPicker != null)
			mPicker.setViewAdapter(null);
		
		initPicker();
		// The animation is set before show, and gravity and full-width layout are applied to the
		// window after it is shown.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);

		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	private void initPicker() {
		mPicker = (WheelView) dialog.findViewById(R.id.wv);
		mPicker.setTextAlign(TDLinkEnum.Alignment.Center);
	
		initValueList();
		ExtensionAdapter pickerAdapter = newWheelPicker(extensionList);
		mPicker.setViewAdapter(pickerAdapter);
		mPicker.setVisibleItems(5);
		// The wheel resets to row 0 first and moves to mCurrentIndex only when the list has rows.
		// For example, with 3 rows and index 2 it opens on the third.
		mPicker.setCurrentItem(0);

		if (pickerAdapter.getItemsCount() > 0) {
			mPicker.setCurrentItem(mCurrentIndex);
		}

		// The reused WheelView keeps its listeners, so the click listener is added only while it
		// has none, which avoids duplicate callbacks.
		if (mPicker.getClickingListeners().size() <= 0) {
			mPicker.addClickingListener(mPickerOnWheelClickedListener);
		}	
	}
	
	private ExtensionAdapter newWheelPicker(List<String> values) {
		return new ExtensionAdapter(getContext(), values);
	}
	
	private void initValueList() {
		extensionList = new ArrayList<String>();
        
        String[] user_array = getContext().getResources().getStringArray(R.array.extension_list);       
        for (int i = 0; i<user_array.length; i++) {
        	extensionList.add(user_array[i]);
        }
	}
	
	private class ExtensionAdapter extends AbstractWheelTextAdapter {
		private List<String> mValues;

		public ExtensionAdapter(Context context, List<String> values) {
			super(context, R.layout.note_wheel_widget_item, 0);
			
			mValues = values;
			setItemTextResource(R.id.tv_content);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			View view = super.getItem(index, convertView, parent);
			
			return view;
		}

		@Override
		public int getItemsCount() {
			// getItemText indexes the same list, so valid indexes run from 0 to this count minus
			// one.
			return mValues.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return mValues.get(index);
		}
	}
}
