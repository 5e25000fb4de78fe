/*
 * Full-screen progress dialog that shows a message while data is being processed. newInstance
 * stores the message and tag directly in fields, init shows the message once the view exists, and
 * updateMsg replaces it later. A dialog recreated from saved state closes itself at once.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.R;

/**
 * 處理資料時顯示的進度畫面
 */
public class DataProcessing extends FullScreenDialogFragmentBase {

  // data member
  private String msg;
  public String tag;

  // gui control
  private ProgressBar mPb;
  private TextView mTvDesc;

  public static DataProcessing newInstance(String message, String tag) {
    DataProcessing df = new DataProcessing();
    // These are plain fields, not fragment arguments, so they are lost when the fragment is
    // recreated.
    df.msg = message;
    df.tag = tag;
    return df;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restored with a rebuilt screen, whose measuring session ended with the old one.
    if (savedInstanceState != null) dismissAllowingStateLoss();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.data_processing, container, false);

    findViews(view);
    init();

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  private void findViews(View view) {
    mPb = (ProgressBar) view.findViewById(R.id.pb);
    mTvDesc = (TextView) view.findViewById(R.id.tv_desc);
  }

  private void init() {
    if (!TextUtils.isEmpty(msg)) {
      mTvDesc.setText(msg);
    }

    // One animated drawable serves both the determinate and indeterminate modes; the bar starts in
    // determinate mode with a minimum height of 20.
    mPb.setIndeterminate(false);
    mPb.setProgressDrawable(getResources().getDrawable(R.anim.progress));
    mPb.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
    mPb.setMinimumHeight(20);
    mPb.setVisibility(View.VISIBLE);
  }

  /**
   * mTvDesc is bound in findViews, so this must be called after onCreateView. An empty message is
   * stored but leaves the shown text unchanged.
   */
  public void updateMsg(String message) {
    msg = message;

    if (!TextUtils.isEmpty(msg)) {
      mTvDesc.setText(msg);
    }
  }

}
