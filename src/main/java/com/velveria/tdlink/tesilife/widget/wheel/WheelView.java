/*
 * Keeps one current index and a pixel offset, and draws the current item centred with its
 * neighbours above and below, shifted by the offset. Touches go to a GestureDetector: a drag
 * changes the offset directly, a fling drives a Scroller stepped once per animation frame, and
 * both pass through scrollItems, which turns whole item heights of offset into a new current item.
 * When a drag is released or a fling ends, justify animates the remaining offset to zero and then
 * reports that scrolling finished.
 */
package com.velveria.tdlink.tesilife.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.widget.wheel.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker: the adapter's items in a column, the current one in the centre band.
 * Dragging or flinging turns the wheel and it settles on the item nearest the centre; tapping an
 * item makes it current and reports the click. The centre band can carry a label
 * (setCenterRectText) and the item texts can be aligned left, centre or right.
 */
public class WheelView extends View {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int JUSTIFY_DURATION = 200;

	private WheelViewAdapter mViewAdapter;
	/**
	 * Holds the view of each item index, made once by the adapter and reused on every draw; it is
	 * cleared when the adapter changes.
	 */
	private final SparseArray<View> mItemViews = new SparseArray<View>();
	private int mCurrentItem;
	private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
	/**
	 * Caches the measured height of item 0; 0 means not yet measured, and a size change resets it.
	 */
	private int mItemHeight;
	/** Pixels the items are moved down from their rest position (between about -h/2 and h/2). */
	private int mOffset;
	private int mTextGravity;

