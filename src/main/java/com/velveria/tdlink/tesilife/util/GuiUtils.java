/*
 * Static helpers for Android screens: measuring text drawn with a Paint, converting dimension
 * units to pixels, showing or hiding the soft keyboard, reading the display size, dismissing a
 * dialog fragment by tag, and building alert and confirm dialogs. The class has no fields, so each
 * method works only from the Context, Paint or FragmentManager passed in. getStatusBarHeight
 * reuses convertTypeValueToPixel, and the shorter showAlertDialog2 and showConfirmDialog overloads
 * fill in defaults and hand off to their fuller versions.
 */
package com.velveria.tdlink.tesilife.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.interfaces.CustomAlertOnClickListener;

import java.util.HashMap;

public class GuiUtils {
	
	/**
	 * Font ascent is negative and descent positive, so this is the sum of their sizes.
	 */
	public static float calTextHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();  
		// Example: ascent -18 and descent 5 give a height of 23 pixels; font leading is not added.
		float textHeight = fm.descent - fm.ascent; 
		return textHeight;
	}
	
	public static float calTextWidth(String text, Paint paint) {
		// The width is the advance width in pixels at the Paint's current text size and typeface.
		float textWidth = paint.measureText(text);
		return textWidth;
	}

	public static float convertTypeValueToPixel(Context context, float value, int type) {
		float ret = 0F;
		Resources r = context.getResources(); 
		// The type argument is a TypedValue COMPLEX_UNIT_* constant, and the display metrics
		// supply the density, so 25 dip on a density 2.0 screen gives 50 pixels.
		ret = (float) TypedValue.applyDimension(type, value,
	                r.getDisplayMetrics());
		
		return ret;
	}
	
	public static void dismissDialogFragment(FragmentManager manager,  String fragmentTag) {
		// The tag must belong to a DialogFragment or be absent, since any other fragment under
		// that tag makes the cast throw ClassCastException.
		DialogFragment fragment = (DialogFragment)manager.findFragmentByTag(fragmentTag);  
	    if (fragment != null) {  
	    	// dismissAllowingStateLoss lets the dismissal go through even after the host has saved
	    	// its state, and executePendingTransactions applies the removal at once, so the
	    	// fragment is gone when this method returns.
	    	fragment.dismissAllowingStateLoss();
	    	manager.executePendingTransactions();
	    }
	}
	
	/**
	 * 1. Please make sure the target edit text view should be active with focus.
	 * 2. Refer to 'android.view.inputmethod.InputMethodManager' 
	 *    for new IME request in this method.
	 * 
	 */
	public static void setKeypadVisibility(Context mContext, EditText inputNote, int state) {
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
 
		// The state is a View visibility constant: VISIBLE shows the keyboard, INVISIBLE and GONE
		// hide it through the view's window token, and any other value does nothing.
		switch (state) {
			case View.VISIBLE:
				// show the IME.
	            imm.showSoftInput(inputNote, InputMethodManager.SHOW_IMPLICIT);
				break;
			case View.INVISIBLE:
			case View.GONE:
				// hide the IME.
	            imm.hideSoftInputFromWindow(inputNote.getWindowToken(), 0);
				break;
		}
	}

	public static void setKeypadVisibility(Context mContext, View view, int state) {
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Same logic as the EditText overload, but for any View; a caller passing an EditText
		// still gets the other overload, chosen at compile time.
		switch (state) {
			case View.VISIBLE:
				// show the IME.
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				break;
			case View.INVISIBLE:
			case View.GONE:
				// hide the IME.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				break;
		}
	}
	/**
	 * NewApi lint is suppressed because Display.getSize is only called behind the SDK level 13
	 * check below; older devices fall back to getWidth and getHeight.
	 */
	@SuppressLint("NewApi")
	public static HashMap<String, Integer> getScreenResolution(Context mContext) {
		int Measuredheight = 0;
		int Measuredwidth = 0;
		Point size = new Point();
		WindowManager w = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		if (Build.VERSION.SDK_INT >= 13){
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;

		} else{
			Display d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
			Measuredheight = d.getHeight();
		}

		// Callers must read the values with exactly the keys SCREEN_HEIGHT and SCREEN_WIDTH; both
		// hold pixels.
		HashMap<String, Integer> screenResolutionMap = new HashMap<String, Integer>();
		screenResolutionMap.put("SCREEN_HEIGHT", Measuredheight);
		screenResolutionMap.put("SCREEN_WIDTH", Measuredwidth);

		return screenResolutionMap;
	}
	
	public static int getStatusBarHeight(Context mContext) {
		int statusHeight = 0;

		// A fixed 25 dp, not a value read from the system: at density 1.5 this is 37.5 pixels,
		// which Math.round turns into 38.
		float statusHeightPixel = 25.0f;
		statusHeightPixel = GuiUtils.convertTypeValueToPixel(mContext, statusHeightPixel, TypedValue.COMPLEX_UNIT_DIP);
		statusHeight = Math.round(statusHeightPixel);
		
		return statusHeight;
	}

	/**
	 * Show an alert dialog with a single positive button.
	 * 
	 * @param context
	 * @param resIdTitle
	 * @param resIdMsg
	 * @param cancelable
	 * @param handler
	 */
	public static void showAlertDialog2(Context context, int resIdTitle, int resIdMsg, boolean cancelable, final DialogInterface.OnClickListener handler) {
		// Resolves the message resource to text, then uses the String overload so both share one
		// builder path.
		showAlertDialog2(context, resIdTitle, context.getString(resIdMsg), cancelable, handler);
	}

	public static void showAlertDialog2(Context context, int resIdTitle, String msg, boolean cancelable, final DialogInterface.OnClickListener handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The single button is labelled with R.string.yes; a null handler just leaves the button's
		// default dismissal.
		builder.setTitle(resIdTitle)
		.setMessage(msg)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (handler != null) {
					handler.onClick(dialog, which);
				}
			}
		});

		// cancelable decides whether the back key closes the dialog; show() both builds and
		// displays it.
		builder.setCancelable(cancelable).show();
	}

	public static Dialog showConfirmDialog(Activity mActivity,String content){
		// Uses the app name as title and a non-cancelable dialog whose button only dismisses it.
		return showConfirmDialog(mActivity, false, mActivity.getString(R.string.app_name), content, new CustomAlertOnClickListener() {
			@Override
			public void onClick(Dialog mDialog, View vInfoBack) {
				mDialog.dismiss();
			}
		});
	}
	/**
	 * Show confirm dialog
	 *
	 * @param title
	 * @param content 
	 */
	public static Dialog showConfirmDialog(Activity mActivity, boolean cancelable, String title, String content, final CustomAlertOnClickListener backHandler) {
		// The confirm_dialog layout must contain tv_title, tv_content and btn_confirm, or
		// findViewById returns null and the setText or setOnClickListener calls below throw.
		final Dialog dialog = new Dialog(mActivity, R.style.CustomDialog);
		dialog.setContentView(R.layout.confirm_dialog);
		// A transparent window background lets the layout draw its own background and corners.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(cancelable);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
		TextView tvContent = (TextView) dialog.findViewById(R.id.tv_content);
		final Button btnBack = (Button) dialog.findViewById(R.id.btn_confirm);

		// A null or empty title keeps whatever text the layout gives tv_title.
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
		}
		tvContent.setText(content);

		dialog.show();

		final Dialog inDialog = dialog;
		// The button listener does not dismiss the dialog; the handler decides that. With no
		// handler the button is made INVISIBLE, which keeps its space in the layout, and if
		// cancelable is also false the caller must dismiss the returned Dialog itself.
		if (backHandler != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (backHandler != null) {
						backHandler.onClick(inDialog, v);
					}
				}
			});
		} else {
			btnBack.setVisibility(View.INVISIBLE);
		}

		// The same flag controls dismissal by touching outside the dialog.
		dialog.setCanceledOnTouchOutside(cancelable);
		return dialog;
	}
}
