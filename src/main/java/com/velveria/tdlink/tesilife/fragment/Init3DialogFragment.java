/*
 * Shows one question from a shared Questions set as a full-screen dialog, lists its options, and
 * writes the chosen option into question.answer and any typed text into option.editvalue. The
 * adapter reads the question at mQuestionPosition and stamps each row's OptionHolder with the
 * question and option index. The click, IME-back and focus listeners find that holder by walking
 * up from the touched control and change the shared Questions object in place, which the caller
 * can read back through getQuestions. Next reports onFinish with false and the back key reports it
 * with true.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.fragment.QuestionFragment.Option;
import com.velveria.tdlink.tesilife.fragment.QuestionFragment.OptionHolder;
import com.velveria.tdlink.tesilife.fragment.QuestionFragment.Question;
import com.velveria.tdlink.tesilife.fragment.QuestionFragment.Questions;
import com.velveria.tdlink.tesilife.interfaces.InitDialogListener.onResult;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText.AEditTextListener;

public class Init3DialogFragment extends FullScreenDialogFragmentBase{
	public final static String TAG = Init3DialogFragment.class.getSimpleName();
	
	private MainActivity mActivity;
	
	private TextView mTvTitle;
	private ListView mLvContent;
	private Button mBtnNext;
	private OptionAdapter mAdapter;
	
	private onResult mHandler;
	private Questions mQuestions;
	/**
	 * Index into mQuestions.list of the question this dialog shows; the title, the adapter and the
	 * item-click listener all read it.
	 */
	private int mQuestionPosition;
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_value:
				// The text view sits two levels below the row view that holds the OptionHolder
				// tag, so this walk depends on the nesting in lvcontent_option.
				View parent = (View)v.getParent();
				OptionHolder holder = (OptionHolder)((View)parent.getParent()).getTag();
				Question question = mQuestions.list.get(holder.groupPos);
				// The adapter is refreshed only when the answer actually changes, which moves the
				// highlight and check mark to the tapped row.
				if(question.answer != holder.pos){
					question.answer = holder.pos;
					mQuestions.list.set(holder.groupPos, question);
					mAdapter.notifyDataSetChanged();
				}
				
				break;
			case R.id.btn_next:
				// Next stays disabled while an edit field has focus, so by the time this runs
				// every typed value is already stored in option.editvalue.
				mHandler.onFinish(Init3DialogFragment.this, TAG, false);
				break;
			default:
				break;
			}
		}
	};
	
	private AEditTextListener mEditTextListener = new AEditTextListener() {
		@Override
		public void onImeBack(AEditText ctrl, String text) {
			// Each edit field also sits two levels below the tagged row view.
			View parent = (View)ctrl.getParent().getParent();
			String tmp;
			
			OptionHolder holder = (OptionHolder)parent.getTag();
			Question question = mQuestions.list.get(holder.groupPos);
			Option option = question.options.get(holder.pos);
			
			// integer options: strip separators
			if(option.type == 0)
			{
				// Removes both commas and dots, so "1,234.5" becomes "12345".
				tmp = text.replace(",", "");
				String str = tmp.replace(".", "");
				ctrl.setText(str);
			}
			
			// Clearing focus runs mOnFocusChangeListener first, which formats and stores the text;
			// the next line then reads that formatted text.
			ctrl.clearFocus();
			option.editvalue = ctrl.getText().toString(); 
			
			GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.GONE);
			mAdapter.notifyDataSetChanged();
			// Re-enables Next, which focus gain had disabled.
			mBtnNext.setEnabled(true);
		}
	};
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			// Uses mQuestionPosition directly; this matches holder.groupPos, because getView
			// always sets groupPos to it.
			Question question = mQuestions.list.get(mQuestionPosition);
			if(question.answer != position){
				question.answer = position;
				mQuestions.list.set(mQuestionPosition, question);
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			View parent = (View)v.getParent().getParent();
			
			OptionHolder holder = (OptionHolder)parent.getTag();	
			Question question = mQuestions.list.get(holder.groupPos);
			Option option = question.options.get(holder.pos);
			int groupPos = holder.groupPos;
			
			if(hasFocus)
			{
				// Next is blocked until focus leaves the field, so text that is typed but not yet
				// stored cannot be skipped past.
				mBtnNext.setEnabled(false);
				// Focusing an option's field also selects that option.
				if(question.answer != holder.pos){
					question.answer = holder.pos;
					mQuestions.list.set(holder.groupPos, question);				
				}
			}
			
			if(!hasFocus)
			{
				// Only non-empty integer fields are reformatted. If the text does not parse as a
				// double, str keeps the raw text.
				if(option.type == 0 && ((AEditText)v).getText().length() > 0)
				{					
					String str;
					double num;
					
					str = ((AEditText)v).getText().toString();					
					try{
						Double d = Double.valueOf(((AEditText)v).getText().toString());
						num = d.doubleValue();
						str = MathUtils.convertValueToLocaleString(getActivity(), num);
					}
					catch(NumberFormatException e)
					{
						
					}
					
					// setText passes the new text through the field's filters. A filter sized to
					// the formatted length lets it in uncut, and the filters are emptied again
					// straight afterwards.
					InputFilter[] fArray = new InputFilter[1];					
					fArray[0] = new LengthFilter(str.length());
					((AEditText)v).setFilters(fArray);
					((AEditText)v).setText(str);
					((AEditText)v).setFilters(new InputFilter[0]);
				}
				
				// Empty text and text in non-integer fields are stored as they stand.
				option.editvalue = ((AEditText)v).getText().toString();
				// The option is stored at this row's own index.
				question.options.set(holder.pos, option);
				mQuestions.list.set(groupPos, question);
				mBtnNext.setEnabled(true);
			}
		}
	};
	
	/**
	 * State is set straight on the new instance rather than through arguments, and onCreateView
	 * reads all three, so the dialog must be created through this method.
	 */
	public static Init3DialogFragment newInstance(onResult handler, Questions questions, int position) {
		Init3DialogFragment f = new Init3DialogFragment();
		f.mHandler = handler;
		f.mQuestions = questions;
		f.mQuestionPosition = position;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.init_3, container, false);
		
		setViews(view);
		setListeners();
		init();
		
		// Acts on the key release and returns true, so the dialog's own back handling does not
		// run; the handler receives a null fragment and true.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
					mHandler.onFinish(null, TAG, true);
					return true;
				}
				return false;
			}
		});
		
		return view;
	}
	
	private void setViews(View v){
		mTvTitle = (TextView)v.findViewById(R.id.tv_title);
		mLvContent = (ListView)v.findViewById(R.id.lv_content);
		mBtnNext = (Button)v.findViewById(R.id.btn_next);
	}
	
	private void setListeners(){
		mLvContent.setOnItemClickListener(mOnItemClickListener);
		mBtnNext.setOnClickListener(mOnClickListener);
	}	
	
	/**
	 * Called after setViews and setListeners, because it needs mLvContent, mBtnNext and
	 * getActivity().
	 */
	private void init(){
		mActivity = (MainActivity)getActivity();
		
		mTvTitle.setText(mQuestions.list.get(mQuestionPosition).text);
		
		// the last question shows "finish" instead of "next"
		if(mQuestionPosition == 5)
			mBtnNext.setText(R.string.init_finish);
		else
			mBtnNext.setText(R.string.init_next);
			
		mAdapter = new OptionAdapter(mActivity);
		mLvContent.setAdapter(mAdapter);
		// Lets the edit fields inside rows take focus instead of the list keeping focus on whole
		// rows.
		mLvContent.setItemsCanFocus(true);
	}
	
	/**
	 * Returns the same object newInstance received, with any answers and edit values changed in
	 * place.
	 */
	public Questions getQuestions(){
		return mQuestions;
	}
	
	/**
	 * Binds the options of the question at mQuestionPosition. Each row shows the option text, a
	 * highlight if it is the answer, and at most one edit field.
	 */
	private class OptionAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public OptionAdapter(Context context) {
			super();
			inflater = LayoutInflater.from(context);	
		}

		@Override
		public int getCount() {
			return mQuestions.list.get(mQuestionPosition).options.size();
		}

		@Override
		public Object getItem(int position) {
			return mQuestions.list.get(mQuestionPosition).options.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			OptionHolder holder;
			// Listeners are attached only when a row is first inflated. Recycled rows keep them,
			// and the holder fields reset below tell them which option the row now shows.
			if (view == null) {
				view = inflater.inflate(R.layout.lvcontent_option, null);
				holder = new OptionHolder();
				holder.tvValue = (TextView)view.findViewById(R.id.tv_value);
				holder.ivChecked = (ImageView)view.findViewById(R.id.iv_checked);
				holder.etSValue = (AEditText)view.findViewById(R.id.et_svalue);
				holder.etIValue = (AEditText)view.findViewById(R.id.et_ivalue);
						
				view.setTag(holder);
				
				holder.tvValue.setOnClickListener(mOnClickListener);
				holder.etSValue.setOnEditTextImeBackListener(mEditTextListener);
				holder.etSValue.setOnFocusChangeListener(mOnFocusChangeListener);
				holder.etIValue.setOnEditTextImeBackListener(mEditTextListener);
				holder.etIValue.setOnFocusChangeListener(mOnFocusChangeListener);
			} else {
				holder = (OptionHolder) view.getTag();
			}
			
			holder.groupPos = mQuestionPosition;
			holder.pos = position;
			Question question = mQuestions.list.get(mQuestionPosition);
			Option option = question.options.get(position);
			holder.tvValue.setText(option.text);
			
			// For example, with answer 2 only the third row is coloured and shows iv_checked; any
			// other answer value leaves all rows plain.
			if (question.answer == position) {
				view.setBackgroundColor(getResources().getColor(R.color.listitem_selected));
				holder.ivChecked.setVisibility(View.VISIBLE);
			} 
			else {
				view.setBackgroundColor(Color.TRANSPARENT);
				holder.ivChecked.setVisibility(View.GONE);
			}
			
			// editable 1 shows one field: etIValue for type 0 and etSValue for any other type.
			// Each bind resets the text from editvalue, so text not yet stored is replaced.
			if(option.editable == 1)
			{
				if(option.type == 0)
				{
					holder.etIValue.setVisibility(View.VISIBLE);
					holder.etSValue.setVisibility(View.GONE);
					holder.etIValue.setText(option.editvalue);
				}
				else
				{
					holder.etIValue.setVisibility(View.GONE);
					holder.etSValue.setVisibility(View.VISIBLE);
					holder.etSValue.setText(option.editvalue);
				}
			}	
			else
			{
				holder.etIValue.setVisibility(View.GONE);
				holder.etSValue.setVisibility(View.GONE);
			}
			
			return view;
		}
	}
}
