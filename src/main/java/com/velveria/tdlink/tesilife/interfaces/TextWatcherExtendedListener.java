package com.velveria.tdlink.tesilife.interfaces;

import android.text.Editable;
import android.text.NoCopySpan;
import android.view.View;

/**
 * Same callbacks as android.text.TextWatcher, but each one also gets the View, so one listener can
 * tell which field changed. Because it extends NoCopySpan, it is not carried over when the spanned
 * text is copied.
 */
public interface TextWatcherExtendedListener extends NoCopySpan
{
	/**
	 * This method is called to notify you that, within <code>s</code>, the
	 * <code>count</code> characters beginning at <code>start</code> are about
	 * to be replaced by new text with length <code>after</code>. It is an error
	 * to attempt to make changes to <code>s</code> from this callback.
	 */
	void beforeTextChanged(View v, CharSequence s, int start, int count, int after);

	/**
	 * This method is called to notify you that, within <code>s</code>, the
	 * <code>count</code> characters beginning at <code>start</code> have just
	 * replaced old text that had length <code>before</code>. It is an error to
	 * attempt to make changes to <code>s</code> from this callback.
	 */
	void onTextChanged(View v, CharSequence s, int start, int before, int count);

	/**
	 * This method is called to notify you that, somewhere within
	 * <code>s</code>, the text has been changed. It is legitimate to make
	 * further changes to <code>s</code> from this callback, but be careful not
	 * to get yourself into an infinite loop, because any changes you make will
	 * cause this method to be called again recursively. (You are not told where
	 * the change took place because other afterTextChanged() methods may
	 * already have made other changes and invalidated the offsets. But if you
	 * need to know here, you can use {@link Spannable#setSpan} in
	 * {@link #onTextChanged} to mark your place and then look up from here
	 * where the span ended up.
	 */
	void afterTextChanged(View v, Editable s);
}
