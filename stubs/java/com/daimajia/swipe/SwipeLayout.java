// Stand-in for daimajia AndroidSwipeLayout 1.1.x: com.daimajia.swipe.SwipeLayout.
// The library is served by no registry reachable here; only what the app needs is written.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout of two children: the first is the bottom view (e.g. a delete button), the last is
 * the surface drawn over it. Swiping the surface sideways uncovers the bottom view: when the
 * bottom view is laid out at the right edge (the default) the surface moves left, when it is at
 * the left edge the surface moves right. Released past half the bottom view's width the layout
 * opens, else it closes.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Only Open and Close exist here; the library's Status also has Middle for a partly swiped
     * layout, which this stub never reports.
     */
    public enum Status {
        Open, Close
    }

    /**
     * Only two callbacks; the library's SwipeListener declares more, such as onStartOpen,
     * onStartClose, onUpdate and onHandRelease, none of which this stub has or calls.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> mListeners = new ArrayList<SwipeListener>();
    private final int mTouchSlop;
    private boolean mOpen;
    private boolean mSwipeEnabled = true;

    private float mDownX;
    private float mDownY;
    private float mStartOffset;
    private boolean mDragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        mListeners.remove(listener);
    }

    public View getSurfaceView() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 1);
    }

    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return mSwipeEnabled;
    }

    public Status getOpenStatus() {
        return mOpen ? Status.Open : Status.Close;
    }

    /** +1 when the surface moves right to open, -1 when it moves left. */
    private int direction() {
        View bottom = getBottomView();
        if (bottom != null && bottom.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            int gravity = Gravity.getAbsoluteGravity(((FrameLayout.LayoutParams) bottom.getLayoutParams()).gravity,
                    getLayoutDirection());
            if (gravity != -1 && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
                return 1;
        }
        return -1;
    }

    private int openOffset() {
        View bottom = getBottomView();
        return bottom == null ? 0 : direction() * bottom.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyState();
    }

    private void applyState() {
        View surface = getSurfaceView();
        View bottomView = getBottomView();
        if (surface == null)
            return;
        surface.setTranslationX(mOpen ? openOffset() : 0);
        bottomView.setVisibility(mOpen ? VISIBLE : INVISIBLE);
    }

    public void open() {
        open(true);
    }

    /**
     * The surface jumps to its end position at once, where the library animates it. The boolean
     * here only suppresses listeners, while the library's one-argument open takes a smooth flag
     * instead.
     */
    public void open(boolean notify) {
        boolean changed = !mOpen;
        mOpen = true;
        applyState();
        if (changed && notify)
            for (SwipeListener listener : new ArrayList<SwipeListener>(mListeners))
                listener.onOpen(this);
    }

    public void close() {
        close(true);
    }

    public void close(boolean notify) {
        boolean changed = mOpen;
        mOpen = false;
        applyState();
        if (changed && notify)
            for (SwipeListener listener : new ArrayList<SwipeListener>(mListeners))
                listener.onClose(this);
    }

    public void toggle() {
        if (mOpen)
            close();
        else
            open();
    }

    /** A tap that is no swipe: the row's own click listener, else the list's item click, as a list row gets. */
    private void performTap() {
        View row = this;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
            row = (View) row.getParent();
        if (hasOnClickListeners() || !(row.getParent() instanceof AdapterView)) {
            performClick();
            return;
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        if (position != AdapterView.INVALID_POSITION)
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled || getSurfaceView() == null)
            return super.onInterceptTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mStartOffset = getSurfaceView().getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    mDragging = true;
                    getBottomView().setVisibility(VISIBLE);
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View surface = getSurfaceView();
        if (!mSwipeEnabled || surface == null)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mStartOffset = surface.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop) {
                    mDragging = true;
                    getBottomView().setVisibility(VISIBLE);
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    int full = openOffset();
                    float offset = mStartOffset + dx;
                    float min = Math.min(0, full);
                    float max = Math.max(0, full);
                    surface.setTranslationX(Math.max(min, Math.min(max, offset)));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mDragging) {
                    mDragging = false;
                    int full = openOffset();
                    boolean open = full != 0 && Math.abs(surface.getTranslationX()) > Math.abs(full) / 2f;
                    if (open)
                        open();
                    else
                        close();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performTap();
                }
                return true;
            }
            default:
                return super.onTouchEvent(event);
        }
    }
}
