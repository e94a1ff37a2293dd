// Stand-in for osmbonuspack 5.x (built on osmdroid 4.x): org.osmdroid.bonuspack.overlays.InfoWindow.
// osmbonuspack is served by no registry reachable here; only what the app needs is written.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * A view inflated from a layout and placed on a MapView at a geographic position (the position is
 * the bottom centre of the view, moved by the given pixel offsets). A tap on the view closes it.
 */
public abstract class InfoWindow {
    protected final View mView;
    protected final MapView mMapView;
    protected boolean mIsVisible;

    public InfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        Context context = mapView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup parent = mapView.getParent() instanceof ViewGroup ? (ViewGroup) mapView.getParent() : null;
        mView = inflater.inflate(layoutResId, parent, false);
        mView.setTag(this);
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    close();
                return true;
            }
        });
    }

    public View getView() {
        return mView;
    }

    public MapView getMapView() {
        return mMapView;
    }

    public boolean isOpen() {
        return mIsVisible;
    }

    /**
     * Fills the view for the given item and shows it over the map at position.
     */
    public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
        close();
        onOpen(item);
        MapView.LayoutParams params = new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY);
        if (mView.getParent() instanceof ViewGroup)
            ((ViewGroup) mView.getParent()).removeView(mView);
        mMapView.addView(mView, params);
        mIsVisible = true;
    }

    public void close() {
        if (mIsVisible) {
            mIsVisible = false;
            if (mView.getParent() instanceof ViewGroup)
                ((ViewGroup) mView.getParent()).removeView(mView);
            onClose();
        }
    }

    public abstract void onOpen(Object item);

    public abstract void onClose();
}
