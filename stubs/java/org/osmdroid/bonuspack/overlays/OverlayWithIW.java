// Stand-in for osmbonuspack 5.x (built on osmdroid 4.x): org.osmdroid.bonuspack.overlays.OverlayWithIW.
// osmbonuspack is served by no registry reachable here; only the members the app calls are written.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An overlay that carries a title, a snippet and a sub-description and may show them in an
 * info window (a bubble placed over the map).
 */
public abstract class OverlayWithIW extends Overlay {
    protected String mTitle;
    protected String mSnippet;
    protected String mSubDescription;
    protected InfoWindow mInfoWindow;

    public OverlayWithIW(Context context) {
        super(context);
    }

    public OverlayWithIW(ResourceProxy resourceProxy) {
        super(resourceProxy);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSubDescription(String subDescription) {
        mSubDescription = subDescription;
    }

    public String getSubDescription() {
        return mSubDescription;
    }

    public InfoWindow getInfoWindow() {
        return mInfoWindow;
    }

    public boolean isInfoWindowOpen() {
        return mInfoWindow != null && mInfoWindow.isOpen();
    }

    /** Takes the bubble of this overlay off the map, if it is shown. */
    public void closeInfoWindow() {
        if (mInfoWindow != null)
            mInfoWindow.close();
    }

    @Override
    public void onDetach(MapView mapView) {
        closeInfoWindow();
        super.onDetach(mapView);
    }
}
