/*
 * Turns three TextViews (previous, current, next) into horizontally swipeable pages over a list of
 * strings, with an optional subtitle view fed from a parallel list. It is not a View: the owner
 * forwards touch events to onTouch. DOWN parks the side views one page width either side of the
 * current one. MOVE slides them by the scaled finger distance and records a pending step once a
 * page is more than half dragged. UP, CANCEL or OUTSIDE commits dragStartPosition + pendingStep,
 * notifies Listener and collapses the side views. scrollBy and setItems change the page directly.
 */
package ru.calbeto.maximaclient.ui.pager;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;

public class PageSwiper {
    public View container;
    TextView prevView;
    TextView currentView;
    TextView nextView;
    TextView subtitleView;

    public Listener listener;
    /**
     * For example, 2.0 slides the text twice as far as the finger moves.
     */
    public float dragScale = 1.0f;          //Коэффициент масштабирования движения пальца, определяет соотношение между скоростью пальца и скоростью сдвига текста.

    Vector<String> items;
    Vector<String> subItems;

    int position;

    int pageWidth = 0;                              //Ширина контейнера, по ней считается сдвиг на страницу.
    FrameLayout.LayoutParams pageParams = null;

    float touchStartX;         //Начальные координаты прикосновения к экрану.
    /**
     * Whole pages of scaled drag already applied during the current gesture.
     */
    int lastOffset = 0;
    int pendingStep = 0;         //На какую страницу необходимо переключиться.
    boolean dragging;           //Идет перемещение страницы.

    /**
     * Base index for the commit; MOVE re-bases it each time the drag passes whole pages.
     */
    int dragStartPosition = 0;

    public PageSwiper(View container, TextView prevView, TextView currentView, TextView nextView, Vector<String> items, int position) {
        this.container = container;
        this.prevView = prevView;
        this.currentView = currentView;
        this.nextView = nextView;
        this.items = items;
        this.position = position;

    }

    private void updateViews() {
        // Ends of the list show empty text in the side views.
        prevView.setText(position == 0 ? "" : items.elementAt(position - 1));
        currentView.setText(items.elementAt(position));
        updateSubtitle(position);
        nextView.setText(position == items.size() - 1 ? "" : items.elementAt(position + 1));
    }

    private void updateSubtitle(int position) {
        // The subtitle is updated only when AppConfig.positionSaved is set and a subtitle view is
        // attached; subItems is indexed like items, so it must be at least as long.
        if (AppConfig.positionSaved && subtitleView != null) {
            if (subItems != null && subItems.size() > 0) {
                subtitleView.setText(subItems.elementAt(position));
            } else
                subtitleView.setText("");
        }
    }

    void measurePage() {
        // The width is read only while pageWidth is 0, so a container that is not yet laid out is
        // looked up again on the next call.
        if (pageWidth == 0) {
            pageWidth = container.getWidth();
            pageParams = new FrameLayout.LayoutParams(pageWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        }
    }

    public void scrollBy(int offset) {
        position += offset;
        // Clamps to 0..size-1: position 3 in 5 items with scrollBy(4) ends at 4. The listener is
        // notified even when clamping leaves the index unchanged.
        position = Math.max(0, Math.min(items.size() - 1, position));
        updateViews();
        if (listener != null)
            listener.onPageSelected(items.elementAt(position), position);
    }

    public void setItems(int newPosition, Vector<String> newItems) {
        setItemsAndSubs(newPosition, newItems, null);
    }

    /**
     * The subtitle view is hidden when there are no subtitles. The position is not range-checked,
     * so it must be a valid index into newItems, and no listener is notified.
     */
    public void setItemsAndSubs(int newPosition, Vector<String> newItems, Vector<String> newSubs) {
        items = newItems;
        subItems = newSubs;
        if (subtitleView != null) {
            if (subItems == null || subItems.size() == 0)
                subtitleView.setVisibility(View.GONE);
            else
                subtitleView.setVisibility(View.VISIBLE);
        }
        position = newPosition;
        updateViews();
    }

    public void setSubtitleView(TextView subtitleView) {
        this.subtitleView = subtitleView;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                touchStartX = event.getX();
                measurePage();

                // The side views get full page width and sit exactly one page off each edge, ready
                // to slide in.
                prevView.setVisibility(View.VISIBLE);
                prevView.setLayoutParams(pageParams);
                prevView.setTranslationX(-pageWidth);
                nextView.setVisibility(View.VISIBLE);
                nextView.setLayoutParams(pageParams);
                nextView.setTranslationX(pageWidth);

                pendingStep = 0;
                this.dragStartPosition = position;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                if (!dragging)
                    break;
                prevView.setVisibility(View.GONE);
                nextView.setVisibility(View.GONE);
                dragging = false;
                // Clamped to the list bounds before committing; the listener is told before the
                // views are refreshed.
                int newPosition = dragStartPosition + pendingStep;

                newPosition = Math.max(0, Math.min(newPosition, items.size() - 1));
                newPosition = newPosition >= items.size() ? items.size() - 1 : (newPosition <= 0 ? 0 : newPosition);

                position = newPosition;
                if (listener != null)
                    listener.onPageSelected(items.elementAt(position), position);

                updateViews();

                lastOffset = 0;
                pendingStep = 0;
                dragStartPosition = 0;

                prevView.setTranslationX(0);
                currentView.setTranslationX(0);
                nextView.setTranslationX(0);

                measurePage();
                // After a gesture the side views shrink to zero width and the current view takes
                // the whole page.
                prevView.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
                currentView.setLayoutParams(pageParams);
                nextView.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
                break;

            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    break;

                measurePage();
                float dx = event.getX() - touchStartX;
                float fx = dx * dragScale;

                //Переключение по странице текста.
                int offset = (int) fx / pageWidth;
                // Re-bases the three texts when the drag crosses into a new whole page, or back to
                // zero, as long as the offset stays below size - 1.
                if ((Math.abs(fx) > pageWidth || offset == 0) && lastOffset != offset && Math.abs(offset) < items.size() - 1) {
                    // Dragging right shows earlier items: position 5 with offset 2 shows items 2,
                    // 3 and 4 and sets dragStartPosition to 3.
                    int localPosition = position - offset;
                    if (localPosition >= 0 && localPosition <= items.size() - 1) {
                        prevView.setText(localPosition == 0 ? "" : items.elementAt(localPosition - 1));
                        currentView.setText(items.elementAt(localPosition));
                        updateSubtitle(localPosition);
                        nextView.setText(localPosition == items.size() - 1 ? "" : items.elementAt(localPosition + 1));
                        dragStartPosition = localPosition;
                        lastOffset = offset;
                    }
                }

                //Сдвиг страницы на смещение пальца.
                fx -= offset * pageWidth;
                if (fx > 0) {
                    currentView.setTranslationX(fx);
                    prevView.setTranslationX(-pageWidth + (int) fx);

                    // A remainder past half a page (200 here) flips the commit to the neighbouring
                    // page; 150 stays on the re-based page.
                    if (fx > pageWidth / 2)
                        pendingStep = -1;
                    else
                        pendingStep = 0;
                } else if (fx < 0) {
                    currentView.setTranslationX((int) fx);
                    nextView.setTranslationX(pageWidth + (int) fx);

                    if (fx < -pageWidth / 2)
                        pendingStep = 1;
                    else
                        pendingStep = 0;
                }
                break;
        }
        // Always returns false, leaving the event unconsumed for the caller.
        return false;
    }


    public interface Listener {
        public void onPageSelected(String newPage, int position);
    }
}
