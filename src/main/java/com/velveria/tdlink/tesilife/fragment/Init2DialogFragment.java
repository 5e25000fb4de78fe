/*
 * Greets the user by the stored first name, loads the question set from its file, and on start
 * walks through questions at positions 0 to 5, each shown in its own Init3DialogFragment. Each
 * Init3 dialog reports back through mInitReulst, which takes back the edited questions and
 * dismisses that dialog. A forward finish advances the position, or at position 5 saves the
 * questions to the file and reports completion. A back finish steps the position back, or at
 * position 0 reports cancellation. At most one Init3 dialog exists at a time, because a new one is
 * created only when mInit3DialogFragment is null.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.interfaces.InitDialogListener;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;

public class Init2DialogFragment extends FullScreenDialogFragmentBase
{
	public static final String TAG = Init2DialogFragment.class.getSimpleName();
	
	private MainActivity        mActivity;
	private InitDialogListener.onResult mHandler;
	private TextView            mTvWelcome;
	private Button              mBtnStart;
	private String              mPath;
	private QuestionFragment.Questions mQuestions, mBackupQuestions;
	private Init3DialogFragment mInit3DialogFragment;
	private int                 mQuestionPosition;
	
	/**
	 * The Init3 dialog is dismissed and nulled before branching, so the showInit3Dialog null check
	 * lets it create the next one. A null dialog with pressBack false only dismisses it.
	 */
	private InitDialogListener.onResult mInitReulst        = new InitDialogListener.onResult()
	{
        @Override
        public void onFinish(DialogFragment dialog, String tag, boolean pressBack)
        {
        	// 從Init3DialogFragment取得目前編輯過的QUESTIONS(沒有儲存到檔案)
        	mQuestions = mInit3DialogFragment.getQuestions();
        	// 當InitFragment返回時就讓QuestionFragment消失.....
        	mInit3DialogFragment.dismissAllowingStateLoss();
        	mInit3DialogFragment = null;
        	// 先判斷是點NEXT或是BACK進來的
        	if(dialog != null)
        	{
	        	// 依照目前編輯到第幾題，判斷是否是完成所有題目
	        	switch(mQuestionPosition)
	        	{
		        	// Forward from positions 0–4: position 2 becomes 3, and a new Init3 dialog
		        	// opens on question index 3.
		        	case 0:
		        	case 1:
		        	case 2:
		        	case 3:
		        	case 4:
		        		mQuestionPosition++;
		        		showInit3Dialog();
		        		break;
		        		
		        	case 5:
		        		// 儲存答案至問題檔案
		        		QuestionFragment.saveValue(mPath, mQuestions);
		        		// 用一個BACKUP的物件去存放目前的答案
		        		mBackupQuestions = QuestionFragment.backupData(mQuestions);
		        		// 完成...所有題目都有填寫過，通知呼叫端
		        		mHandler.onFinish(Init2DialogFragment.this, TAG, false);
		        		break;
		        		
		        	default:
		        			break;
	        	}
        	}
        	else
        	{
        		if(pressBack)
        		{
        			switch(mQuestionPosition)
        			{
	        			// Back at position 0 leaves the position unchanged, so a later press of
	        			// start reopens question 0.
	        			case 0:
	        				// 代表取消初始化
	                    	mHandler.onFinish(null, TAG, true);
	        				break;
	        				
	        			case 1:
	        			case 2:
	        			case 3: 
	        			case 4:
	        			case 5:
	        				// Back from positions 1–5 reopens the previous question with the
	        				// edited, unsaved answers kept in mQuestions.
	        				mQuestionPosition--;
	        				showInit3Dialog();
	        				break;
	        				
	        			default:
	        					break;
        			}
        		}
        	}
        }
    };
	
	private View.OnClickListener mOnClickListener          = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_start:
                    // 開啟第三頁初始化對話框
                    showInit3Dialog();
                    break;
                
                default:
                    break;
            }
        }
    };
	
    /**
     * Each dialog is built from the current mQuestions and mQuestionPosition. It is
     * non-cancelable, so back presses inside it arrive only through its result listener.
     * mQuestionPosition starts at 0, so the first start press opens question 0.
     */
    private void showInit3Dialog()
    {
		if (mInit3DialogFragment == null)
		{
	    	mInit3DialogFragment = Init3DialogFragment.newInstance
            (
                mInitReulst,
                mQuestions,
                mQuestionPosition
            );
	    	
	    	mInit3DialogFragment.setCancelable(false);
	    	mInit3DialogFragment.show(getFragmentManager(), "FRAGMENT_INIT_DIALOG");
		}
    }
    
	public static Init2DialogFragment newInstance(InitDialogListener.onResult handler)
	{
		Init2DialogFragment f = new Init2DialogFragment();
		
		f.mHandler = handler;
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.init_2, container, false);
		
		setViews(view);
		
		setListeners();
		
		init();
		
		// Unlike Init1DialogFragment, this back-key listener is installed in every case. It
		// consumes every key event after the back key's down event and reports cancellation to the
		// caller.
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
		
		return view;
	}
	
	private void setViews(View v)
	{
		mTvWelcome = (TextView) v.findViewById(R.id.tv_welcome);
		mBtnStart  = (Button)   v.findViewById(R.id.btn_start);
	}
	
	private void setListeners()
	{
		mBtnStart.setOnClickListener(mOnClickListener);
	}
	
	private void init()
	{
		mActivity = (MainActivity) getActivity();
		// 取出firstname顯示歡迎訊息
		String firstname = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "INIT_FIRSTNAME", "").toString();
		// When no first name is stored, the literal "Guest" is shown. Otherwise the init_hi_guest
		// resource is formatted with the name, for example with "Ann".
		String hiFirstName = "Guest";
		
		if(!TextUtils.isEmpty(firstname))
		{
			hiFirstName = String.format(getString(R.string.init_hi_guest), firstname);
		}
		
		mTvWelcome.setText(hiFirstName);
		
		// 取得問題檔案路徑
		mPath = QuestionFragment.getQuestionPath(mActivity);
		// 從問題檔案讀取資料
		mQuestions = QuestionFragment.initQuestions(mActivity, mPath);
		// 用一個BACKUP的物件去存放從問題檔案裡所讀取出來的答案
		mBackupQuestions = QuestionFragment.backupData(mQuestions);
	}
}
