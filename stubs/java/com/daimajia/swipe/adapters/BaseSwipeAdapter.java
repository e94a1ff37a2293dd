// Stand-in for daimajia AndroidSwipeLayout 1.1.x: com.daimajia.swipe.adapters.BaseSwipeAdapter.
// The library is served by no registry reachable here; only the members the app calls are written.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A list adapter whose rows hold a SwipeLayout (found by getSwipeLayoutResourceId). A row view is
 * made once by generateView and filled by fillValues each time it is shown. The adapter remembers
 * which positions are open: swiping a row open calls openItem(position), swiping it shut calls
 * closeItem(position). In Single mode opening a row closes the others.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    private Attributes.Mode mMode = Attributes.Mode.Single;
    private final Set<Integer> mOpenPositions = new HashSet<Integer>();
    /** The swipe layouts of the row views made so far, with the position each shows now. */
    private final Map<SwipeLayout, Integer> mShownLayouts = new WeakHashMap<SwipeLayout, Integer>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = generateView(position, parent);
        bindSwipeLayout(position, view);
        fillValues(position, view);
        return view;
    }

    private void bindSwipeLayout(int position, View view) {
        View found = view.findViewById(getSwipeLayoutResourceId(position));
        if (!(found instanceof SwipeLayout))
            return; // a row without a SwipeLayout simply doesn't swipe
        SwipeLayout layout = (SwipeLayout) found;
        if (!mShownLayouts.containsKey(layout)) {
            layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onOpen(SwipeLayout swiped) {
                    Integer shown = mShownLayouts.get(swiped);
                    if (shown != null && !mOpenPositions.contains(shown))
                        openItem(shown);
                }

                @Override
                public void onClose(SwipeLayout swiped) {
                    Integer shown = mShownLayouts.get(swiped);
                    if (shown != null && mOpenPositions.contains(shown))
                        closeItem(shown);
                }
            });
        }
        mShownLayouts.put(layout, position);
        if (mOpenPositions.contains(position))
            layout.open(false);
        else
            layout.close(false);
    }

    public void setMode(Attributes.Mode mode) {
        mMode = mode;
        mOpenPositions.clear();
        closeShownLayouts(-1);
    }

    public Attributes.Mode getMode() {
        return mMode;
    }

    /** Opens the row at position; in Single mode every other row is closed. */
    public void openItem(int position) {
        if (mMode == Attributes.Mode.Single) {
            mOpenPositions.clear();
            closeShownLayouts(position);
        }
        mOpenPositions.add(position);
        for (Map.Entry<SwipeLayout, Integer> entry : new ArrayList<Map.Entry<SwipeLayout, Integer>>(mShownLayouts.entrySet()))
            if (entry.getValue() == position)
                entry.getKey().open(false);
    }

    public void closeItem(int position) {
        mOpenPositions.remove(position);
        for (Map.Entry<SwipeLayout, Integer> entry : new ArrayList<Map.Entry<SwipeLayout, Integer>>(mShownLayouts.entrySet()))
            if (entry.getValue() == position)
                entry.getKey().close(false);
    }

    public boolean isOpen(int position) {
        return mOpenPositions.contains(position);
    }

    public void closeAllItems() {
        mOpenPositions.clear();
        closeShownLayouts(-1);
    }

    private void closeShownLayouts(int exceptPosition) {
        for (Map.Entry<SwipeLayout, Integer> entry : new ArrayList<Map.Entry<SwipeLayout, Integer>>(mShownLayouts.entrySet()))
            if (entry.getValue() != exceptPosition)
                entry.getKey().close(false);
    }

    /** Redraws the list; the same as notifyDataSetChanged. */
    public void notifyDatasetChanged() {
        super.notifyDataSetChanged();
    }
}
