/*
 * Gives a FrameLayout transparent rounded corners. Each draw renders the frame and its children
 * into an offscreen bitmap, erases the four corner areas with an alpha mask, and then copies the
 * result onto the real canvas. The mask is cached in cornerMask and rebuilt only when the canvas
 * size changes. The layout editor gets a plain draw.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class RoundedCornerFrame extends FrameLayout {
    private Paint framePaint;
	private Paint maskPaint;
	private float cornerRadius;
	private Bitmap cornerMask;
	
    public RoundedCornerFrame(Context context) {
        super(context);
		init(context, null, 0);
	}

    public RoundedCornerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
		init(context, attrs, 0);
    }   

    public RoundedCornerFrame(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
		init(context, attrs, defaultStyle);
	}

    /**
	* Создаёт маску для закругления углов рамки для отображения прозрачности.
	* @param width - Ширина маски.
	* @param height - Высота маски.
	* @return Маска для отображения прозрачности рамки.
	 */
	private Bitmap createMask(int width, int height) {
        // ALPHA_8 stores only coverage, which is all the mask needs.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);

        // Clearing the rounded rectangle leaves the mask opaque only in the four corner slivers
        // outside it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);

        return mask;
    }	
	
	private void init(Context context, AttributeSet attrs, int defaultStyle) {	
		// 2dp converted to pixels for the current density; at a density of 3.0 this gives 6px.
		cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
		
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
		
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		//Чтобы контейнер отрисовывал себя сам.
		setWillNotDraw(false);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (isInEditMode()) {
			//В редакторе разметки - обычная отрисовка.
			super.draw(canvas);
		}
		else {
			//Рисование маски.
			Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
	        super.draw(offscreenCanvas);

			// The mask is built for the current canvas size and reused while that size stays the same.
			if (cornerMask == null || cornerMask.getWidth() != canvas.getWidth() || cornerMask.getHeight() != canvas.getHeight())
				cornerMask = createMask(canvas.getWidth(), canvas.getHeight());
			
			// The mask is drawn with the CLEAR paint, erasing the offscreen pixels where the mask
			// is opaque, that is, at the corners.
			offscreenCanvas.drawBitmap(cornerMask, 0f, 0f, maskPaint);

			// The corners of the composited frame are now transparent, so whatever lies beneath
			// shows through.
			canvas.drawBitmap(offscreenBitmap, 0f, 0f, framePaint);
		}
	}
}
