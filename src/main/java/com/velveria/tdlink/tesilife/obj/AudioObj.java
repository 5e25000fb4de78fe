/*
 * Connects headset plug and unplug events from an AudioController to the app's screens. On plug,
 * it forces portrait, switches to the home tab and shows a hardware-check dialog. It then asks the
 * controller to prepare power-on; a later successful result, handled on the UI thread, records
 * success and initializes the home fragment's measure object. If preparePowerOn returns false at
 * once, a 10-second timer shows a "hardware not found" alert unless power-on was prepared or an
 * unplug happened in between. Unplug, also reached through uninit, resets the stored headset and
 * power-on state; after destroy the listeners skip all controller work.
 */
package com.velveria.tdlink.tesilife.obj;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;

import com.velveria.tdlink.audiodecodelibrary.AudioConnection;
import com.velveria.tdlink.audiolibrary.AudioController;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.fragment.HomeFragment;
import com.velveria.tdlink.tesilife.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.tesilife.util.GuiUtils;

import java.util.List;

public class AudioObj {
	private MainActivity mActivity;
	private AudioController mAudioCtrl;
	private boolean mPreparedPowerOn;
	/**
	 * Static, so every instance shares it; it is set to true when power-on preparation succeeds.
	 */
	public static boolean mInsertByMeter;
	private boolean mIsPressMeasure = false;

	/**
	 * Armed when preparePowerOn returns false and cleared by the timer's own run or by an unplug,
	 * so a timer still pending after an unplug shows nothing.
	 */
	public boolean mCanShowHwAlert;
	/**
	 * The one dialog currently on screen, or null when none is shown; plug and unplug check it so
	 * dialogs do not stack.
	 */
	public Dialog mAlertDlg;
	
	/**
	 * These device details are cleared on a real plug event but kept when pressMeasure replays the
	 * plug.
	 */
	public String mProjCode;
	public String mSerialNo;
	public int mFmVer;
	public boolean mAutoQC;
	
	/**
	 * The last plug's name and microphone value, kept so pressMeasure can replay the plug event.
	 */
	private String mName;
	private int mMic;
	private boolean isPlugged;
	
	public AudioObj(MainActivity activity) {
		mActivity = activity;
		mAudioCtrl = new AudioController(mActivity,
										mHeadsetListener,
										mReadDataListener,
										null);
		
	}
	
	public AudioController getAudioCtrl() {
		return mAudioCtrl;
	}
	
	public boolean preparedPowerOn() {
		return mPreparedPowerOn;
	}
	
	/**
	 * Replays the last plug event with mIsPressMeasure set, so the device-detail fields survive.
	 * The flag is cleared right after the synchronous call. With no earlier plug, a null name and
	 * a microphone value of 0 are passed.
	 */
	public void pressMeasure(){
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mIsPressMeasure = true;
		mHeadsetListener.onPlugged(mName, mMic);
		mIsPressMeasure = false;
	}
	
	private AudioController.HeadsetListener mHeadsetListener = new AudioController.HeadsetListener() {
		@Override
		public void onPlugged(String name, int microphone) {
			// The async power-on result is acted on only while this stays true, so a result that
			// arrives after an unplug is ignored.
			isPlugged = true;
			mName = name;
			mMic = microphone;
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if(!mIsPressMeasure){
				mProjCode = "";
				mSerialNo = "";
				mFmVer = 0;
				mAutoQC = false;
			}

			if (mAudioCtrl != null) {
				if (!mActivity.getCurrentTabTag().equals("TAB_HOME")) {
					mActivity.changeTab("TAB_HOME");
				}	
				
				// Shown only when no dialog is up, so repeated plugs or presses do not open a
				// second dialog.
				if(mAlertDlg == null) {
					mAlertDlg = GuiUtils.showConfirmDialog(mActivity, false, mActivity.getString(R.string.confirm), mActivity.getString(R.string.check_hardware),null);				
				}
				
				// The boolean is the immediate answer, while onResult reports later; the callback
				// moves to the UI thread with runOnUiThread before touching fields or fragments.
				boolean flag = mAudioCtrl.preparePowerOn(new AudioController.PowerOnListener() {
					
					@Override
					public void onResult(final boolean flag) {
						if(isPlugged) {
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if(flag) {
										mPreparedPowerOn = flag;
										mInsertByMeter = true;
										
										HomeFragment homeFrag = mActivity.getHomeFrag();
										
										if(homeFrag != null) {
											homeFrag.getMeasureObj().init();
										}
									} else {
										// A failed result clears isPlugged, so any further result
										// for this plug is ignored until the next plug event.
										isPlugged = false;
									}
								}
							});
						}
					}
				});
				
				// Only an immediate false arms the delayed hardware alert.
				if(flag == false) {
					mCanShowHwAlert = true;
					
					// show the "hardware not found" alert if power-on is still not prepared after 10 seconds
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mCanShowHwAlert) {
								mCanShowHwAlert = false;
								
								// A successful callback within the 10 seconds sets
								// mPreparedPowerOn, and then no alert is shown.
								if(!mPreparedPowerOn) {
									if(mAlertDlg != null) {
										mAlertDlg.dismiss();
										mAlertDlg = null;
									}
									
									mAlertDlg = GuiUtils.showConfirmDialog(mActivity, false, mActivity.getString(R.string.confirm), mActivity.getString(R.string.hardware_not_found),
											new CustomAlertOnClickListener() {
									
												@Override
												public void onClick(Dialog dialog, View view) {
													mAlertDlg.dismiss();
													mAlertDlg = null;
												}
									
											});

								}
							}
						}
					}, 10*1000);
				}
			}
		}
		
		@Override		
		public void onUnPlugged() {
			mName = null;
			mMic = 0;
			isPlugged = false;
			if (mAudioCtrl != null) {
				HomeFragment homeFrag = mActivity.getHomeFrag();
				
				// If a dialog is open, it is replaced by a "hardware not found" alert whose button
				// restores sensor orientation. Otherwise, sensor orientation is restored right
				// away.
				if(mAlertDlg != null) {
					mAlertDlg.dismiss();
					mAlertDlg = null;
				
					mAlertDlg = GuiUtils.showConfirmDialog(mActivity, false, mActivity.getString(R.string.confirm), mActivity.getString(R.string.hardware_not_found),
		            		new CustomAlertOnClickListener() {
		
			            	    @Override
		            	    	public void onClick(Dialog dialog, View view) {
				            	   	dialog.dismiss();
				            		mAlertDlg = null;
				            	
				            		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				            	}
	            	
	            	});
				} else {
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				
				// Clearing this makes any pending 10-second timer do nothing.
				mCanShowHwAlert = false;
				mPreparedPowerOn = false;
				
				if(homeFrag != null)
					homeFrag.getMeasureObj().onUnPlugged();
			}
        }
	};
	
	/**
	 * Runs the unplug path to reset headset, dialog and power-on state.
	 */
	public void uninit() {
		mHeadsetListener.onUnPlugged();
	}

	/**
	 * Incoming audio samples and commands are received but ignored.
	 */
	private AudioConnection.ReadDataListener mReadDataListener = new AudioConnection.ReadDataListener() {
		@Override
		public void onReceive(short[] ain, int len) {
		}
		@Override
		public void onReceiveCommand(List<Byte> command) {
		}
	};

	/**
	 * Nulling the controller makes both listener paths skip their controller-dependent work from
	 * then on.
	 */
	public void destroy() {
		if (mAudioCtrl != null) {
			mAudioCtrl.destroy();
			mAudioCtrl = null;
		}
	}
}
