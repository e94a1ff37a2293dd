// Stand-in for osmbonuspack 5.x (built on osmdroid 4.x): org.osmdroid.bonuspack.overlays.Marker.
// osmbonuspack is served by no registry reachable here; only the members the app calls are written.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * An icon drawn on the map at a geographic position. The anchor is the point of the icon that
 * sits on the position, as fractions of its width and height (0.5, 1.0 = bottom centre). A tap on
 * the icon opens the info window, if the marker has one.
 */
public class Marker extends OverlayWithIW {
    protected final MapView mMapView;
    protected GeoPoint mPosition;
    protected Drawable mIcon;
    protected Drawable mImage;
    protected float mAnchorU = 0.5f;
    protected float mAnchorV = 1.0f;

    private final Point mPositionPixels = new Point();
    private final Rect mIconRect = new Rect();

    public Marker(MapView mapView, ResourceProxy resourceProxy) {
        super(resourceProxy);
        mMapView = mapView;
        mPosition = new GeoPoint(0.0, 0.0);
        mIcon = resourceProxy.getDrawable(ResourceProxy.bitmap.marker_default);
    }

    public void setPosition(GeoPoint position) {
        mPosition = position.clone();
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /** The picture shown in the info window. */
    public void setImage(Drawable image) {
        mImage = image;
    }

    public Drawable getImage() {
        return mImage;
    }

    public void setInfoWindow(MarkerInfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    /** Opens the info window above the icon. */
    public void showInfoWindow() {
        if (mInfoWindow == null)
            return;
        int width = mIcon == null ? 0 : mIcon.getIntrinsicWidth();
        int height = mIcon == null ? 0 : mIcon.getIntrinsicHeight();
        int offsetX = (int) ((0.5f - mAnchorU) * width);
        int offsetY = (int) (-mAnchorV * height);
        mInfoWindow.open(this, mPosition, offsetX, offsetY);
    }

    /** The screen rectangle of the icon; false when there is nothing to place. */
    private boolean computeIconRect(MapView mapView) {
        if (mIcon == null || mPosition == null)
            return false;
        mapView.getProjection().toPixels(mPosition, mPositionPixels);
        int width = mIcon.getIntrinsicWidth();
        int height = mIcon.getIntrinsicHeight();
        int left = mPositionPixels.x - (int) (mAnchorU * width);
        int top = mPositionPixels.y - (int) (mAnchorV * height);
        mIconRect.set(left, top, left + width, top + height);
        return true;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || !computeIconRect(mapView))
            return;
        mIcon.setBounds(mIconRect);
        mIcon.draw(canvas);
    }

    public boolean hitTest(MotionEvent event, MapView mapView) {
        return computeIconRect(mapView) && mIconRect.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (!isEnabled() || !hitTest(event, mapView))
            return false;
        showInfoWindow();
        return true;
    }
}