	private String mCenterRectText;
	private final Paint mCenterPaint = new Paint();
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final GestureDetector mGestureDetector;
	private final Scroller mScroller;
	/**
	 * Holds the scroller Y of the previous frame; each frame moves the items by the difference,
	 * and it is reset to 0 whenever a new scroll starts from 0.
	 */
	private int mLastScrollY;
	private float mDragRemainder;
	/**
	 * Is true from the first drag or fling until justify finds the offset at zero, so the started
	 * and finished callbacks are each sent once per gesture.
	 */
	private boolean mIsScrolling;

	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	/** One animation frame of a fling or of justify: moves the items along with the scroller. */
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int y = mScroller.getCurrY();
				// When an end item stops the move, the scroller is stopped too, so the fling ends
				// there and justify takes over at once.
				if (!scrollItems(y - mLastScrollY)) {
					mScroller.forceFinished(true);
				}
				mLastScrollY = y;
				if (mScroller.isFinished()) {
					justify();
				} else {
					ViewCompat.postOnAnimation(WheelView.this, this);
				}
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				mDragRemainder = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// whole pixels move the items; the fractions add up for the next move
				mDragRemainder -= distanceY;
				int dy = (int) mDragRemainder;
				mDragRemainder -= dy;
				scrollItems(dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				mLastScrollY = 0;
				// Flings from 0 with the finger's vertical velocity and near-unlimited bounds; the
				// first and last items stop it in scrollItems instead.
				mScroller.fling(0, 0, 0, Math.round(velocityY), 0, 0, -Integer.MAX_VALUE / 2,
						Integer.MAX_VALUE / 2);
				animateScroll();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Rounds the tap's distance from the centre, less the drag offset, to whole item
				// heights. With 40 px items in a 200 px view, a tap at y = 180 with offset 0 gives
				// round(80 / 40) = 2, the item two below the current one.
				int index = mCurrentItem
						+ Math.round((e.getY() - getHeight() / 2f - mOffset) / getItemHeight());
				// Taps above the first item or below the last select nothing and report no click.
				if (index >= 0 && index < getItemsCount()) {
					setCurrentItem(index);
					for (OnWheelClickedListener listener : mClickingListeners) {
						listener.onItemClicked(WheelView.this, index);
					}
				}
				return true;
			}
		});
		mCenterPaint.setStrokeWidth(2);
		mLabelPaint.setColor(0xFF808080);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		mViewAdapter = viewAdapter;
		mItemViews.clear();
		mItemHeight = 0;
		mOffset = 0;
		// Keeps the current index inside the new adapter's items; with no items, min(current, -1)
		// then max(0, …) gives 0.
		mCurrentItem = Math.max(0, Math.min(mCurrentItem, getItemsCount() - 1));
		requestLayout();
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return mViewAdapter;
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Makes the item current and reports the change; an index outside the items is ignored.
	 */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return;
		}
		// The offset is cleared even when the index does not change, so the item is drawn at rest
		// in the centre band.
		mOffset = 0;
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public List<OnWheelClickedListener> getClickingListeners() {
		return mClickingListeners;
	}

	/**
	 * Label drawn at the left of the centre band, in the given text size (px).
	 */
	public void setCenterRectText(String text, int textSize) {
		mCenterRectText = text;
		mLabelPaint.setTextSize(textSize);
		invalidate();
	}

	public void setTextAlign(TDLinkEnum.Alignment alignment) {
		switch (alignment) {
			case Left:
				mTextGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				break;
			case Right:
				mTextGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				break;
			default:
				mTextGravity = Gravity.CENTER;
				break;
		}
		// Views already made are updated here; views made later get the gravity in getItemView.
		for (int i = 0; i < mItemViews.size(); i++) {
			applyTextGravity(mItemViews.valueAt(i));
		}
		invalidate();
	}

	private int getItemsCount() {
		return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
	}

	private View getItemView(int index) {
		View view = mItemViews.get(index);
		if (view == null) {
			view = mViewAdapter.getItem(index, null, null);
			applyTextGravity(view);
			mItemViews.put(index, view);
		}
		return view;
	}

	private void applyTextGravity(View view) {
		if (mTextGravity == 0) {
			return;
		}
		if (view instanceof TextView) {
			((TextView) view).setGravity(mTextGravity);
		} else if (view instanceof ViewGroup) {
			if (view instanceof LinearLayout) {
				((LinearLayout) view).setGravity(mTextGravity);
			}
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyTextGravity(group.getChildAt(i));
			}
		}
		// forceLayout makes onDraw see isLayoutRequested and lay the view out again with the new
		// gravity.
		view.forceLayout();
	}

	/**
	 * Height of one item: the height item 0 asks for, or 40dp while there are no items.
	 */
	private int getItemHeight() {
		if (mItemHeight == 0) {
			if (getItemsCount() > 0) {
				View view = getItemView(0);
				// Measures at the wheel's width once it is laid out, and unbounded before that;
				// the height is unbounded so item 0 reports its natural height.
				view.measure(getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				mItemHeight = view.getMeasuredHeight();
			}
			if (mItemHeight == 0) {
				return Math.round(40 * getResources().getDisplayMetrics().density);
			}
		}
		return mItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// resolveSize keeps this height unless the parent gives an exact size or a smaller limit;
		// five 40 px items ask for 200 px.
		int height = resolveSize(mVisibleItems * getItemHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The item height was measured at the old width, so it is measured again at its next use.
		mItemHeight = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int itemHeight = getItemHeight();
		// Marks the top of the centre band: in a 200 px view with 40 px items it is 80, so item
		// current+i is drawn at 80 + i*40 + offset.
		int centerTop = (getHeight() - itemHeight) / 2;
		int count = getItemsCount();
		// Draws one item past half the visible count on each side, so items sliding in at the
		// edges during a drag are drawn; with 5 visible that is three on each side.
		int half = mVisibleItems / 2 + 1;
		for (int i = Math.max(0, mCurrentItem - half); i <= mCurrentItem + half && i < count; i++) {
			View view = getItemView(i);
			// Views are measured and laid out only when their size is off or they asked for
			// layout, not on every frame.
			if (view.isLayoutRequested() || view.getWidth() != getWidth() || view.getHeight() != itemHeight) {
				view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
				view.layout(0, 0, getWidth(), itemHeight);
			}
			canvas.save();
			canvas.translate(0, centerTop + (i - mCurrentItem) * itemHeight + mOffset);
			view.draw(canvas);
			canvas.restore();
		}

		// centre band: a light fill between two rules, with its label
		mCenterPaint.setColor(0x22000000);
		canvas.drawRect(0, centerTop, getWidth(), centerTop + itemHeight, mCenterPaint);
		mCenterPaint.setColor(0x66000000);
		canvas.drawLine(0, centerTop, getWidth(), centerTop, mCenterPaint);
		canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, mCenterPaint);
		if (mCenterRectText != null) {
			// Centres the label vertically on the view's middle, which is also the middle of the
			// centre band.
			float baseline = getHeight() / 2f - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2f;
			canvas.drawText(mCenterRectText, getPaddingLeft() + itemHeight / 4f, baseline, mLabelPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// After a drag, releasing settles at once; while a fling runs, its last frame calls
		// justify instead.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mScroller.isFinished()) {
			justify();
		}
		return true;
	}

	private void animateScroll() {
		removeCallbacks(mScrollStep);
		ViewCompat.postOnAnimation(this, mScrollStep);
	}

	private void startScrolling() {
		if (!mIsScrolling) {
			mIsScrolling = true;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/**
	 * Moves the items by dy pixels; the item nearest the centre becomes current. Returns false
	 * when the first or last item stopped the move.
	 */
	private boolean scrollItems(int dy) {
		int itemHeight = getItemHeight();
		mOffset += dy;
		// Each full item height of offset moves the current item by one, rounded. With 40 px items
		// and current 5, an offset of +50 gives 5 - round(1.25) = 4, leaving an offset of 50 - 40
		// = 10.
		int target = mCurrentItem - Math.round((float) mOffset / itemHeight);
		target = Math.max(0, Math.min(target, getItemsCount() - 1));
		int offset = mOffset - (mCurrentItem - target) * itemHeight;
		boolean moved = true;
		// Moving past the first item downwards or the last item upwards clamps the offset to 0 and
		// reports the move as stopped.
		if ((target == 0 && offset > 0) || (target == getItemsCount() - 1 && offset < 0)) {
			offset = 0;
			moved = false;
		}
		setCurrentItem(target);
		// setCurrentItem clears the offset, so the remainder must be written after it.
		mOffset = offset;
		invalidate();
		return moved;
	}

	/**
	 * Brings the nearest item to rest in the centre band; once there, ends the scrolling.
	 */
	private void justify() {
		if (mOffset != 0) {
			mLastScrollY = 0;
			// Scrolls by -offset over the justify duration, so an offset of 10 is animated back to
			// 0; the last frame then calls justify again, which ends the scrolling.
			mScroller.startScroll(0, 0, 0, -mOffset, JUSTIFY_DURATION);
			animateScroll();
		} else if (mIsScrolling) {
			mIsScrolling = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}
}
