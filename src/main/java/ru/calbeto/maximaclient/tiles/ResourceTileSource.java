/*
 * Supplies osmdroid's ResourceProxy from the app's Android resources, but ignores which bitmap is
 * requested: getBitmap and getDrawable both return the single ic_empty drawable. Strings are the
 * enum constant's name, which also serves as the format pattern when arguments are given.
 */
package ru.calbeto.maximaclient.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.ResourceProxy;

import ru.calbeto.maximaclient.org458.disp2.R;

public class ResourceTileSource implements ResourceProxy {

	Context context;
	int iconResId = R.drawable.ic_empty;

	public ResourceTileSource(Context context) {
		// Fails fast because every method reads resources through this context.
		if (context == null) {
			throw new IllegalArgumentException("Context is NULL");
		}
		this.context = context;
	}

	@Override
	public float getDisplayMetricsDensity() {
		return context.getResources().getDisplayMetrics().density;
	}

	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap pAgg) {
		return BitmapFactory.decodeResource(context.getResources(), iconResId);
	}

	@Override
	public Drawable getDrawable(ResourceProxy.bitmap pAgg) {
		return context.getResources().getDrawable(iconResId);
	}

	@Override
	public String getString(ResourceProxy.string pResId) {
		return pResId.name();
	}

	@Override
	public String getString(ResourceProxy.string pResId, Object... formatArgs) {
		return String.format(getString(pResId), formatArgs);
	}


}
