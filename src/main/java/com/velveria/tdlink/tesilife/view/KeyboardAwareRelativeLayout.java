package com.velveria.tdlink.tesilife.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout in an adjustResize window that tells whether the soft keyboard came up (the
 * layout shrank) or went down (it grew back). Every size change is reported, the first one too,
 * after the children are laid out in the new size.
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {

	public static final int KEYBOARD_STATE_SHOW = -3;
	public static final int KEYBOARD_STATE_HIDE = -2;

	public interface OnKeyboardStateChangedListener {
		void onKeyboardStateChanged(int state);
	}

	public interface OnLayoutListener {
		void onLayoutChanged(boolean isRelayout, int l, int t, int r, int b);
	}

	private OnKeyboardStateChangedListener mKeyboardListener;
	private OnLayoutListener mLayoutListener;
	/** State of the last size change, reported once the children are laid out; 0 when none. */
	private int mPendingState;

	public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(OnKeyboardStateChangedListener listener) {
		mKeyboardListener = listener;
	}

	public void setOnLayoutChangedListener(OnLayoutListener listener) {
		mLayoutListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mPendingState = h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mPendingState != 0 && mKeyboardListener != null) {
			mKeyboardListener.onKeyboardStateChanged(mPendingState);
		}
		mPendingState = 0;
		if (mLayoutListener != null) {
			mLayoutListener.onLayoutChanged(changed, l, t, r, b);
		}
	}
}
