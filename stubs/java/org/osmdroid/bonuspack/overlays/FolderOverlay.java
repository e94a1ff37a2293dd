// Stand-in for osmbonuspack 5.x (built on osmdroid 4.x): org.osmdroid.bonuspack.overlays.FolderOverlay.
// osmbonuspack is served by no registry reachable here; only the members the app calls are written.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;

import java.util.List;

/**
 * A group of overlays drawn as one overlay, in the order they were added; taps go to the top one
 * first.
 */
public class FolderOverlay extends Overlay {
    protected final OverlayManager mOverlayManager;

    public FolderOverlay(Context context) {
        super(context);
        mOverlayManager = new OverlayManager(null);
    }

    /** The live list of the overlays in this folder. */
    public List<Overlay> getItems() {
        return mOverlayManager;
    }

    public boolean add(Overlay item) {
        return mOverlayManager.add(item);
    }

    /** Removes the item; false when it is null or not in the folder. */
    public boolean remove(Overlay item) {
        return mOverlayManager.remove(item);
    }

    /** Closes the info windows of all items, of nested folders too. The items stay. */
    public void closeAllInfoWindows() {
        for (Overlay item : mOverlayManager) {
            if (item instanceof FolderOverlay)
                ((FolderOverlay) item).closeAllInfoWindows();
            else if (item instanceof OverlayWithIW)
                ((OverlayWithIW) item).closeInfoWindow();
        }
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The manager draws every item's shadow pass and then its normal pass.
        if (!shadow)
            mOverlayManager.onDraw(canvas, mapView);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        return isEnabled() && mOverlayManager.onSingleTapConfirmed(event, mapView);
    }

    @Override
    public void onDetach(MapView mapView) {
        mOverlayManager.onDetach(mapView);
        super.onDetach(mapView);
    }
}
