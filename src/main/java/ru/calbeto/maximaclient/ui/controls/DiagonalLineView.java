/*
 * Draws a TextView as usual and then a straight line from its top-left to its bottom-right corner.
 * Every constructor runs init, which reads the line colour and stroke width from resources.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.calbeto.maximaclient.org458.disp2.R;

public class DiagonalLineView extends TextView {
	private Paint linePaint;
	private int lineColor;

    public DiagonalLineView(Context context) {
        super(context);
		init(context);
    }

    public DiagonalLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
		init(context);
    }   

    public DiagonalLineView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
		init(context);
    }
	
	private void init(Context context) {
		Resources r = context.getResources();
		// Colour and width come from shared resources, so every instance looks the same regardless
		// of XML attributes.
		lineColor = r.getColor(R.color.common_foreground_color);
		
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(lineColor);
		linePaint.setStrokeWidth(r.getDimension(R.dimen.diagonal_line_width));
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
		// Drawn after super.onDraw, so the line lies over the text and spans the view's current
		// width and height.
		canvas.drawLine(0, 0, this.getWidth(), this.getHeight(), linePaint);
    }	
}
