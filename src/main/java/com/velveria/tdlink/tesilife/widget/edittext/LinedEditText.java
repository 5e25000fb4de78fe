package com.velveria.tdlink.tesilife.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Multi-line note field ruled like a notepad: a line under every text line, down to the bottom
 * of the field. Reports the Back key pressed while the keyboard is up (onImeBack).
 */
public class LinedEditText extends EditText {

	public interface LinedEditTextListener {
		void onImeBack(LinedEditText ctrl, String text);
	}

	private final Paint mLinePaint = new Paint();
	private LinedEditTextListener mOnImeBack;

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setColor(0x800000FF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineHeight = getLineHeight();
		if (lineHeight > 0) {
			// Rule under each baseline; past the text, keep the same spacing to the bottom.
			int count = Math.max(getLineCount(), (getHeight() - getPaddingTop()) / lineHeight);
			int baseline = getLineBounds(0, null);
			int left = getPaddingLeft();
			int right = getWidth() - getPaddingRight();
			for (int i = 0; i < count; i++) {
				int y = baseline + i * lineHeight + 1;
				canvas.drawLine(left, y, right, y, mLinePaint);
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& mOnImeBack != null) {
			mOnImeBack.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(LinedEditTextListener listener) {
		mOnImeBack = listener;
	}
}
