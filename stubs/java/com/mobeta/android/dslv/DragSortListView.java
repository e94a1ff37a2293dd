// Stand-in for DragSortListView (com.mobeta.android.dslv.DragSortListView, by mobeta).
// The library is served by no registry reachable here; only what the app uses is written.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place by a handle view. The handle is the row's
 * child whose id the layout gives in the attribute drag_handle_id (the app declares that attribute
 * in its own resources); drag_enabled="false" turns dragging off. A drag starts when a touch goes
 * down on a visible handle; the row follows the finger, and on release the drop listener gets
 * (from, to): the row's old position and the position under the finger.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragSortListener extends DropListener, DragListener, RemoveListener {
    }

    private DropListener mDropListener;
    private int mDragHandleId;
    private boolean mDragEnabled = true;

    private boolean mDragging;
    private int mFrom;
    private int mHover;
    private float mDownY;
    private View mDraggedView;
    private final Rect mRect = new Rect();

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("drag_handle_id".equals(name))
                    mDragHandleId = attrs.getAttributeResourceValue(i, 0);
                else if ("drag_enabled".equals(name))
                    mDragEnabled = attrs.getAttributeBooleanValue(i, true);
            }
        }
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    /** The row position whose visible handle lies under (x, y), or INVALID_POSITION. */
    private int handleAt(int x, int y) {
        if (!mDragEnabled || mDragHandleId == 0)
            return INVALID_POSITION;
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION)
            return INVALID_POSITION;
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(mDragHandleId);
        if (handle == null || handle.getVisibility() != VISIBLE)
            return INVALID_POSITION;
        handle.getDrawingRect(mRect);
        offsetDescendantRectToMyCoords(handle, mRect);
        return mRect.contains(x, y) ? position : INVALID_POSITION;
    }

    /** The position under y; above the first row gives the first, below the last gives the last. */
    private int positionAtY(int y) {
        int count = getChildCount();
        if (count == 0)
            return mFrom;
        if (y < getChildAt(0).getTop())
            return getFirstVisiblePosition();
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom())
                return getFirstVisiblePosition() + i;
        }
        return getFirstVisiblePosition() + count - 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = handleAt((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION) {
                startDrag(position, event.getY());
                return true;
            }
        }
        return mDragging || super.onInterceptTouchEvent(event);
    }

    private void startDrag(int position, float y) {
        mDragging = true;
        mFrom = position;
        mHover = position;
        mDownY = y;
        mDraggedView = getChildAt(position - getFirstVisiblePosition());
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mDragging)
            return super.onTouchEvent(event);
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                if (mDraggedView != null)
                    mDraggedView.setTranslationY(event.getY() - mDownY);
                int hover = positionAtY(y);
                if (hover != mHover) {
                    mHover = hover;
                    if (mDropListener instanceof DragListener)
                        ((DragListener) mDropListener).drag(mFrom, hover);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                int to = positionAtY(y);
                endDrag();
                if (mDropListener != null)
                    mDropListener.drop(mFrom, to);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void endDrag() {
        mDragging = false;
        if (mDraggedView != null)
            mDraggedView.setTranslationY(0);
        mDraggedView = null;
        invalidateViews();
    }
}
