/*
 * Help dialog that inflates whatever layout resource id the caller puts in its arguments. Tapping
 * that layout's root dismisses the dialog, and each onStop notifies an optional onFinishListener.
 * The layout must contain a RelativeLayout with id help_root, or setListeners fails.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velveria.tdlink.tesilife.R;

public class HelpMeterFragment extends DialogFragment {

	/**
	 * Read from the arguments in onCreateView, so the fragment must be created through one of the
	 * newInstance methods.
	 */
	private int mLayoutResId;
	/**
	 * Set only by the two-argument newInstance and not stored in the arguments bundle; when it is
	 * null, onStop notifies no one.
	 */
	private onFinishListener mHandler;
	
	private RelativeLayout mHelp;
	
	public static HelpMeterFragment newInstance(int layoutResId)
	{
		HelpMeterFragment f = new HelpMeterFragment();

		Bundle args = new Bundle();
		// This key must match the one read in onCreateView; the value is inflated directly as a
		// layout.
		args.putInt("HELP_DRAWABLE_ID", layoutResId);
		f.setArguments(args);

		return f;
	}

	public static HelpMeterFragment newInstance(onFinishListener handler, int layoutResId)
	{
		HelpMeterFragment f = new HelpMeterFragment();

		Bundle args = new Bundle();
		args.putInt("HELP_DRAWABLE_ID", layoutResId);
		f.setArguments(args);
		
		f.mHandler = handler;
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title style with the help theme is applied before the dialog's view is created.
		setStyle(STYLE_NO_TITLE, R.style.Theme_HelpDialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mLayoutResId = getArguments().getInt("HELP_DRAWABLE_ID");
		
		View view = inflater.inflate(mLayoutResId, container, false);
		
		findViews(view);
		setListeners();
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		switch(mLayoutResId)
		{
			default:
				return;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// onStop runs every time the dialog stops, including after dismiss, so onFinished can be
		// called more than once.
		if(mHandler != null)
			mHandler.onFinished();
	}
	
	private void findViews(View view)
	{
		// The cast requires help_root to be a RelativeLayout in every layout passed in.
		mHelp = (RelativeLayout)view.findViewById(R.id.help_root);
	}
	
	private void setListeners()
	{
		mHelp.setOnClickListener(mHelpOnClickListener);
	}
	
	private View.OnClickListener mHelpOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap anywhere on the root dismisses the dialog, which later leads to onStop and the
			// listener call.
			dismiss();
		}
	};
	
	public interface onFinishListener
	{
		void onFinished();
	}
	
}
