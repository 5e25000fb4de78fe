/*
 * Wraps a PopupWindow tied to an anchor view and shows it as a floating tab, centered vertically
 * at the right edge. Showing starts a timer thread that waits three seconds from its last reset
 * and then posts a dismiss message to a handler. The handler dismisses only when the message comes
 * from the current timer, so a timer dropped by dismiss has no effect. Subclasses must give
 * content through setContentView in onCreate before showFloatingTab is called.
 */
package com.velveria.tdlink.tesilife.popupwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.util.GuiUtils;

import java.lang.ref.WeakReference;

public class BetterPopupWindow {
	/**
	 * Assigned before onCreate runs, so subclasses can use it there.
	 */
	protected final View mAnchor;
	private final PopupWindow mWindow;
	private View mRoot;
	private Drawable mBackground = null;
	/**
	 * Null means no timer is running; at most one timer is referenced at a time.
	 */
	private ShowPopupWindowThread mShowThread;
	private ShowPopupWindowHandler mShowPopupWindowHandler;
	private Context mContext;

	private static final int MESSAGE_DISMISS_FLOATING_TAB = 0;

	public BetterPopupWindow(View anchor) {
		mAnchor = anchor;
		mContext = anchor.getContext();
		mWindow = new PopupWindow(anchor.getContext());

		mWindow.setTouchInterceptor(null);
		// The no-argument Handler binds to the constructing thread's Looper, so dismiss messages
		// are handled on that thread.
		mShowPopupWindowHandler = new ShowPopupWindowHandler(this);

		// Called last, after the window and handler exist, so subclass setup can use them.
		onCreate();
	}

	public synchronized void dismiss() {
		mWindow.dismiss();

		if (mShowThread != null) {
			// Only the reference is dropped. A running timer thread still finishes and sends its
			// dismiss message, which the handler ignores because it no longer names the current timer.
			mShowThread = null;
		}
	}

	public boolean isShowing() {
		return mWindow.isShowing();
	}

	protected void onCreate() {}

	/**
	 * A timer starts only if none is referenced, so showing again while one runs does not restart
	 * the countdown.
	 */
	protected void onShow() {
		if (mShowThread == null) {
			mShowThread = new ShowPopupWindowThread(3000L);
			mShowThread.start();
		}
	}

	private void preShow() {
		if (mRoot == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		onShow();

		if (mBackground == null) {
			mWindow.setBackgroundDrawable(new BitmapDrawable(mAnchor.getContext().getResources()));
		} else {
			mWindow.setBackgroundDrawable(mBackground);
		}

		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		// Neither focusable nor outside-touchable, so touches outside the popup pass through and
		// do not close it.
		mWindow.setFocusable(false);
		mWindow.setOutsideTouchable(false);

		mWindow.setContentView(mRoot);
	}

	/**
	 * Synchronized with dismiss so mShowThread cannot be nulled between the check and the call.
	 */
	public synchronized void resetFloatingTabTimer() {
		if (mShowThread != null) {
			mShowThread.resetTimer();
		}
	}

	public void setBackgroundDrawable(Drawable background) {
		mBackground = background;
	}

	public void setContentView(int layoutResID) {
		LayoutInflater inflator = LayoutInflater.from(mAnchor.getContext());
		setContentView(inflator.inflate(layoutResID, null));
	}

	public void setContentView(View root) {
		mRoot = root;
		mWindow.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void showFloatingTab() {
		preShow();

		mWindow.setAnimationStyle(R.style.animations_floating_tab);

		mRoot.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		int marginRight = 25;
		// Horizontal offset from the right edge: 25 in COMPLEX_UNIT_DIP units, converted by
		// GuiUtils and rounded to whole pixels.
		int xPos = Math.round(GuiUtils.convertTypeValueToPixel(
														mContext, 
														marginRight,
														TypedValue.COMPLEX_UNIT_DIP));
		int yPos = 0;

		mWindow.showAtLocation(mAnchor,
								Gravity.CENTER_VERTICAL|Gravity.RIGHT, 
								xPos,
								yPos);
	}

	private class ShowPopupWindowThread extends Thread {
		private long mShowTimeMillis = 0;
		private volatile long mStartShowTimeMillis = 0;
		private volatile long mShowPopupWindowTimeMillis = 0;

		public ShowPopupWindowThread(long showTimeMillis) {
			// A zero or negative duration falls back to 3000 ms.
			if (showTimeMillis > 0) {
				mShowTimeMillis = showTimeMillis;
			} else {
				mShowTimeMillis = 3000L;
			}
		}

		/**
		 * May be called from another thread; the volatile fields let the loop see the new start
		 * time.
		 */
		public void resetTimer() {
			mStartShowTimeMillis = System.currentTimeMillis();
			mShowPopupWindowTimeMillis = mStartShowTimeMillis;
		}

		@Override
		public void run() {
			resetTimer();

			while (true) {
				// Spins without sleeping until the elapsed time reaches the duration. For example,
				// a reset 1000 ms into a 3000 ms run moves the dismiss to 4000 ms after the start.
				if ((mShowPopupWindowTimeMillis - mStartShowTimeMillis) >= mShowTimeMillis) {
					break;
				}

				mShowPopupWindowTimeMillis = System.currentTimeMillis();
			}

			// Passes itself as the message object so the handler can tell whether this is still
			// the current timer.
			mShowPopupWindowHandler.sendMessage(
					mShowPopupWindowHandler.obtainMessage(MESSAGE_DISMISS_FLOATING_TAB, this));
		}
	}

	private static class ShowPopupWindowHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding the popup in memory.
		 */
		private final WeakReference<BetterPopupWindow> mBetterPopupWindow;

		public ShowPopupWindowHandler(BetterPopupWindow betterPopupWindow) {
			this.mBetterPopupWindow = new WeakReference<BetterPopupWindow>(betterPopupWindow);
		}

		@Override
		public void handleMessage(Message msg) {
			BetterPopupWindow betterPopupWindow = mBetterPopupWindow.get();
			if (betterPopupWindow != null) {
				switch (msg.what) {
				case MESSAGE_DISMISS_FLOATING_TAB:
					// Compares the sender with the current timer, so a timer already dropped by
					// dismiss cannot close a later showing.
					if (msg.obj == betterPopupWindow.mShowThread) {
						betterPopupWindow.dismiss();
					}
					break;

				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	}
}
