/*
 * Adds two hooks to a text field. A Back key released before the input method handles it is
 * reported to an AEditTextListener with the current text, and text changes go to a
 * TextWatcherExtendedListener together with this field as the source. The key event still goes on
 * to the base class, so reporting it does not consume it.
 */
package com.velveria.tdlink.tesilife.widget.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.velveria.tdlink.tesilife.interfaces.TextWatcherExtendedListener;

/**
 * EditText that reports the Back key pressed while the keyboard is up (onImeBack) and hands its
 * text changes, with itself as the View, to a TextWatcherExtendedListener.
 */
public class AEditText extends EditText {

	public interface AEditTextListener {
		void onImeBack(AEditText ctrl, String text);
	}

	private AEditTextListener mOnImeBack;
	private TextWatcherExtendedListener mTextWatcherExtendedListener;
	private boolean mIsNewPlanPage;
	private boolean mForwardingWatcherAdded;

	public AEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP is reported, so one Back press gives one callback rather than one for the
		// down event and one for the up event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& mOnImeBack != null) {
			mOnImeBack.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(AEditTextListener listener) {
		mOnImeBack = listener;
	}

	public void setTextWatcherExtendedListener(TextWatcherExtendedListener listener) {
		// One forwarding watcher is added on the first call; later calls only swap the listener.
		if (!mForwardingWatcherAdded) {
			// Without this flag each call would add another watcher, and every change would be
			// reported once per call.
			mForwardingWatcherAdded = true;
			addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// The watcher reads the field at each change, so setting the listener to null
					// stops the reports without removing the watcher.
					if (mTextWatcherExtendedListener != null) {
						mTextWatcherExtendedListener.beforeTextChanged(AEditText.this, s, start, count, after);
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (mTextWatcherExtendedListener != null) {
						mTextWatcherExtendedListener.onTextChanged(AEditText.this, s, start, before, count);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (mTextWatcherExtendedListener != null) {
						mTextWatcherExtendedListener.afterTextChanged(AEditText.this, s);
					}
				}
			});
		}
		mTextWatcherExtendedListener = listener;
	}

	public void setIsNewPlanPage(boolean isNewPlanPage) {
		mIsNewPlanPage = isNewPlanPage;
	}
}
