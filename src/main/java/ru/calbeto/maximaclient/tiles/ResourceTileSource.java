package ru.calbeto.maximaclient.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.b_2;

import ru.calbeto.maximaclient.org458.disp2.R;

/**
 * Serves the same drawable, iconResId, for every request; the argument passed to each getter never
 * affects the result.
 */
public class ResourceTileSource implements b_2 {

	Context context;
	int iconResId = R.drawable.ic_empty;

	public ResourceTileSource(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context is NULL");
		}
		this.context = context;
	}

	@Override
	public float a() {
		return context.getResources().getDisplayMetrics().density;
	}

	@Override
	public Bitmap a(b_2.a_2 pAgg) {
		return BitmapFactory.decodeResource(context.getResources(), iconResId);
	}

	@Override
	public Drawable b(b_2.a_2 pAgg) {
		return context.getResources().getDrawable(iconResId);
	}


}
