package ru.calbeto.maximaclient.ui.controls.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

import ru.calbeto.maximaclient.ui.controls.wheel.adapters.WheelArrayAdapter;

/**
 * A wheel of items, one of them current. The user drags or flings the items; when they come to
 * rest the item nearest the middle becomes current. Subclasses draw the items along their axis.
 *
 * scrollingOffset is how far (in pixels) the items are moved from the rest position of the current
 * item: positive moves them towards the start, showing earlier items.
 */
public abstract class AbstractWheel extends View {

	private static final int JUSTIFY_DURATION_MS = 250;

	protected WheelArrayAdapter<?> viewAdapter;
	protected int currentItem = 0;
	protected int scrollingOffset = 0;

	private boolean isScrollingPerformed;
	private boolean animating;
	private boolean justifying;
	private int lastScrollPosition;

	private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	private GestureDetector gestureDetector;
	private Scroller scroller;

	public AbstractWheel(Context context) {
		super(context);
		initWheel(context);
	}

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWheel(context);
	}

	public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWheel(context);
	}

	private void initWheel(Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				if (animating) {
					scroller.forceFinished(true);
					animating = false;
					justifying = false;
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				doScroll((int) -getAxisDistance(distanceX, distanceY));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollPosition = 0;
				justifying = false;
				int velocity = (int) getAxisDistance(velocityX, velocityY);
				scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				animating = true;
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// a tap on an item other than the current one scrolls it into the middle
				int size = getItemDimension();
				if (size <= 0)
					return false;
				int items = Math.round((getAxisPosition(e) - getAxisLength() / 2f) / size);
				if (items != 0) {
					startScrolling();
					scrollBy(-items * size - scrollingOffset);
					return true;
				}
				return false;
			}
		});
		gestureDetector.setIsLongpressEnabled(false);
	}

	/** Size of one item along the wheel's axis, in pixels. */
	protected abstract int getItemDimension();

	/** Length of the wheel along its axis, in pixels. */
	protected abstract int getAxisLength();

	/** Picks the component of a (x, y) pair that lies along the wheel's axis. */
	protected abstract float getAxisDistance(float x, float y);

	/** Position of a touch along the wheel's axis. */
	protected abstract float getAxisPosition(MotionEvent event);

	/** Called when the adapter is replaced, so cached item views can be dropped. */
	protected void onAdapterChanged() {
	}

	public void setViewAdapter(WheelArrayAdapter<?> viewAdapter) {
		this.viewAdapter = viewAdapter;
		scroller.forceFinished(true);
		animating = false;
		scrollingOffset = 0;
		int count = getItemsCount();
		if (currentItem >= count)
			currentItem = Math.max(0, count - 1);
		onAdapterChanged();
		requestLayout();
		invalidate();
	}

	public WheelArrayAdapter<?> getViewAdapter() {
		return viewAdapter;
	}

	protected int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items is ignored. A change is reported to the changing listeners.
	 */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= getItemsCount())
			return;
		scrollingOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, oldValue, newValue);
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingStarted(this);
		}
	}

	private void finishScrolling() {
		justifying = false;
		animating = false;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingFinished(this);
		}
		invalidate();
	}

	/**
	 * Moves the items by delta pixels. Whole items passed make the nearest one current; at the first
	 * and the last item the movement stops half an item beyond it.
	 */
	private void doScroll(int delta) {
		int size = getItemDimension();
		int count = getItemsCount();
		if (size <= 0 || count == 0) {
			scrollingOffset = 0;
			return;
		}
		scrollingOffset += delta;

		int newItem = currentItem - Math.round((float) scrollingOffset / size);
		if (newItem < 0)
			newItem = 0;
		if (newItem > count - 1)
			newItem = count - 1;
		if (newItem != currentItem) {
			scrollingOffset -= (currentItem - newItem) * size;
			int old = currentItem;
			currentItem = newItem;
			notifyChangingListeners(old, currentItem);
		}

		boolean atBound = false;
		if (currentItem == 0 && scrollingOffset > size / 2) {
			scrollingOffset = size / 2;
			atBound = true;
		}
		if (currentItem == count - 1 && scrollingOffset < -size / 2) {
			scrollingOffset = -size / 2;
			atBound = true;
		}
		if (atBound && animating && !justifying)
			scroller.forceFinished(true);
		invalidate();
	}

	private void scrollBy(int distance) {
		lastScrollPosition = 0;
		justifying = true;
		scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION_MS);
		animating = true;
		invalidate();
	}

	/** Brings the nearest item to rest in the middle. */
	private void justify() {
		if (scrollingOffset != 0 && getItemsCount() > 0)
			scrollBy(-scrollingOffset);
		else
			finishScrolling();
	}

	@Override
	public void computeScroll() {
		if (!animating)
			return;
		if (scroller.computeScrollOffset()) {
			int position = scroller.getCurrY();
			int delta = position - lastScrollPosition;
			lastScrollPosition = position;
			if (delta != 0)
				doScroll(delta);
		}
		if (scroller.isFinished()) {
			animating = false;
			if (justifying)
				finishScrolling();
			else
				justify();
		} else
			postInvalidateOnAnimation();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null)
			return true;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// a wheel inside a list keeps its vertical drags
			ViewParent parent = getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
		}

		gestureDetector.onTouchEvent(event);

		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !animating) {
			if (isScrollingPerformed || scrollingOffset != 0)
				justify();
		}
		return true;
	}
}
