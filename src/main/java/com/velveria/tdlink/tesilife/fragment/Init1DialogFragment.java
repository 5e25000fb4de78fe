/*
 * Shows a full-screen dialog that collects email, phone, first name and last name, pre-filling
 * them from shared preferences and enabling the register button only while all four fields are
 * non-empty. onCreateView opens the database, builds the setting service, binds views and
 * listeners, and then calls init. If every stored value is already present, init posts a
 * completion to the handler without waiting for input. Pressing register writes the four values
 * both to shared preferences and through the setting service, then reports completion with this
 * fragment and pressBack false. The back key reports cancellation with a null dialog and pressBack
 * true, but only when input was needed.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.interfaces.InitDialogListener;
import com.velveria.tdlink.tesilife.interfaces.TextWatcherExtendedListener;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;

import java.util.HashMap;
import java.util.Map;

public class Init1DialogFragment extends FullScreenDialogFragmentBase
{
	public static final String TAG = Init1DialogFragment.class.getSimpleName();
	
	private MainActivity      mActivity;
	private InitDialogListener.onResult mHandler;
	private SettingService    mService;
	private SQLiteDatabase    mDb;
	private DbHelper          mHelper;
	private boolean           mInitState;
	private AEditText         mEtEmail;
	private AEditText         mEtPhone;
	private AEditText         mEtFirstName;
	private AEditText         mEtLastName;
	private Button            mBtnRegister;
	
	/**
	 * Focus is cleared on all four fields before handling the click. The register path passes this
	 * fragment and false to onFinish, unlike the back-key path, which passes null and true.
	 */
	private View.OnClickListener mOnClickListener         = new View.OnClickListener()
	{
	    @Override
		public void onClick(View v)
	    {
	    	mEtEmail.clearFocus();
	    	mEtPhone.clearFocus();
	    	mEtFirstName.clearFocus();
	    	mEtLastName.clearFocus();
	    	
	    	switch (v.getId())
			{
				case R.id.btn_register:                        
					saveValue();
					mHandler.onFinish(Init1DialogFragment.this, TAG, false);
					break;
				
				default:
					break;
			}
	    }
	};
	
	/**
	 * Only afterTextChanged acts: after each edit to any of the four fields it re-evaluates
	 * whether the register button may be enabled.
	 */
	private TextWatcherExtendedListener mTextWatcherExtendedListener = new TextWatcherExtendedListener()
	{
		@Override
		public void onTextChanged(View v, CharSequence s, int start,
			int before, int count)
		{
			
		}
		
		@Override
		public void beforeTextChanged(View v, CharSequence s, int start,
			int count, int after)
		{
			
		}
		
		@Override
		public void afterTextChanged(View v, Editable s)
		{
			updateCtrls();
		}
	};
	
	/**
	 * An IME back press on any field drops its focus and hides the soft keyboard for that field.
	 */
	private AEditText.AEditTextListener mEditTextListener = new AEditText.AEditTextListener()
    {
		@Override
		public void onImeBack(AEditText ctrl, String text)
		{
			ctrl.clearFocus();
			GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.GONE);
		}
    };
	
	/**
	 * The handler is set only here, and every completion and back-key path calls it, so instances
	 * must be created through this factory.
	 */
	public static Init1DialogFragment newInstance(InitDialogListener.onResult handler)
	{
		Init1DialogFragment f = new Init1DialogFragment();
		
		f.mHandler = handler;
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.init_1, container, false);
		
		// The order matters. setInstance must run first because init reads preferences through
		// mActivity. setViews must precede setListeners and init because both use the view fields.
		setInstance();
		
		setViews(view);
		
		setListeners();
		
		// 初始化讀取存放在檔案的USER DATA
		mInitState = init();
		
		// 如果讀出來有任何ㄧ筆空的資料就代表還沒有完成初始化資料
		if(mInitState)
		{
			updateCtrls();
			
			// The key listener is installed only when input is still needed. The back key's down
			// event is not consumed, but any later event is consumed after notifying the handler,
			// so the dialog's own back handling does not close it.
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()   
	        {
		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)   
		        {
		            boolean isBack = false;
		            
		            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN)   
		            {
		            	// 表示按返回键時對话框不消失
		            	mHandler.onFinish(null, TAG, true);
		                
		            	isBack = true;
		            }
		            
		            return isBack;
		        }
			});
		}

		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		// Only the service reference is dropped here; the database handle opened in setInstance
		// stays in mDb.
		mService = null;
		
		super.onDestroyView();
	}

	private void setInstance()
	{
		mActivity = (MainActivity) getActivity();
		// The stored flag is read with a Boolean false default and turned into text.
		// Boolean.valueOf then yields true only for a case-insensitive "true", so any other stored
		// value counts as non-demo.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", Boolean.valueOf(false)).toString());
		
		mHelper = DbHelper.getDbHelper(mActivity);
		mDb = mHelper.openDb();
		mService = SettingService.newInstance(mDb, isDemo);
		
		// 將SettingService的設定資料保存至Preference
		mService.updateSettingConfigToPreference(mActivity);
	}
	
	private void setViews(View v)
	{
		mEtEmail         = (AEditText) v.findViewById(R.id.et_email);
		mEtPhone         = (AEditText) v.findViewById(R.id.et_phone);
		mEtFirstName     = (AEditText) v.findViewById(R.id.et_firstname);
		mEtLastName      = (AEditText) v.findViewById(R.id.et_lastname);
		mBtnRegister     = (Button) v.findViewById(R.id.btn_register);
	}
	
	private void setListeners()
	{
		mEtEmail.setOnEditTextImeBackListener(mEditTextListener);
		mEtPhone.setOnEditTextImeBackListener(mEditTextListener);
		mEtFirstName.setOnEditTextImeBackListener(mEditTextListener);
		mEtLastName.setOnEditTextImeBackListener(mEditTextListener);
		
		mEtEmail.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		mEtPhone.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		mEtFirstName.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		mEtLastName.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
		
		mBtnRegister.setOnClickListener(mOnClickListener);
	}
	
	private boolean init()
	{
		// 取出存放在檔案的userdata...EMAIL、PHONE、FIRSTNAME、LASTNAME
		String email = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "INIT_EMAIL", "").toString();
		String phone = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "INIT_PHONE", "").toString();
		String firstname = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "INIT_FIRSTNAME", "").toString();
		String lastname = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "INIT_LASTNAME", "").toString();
		
		mEtEmail.setText(email);
		mEtPhone.setText(phone);
		mEtFirstName.setText(firstname);
		mEtLastName.setText(lastname);
		
		boolean needInput = true;
		
		// 初始化讀出是否有任何ㄧ筆是空的，如果沒有就直接通知完成
		if(!(TextUtils.isEmpty(email) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(firstname) || TextUtils.isEmpty(lastname)))
		{
			needInput = false;
			
			new Handler().post(new Runnable()
			{
				public void run()
				{
					mHandler.onFinish(Init1DialogFragment.this, TAG, false);
				}
			});
		}
		
		return needInput;
	}
	
	/**
	 * 保存使用者輸入的資訊(Email、phone、first name、last name)至檔案
	 */
	private void saveValue()
	{
		// The register button is enabled only when all four fields are non-empty, so a click
		// normally saves four non-empty strings. The same keys are used for shared preferences and
		// for the service map.
		String email = mEtEmail.getText().toString();
		String phone = mEtPhone.getText().toString();
		String first = mEtFirstName.getText().toString();
		String last = mEtLastName.getText().toString();
		
		SharePreferencesUtils.setValueToSharedPreferences(mActivity, "INIT_EMAIL", email);
		SharePreferencesUtils.setValueToSharedPreferences(mActivity, "INIT_PHONE", phone);
		SharePreferencesUtils.setValueToSharedPreferences(mActivity, "INIT_FIRSTNAME", first);
		SharePreferencesUtils.setValueToSharedPreferences(mActivity, "INIT_LASTNAME", last);

		Map<String, String> map = new HashMap<String, String>();
		
		map.put("INIT_EMAIL", email);
		map.put("INIT_PHONE", phone);
		map.put("INIT_FIRSTNAME", first);
		map.put("INIT_LASTNAME", last);
		
		mService.updateSettingConfig(map);
	}
	
    private void updateCtrls()
	{
	    // For example, if only the last name is empty the button stays disabled; typing one
	    // character into it triggers afterTextChanged, and this check then enables the button.
	    if (mEtEmail.getText().length() == 0    ||
				mEtPhone.getText().length() == 0    ||
				mEtFirstName.getText().length() == 0||
				mEtLastName.getText().length() == 0  
	    	)
		{
	    	mBtnRegister.setEnabled(false);
		}
	    else
		{
	    	mBtnRegister.setEnabled(true);
			
		}
	}
    
    /**
     * True means the dialog was created waiting for input; false means it finished straight away.
     * The value stays false until onCreateView has run.
     */
    public boolean getInitState()
    {
    	return mInitState;
    }
}
