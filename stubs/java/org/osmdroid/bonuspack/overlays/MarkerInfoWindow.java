// Stand-in for osmbonuspack 5.x (built on osmdroid 4.x): org.osmdroid.bonuspack.overlays.MarkerInfoWindow.
// osmbonuspack is served by no registry reachable here; only what the app needs is written.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.views.MapView;

/**
 * The bubble of a Marker. The layout's views are found by their names, as the library does:
 * bubble_title, bubble_description, bubble_subdescription (TextViews) and bubble_image (ImageView).
 * A view the layout lacks is skipped.
 */
public class MarkerInfoWindow extends InfoWindow {
    private final int mTitleId;
    private final int mDescriptionId;
    private final int mSubDescriptionId;
    private final int mImageId;

    public MarkerInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
        Context context = mapView.getContext();
        mTitleId = idByName(context, "bubble_title");
        mDescriptionId = idByName(context, "bubble_description");
        mSubDescriptionId = idByName(context, "bubble_subdescription");
        mImageId = idByName(context, "bubble_image");
    }

    private static int idByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private View find(int id) {
        return id == 0 ? null : mView.findViewById(id);
    }

    @Override
    public void onOpen(Object item) {
        if (!(item instanceof OverlayWithIW))
            return;
        OverlayWithIW overlay = (OverlayWithIW) item;

        View title = find(mTitleId);
        if (title instanceof TextView)
            ((TextView) title).setText(overlay.getTitle() == null ? "" : overlay.getTitle());

        View description = find(mDescriptionId);
        if (description instanceof TextView)
            ((TextView) description).setText(overlay.getSnippet() == null ? "" : overlay.getSnippet());

        View subDescription = find(mSubDescriptionId);
        if (subDescription instanceof TextView) {
            String text = overlay.getSubDescription();
            if (text == null || text.isEmpty()) {
                subDescription.setVisibility(View.GONE);
            } else {
                ((TextView) subDescription).setText(text);
                subDescription.setVisibility(View.VISIBLE);
            }
        }

        View image = find(mImageId);
        if (image instanceof ImageView) {
            Drawable drawable = item instanceof Marker ? ((Marker) item).getImage() : null;
            if (drawable == null) {
                image.setVisibility(View.GONE);
            } else {
                ((ImageView) image).setImageDrawable(drawable);
                image.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClose() {
    }
}
