package ru.calbeto.maximaclient.ui.controls.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A wheel that draws the adapter's item views, with two divider lines around the current item.
 */
public abstract class AbstractWheelView extends AbstractWheel {

	/** Items shown when the wheel's size is not fixed by its layout. */
	protected static final int DEFAULT_VISIBLE_ITEMS = 5;

	private final SparseArray<View> itemViews = new SparseArray<View>();
	private View emptyItemView;
	/** Parent for inflating item views, so their layout params are read. */
	private LinearLayout itemsParent;
	protected final Paint dividerPaint = new Paint();

	public AbstractWheelView(Context context) {
		super(context);
		initView(context);
	}

	public AbstractWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AbstractWheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		itemsParent = new LinearLayout(context);
		itemsParent.setOrientation(LinearLayout.VERTICAL);
		dividerPaint.setColor(0x60808080);
		dividerPaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
	}

	@Override
	protected void onAdapterChanged() {
		itemViews.clear();
		emptyItemView = null;
	}

	/**
	 * View of the item at index, or the empty item outside the items (null if empty items are
	 * not enabled).
	 */
	protected View getItemView(int index) {
		if (viewAdapter == null)
			return null;
		if (index >= 0 && index < getItemsCount()) {
			View view = viewAdapter.getItem(index, itemViews.get(index), itemsParent);
			itemViews.put(index, view);
			return view;
		}
		if (!viewAdapter.isEmptyItemEnabled())
			return null;
		emptyItemView = viewAdapter.getEmptyItem(emptyItemView, itemsParent);
		return emptyItemView;
	}

	/** Lays the view out at the given size and draws it at (left, top). */
	protected void drawItem(Canvas canvas, View view, int left, int top, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		canvas.save();
		canvas.translate(left, top);
		view.draw(canvas);
		canvas.restore();
	}
}
