/*
 * Sizes and draws a vertical wheel. Item height comes from one measured item and is cached until
 * the adapter changes; the view's width fits the widest item, and its height fits five items
 * unless the layout fixes it. Drawing starts from the current item's top, shifted by
 * scrollingOffset, and the two dividers stay at the fixed middle slot.
 */
package ru.calbeto.maximaclient.ui.controls.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical wheel: items one below another, the current one in the middle.
 */
public class WheelVerticalView extends AbstractWheelView {

	private int itemHeight = 0;

	public WheelVerticalView(Context context) {
		super(context);
	}

	public WheelVerticalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelVerticalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAdapterChanged() {
		super.onAdapterChanged();
		// Cleared so the next getItemDimension measures the new adapter's item.
		itemHeight = 0;
	}

	/** Height of the first item (or the empty item) measured at its natural size. */
	@Override
	protected int getItemDimension() {
		// A measured height above zero is reused on every call.
		if (itemHeight > 0)
			return itemHeight;
		// Index -1 asks for the empty item while there are no items; that is null when empty items
		// are off.
		View view = getItemView(getItemsCount() > 0 ? 0 : -1);
		if (view != null) {
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = view.getMeasuredHeight();
		}
		// The 40dp fallback is not cached, so each call tries measuring again; at density 2 it
		// gives 80 px.
		if (itemHeight <= 0)
			return (int) (40 * getResources().getDisplayMetrics().density);
		return itemHeight;
	}

	@Override
	protected int getAxisLength() {
		return getHeight();
	}

	@Override
	protected float getAxisDistance(float x, float y) {
		return y;
	}

	@Override
	protected float getAxisPosition(MotionEvent event) {
		return event.getY();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = getItemDimension();

		int width = getPaddingLeft() + getPaddingRight();
		int count = getItemsCount();
		for (int i = 0; i < count; i++) {
			View view = getItemView(i);
			// count is above zero only with an adapter set, so each index here returns a view.
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			width = Math.max(width, view.getMeasuredWidth() + getPaddingLeft() + getPaddingRight());
		}
		width = Math.max(width, getSuggestedMinimumWidth());
		// With 60 px items and 10 px top and bottom padding this asks for 320 px; resolveSize lets
		// an exact size from the layout win.
		int height = Math.max(size * DEFAULT_VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
				getSuggestedMinimumHeight());

		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = getItemDimension();
		int left = getPaddingLeft();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		// With height 300, no padding and 60 px items, center is 150 and currentTop is 120 plus
		// the offset.
		int currentTop = center - size / 2 + scrollingOffset;

		if (viewAdapter != null && width > 0) {
			int above = currentTop / size + 1;
			// For those numbers above is 3 and below is 4, so items current-3 to current+4 are
			// drawn, covering rows cut by the edges; indexes outside the items draw the empty item
			// or nothing.
			int below = (getHeight() - currentTop) / size + 1;
			for (int i = currentItem - above; i <= currentItem + below; i++) {
				View view = getItemView(i);
				if (view != null)
					drawItem(canvas, view, left, currentTop + (i - currentItem) * size, width, size);
			}
		}

		// The dividers ignore scrollingOffset, so they mark the rest slot while the items move.
		int dividerTop = center - size / 2;
		canvas.drawLine(0, dividerTop, getWidth(), dividerTop, dividerPaint);
		canvas.drawLine(0, dividerTop + size, getWidth(), dividerTop + size, dividerPaint);
	}
}
