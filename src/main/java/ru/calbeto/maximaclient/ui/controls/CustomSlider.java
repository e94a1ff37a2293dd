/*
 * Shows a horizontal row of evenly spaced ticks joined by a line, with a draggable thumb drawable
 * and, optionally, the label of the selected tick drawn above them. onMeasure sets the width,
 * intervalSpacing and centerX, and onDraw and onTouchEvent both place ticks from those values, so
 * a measure pass has to come before any drawing or touch handling. A drag starts only on the
 * thumb. While it moves, the finger offset is mapped to the nearest tick and reported through
 * onIntervalChanged. On release, that tick becomes the committed position and onPositionChanged is
 * reported.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.calbeto.maximaclient.AttrIds;

public class CustomSlider extends View {
	/**
	 * One label per tick; setIntervals keeps intervalCount equal to its length, or 0 when it is
	 * null.
	 */
	private String[] intervals;
	private int intervalCount;
	/**
	 * Pixel distance between adjacent ticks, recomputed by every onMeasure; drawing and the touch
	 * zone lookup both depend on it.
	 */
	private float intervalSpacing;
    SliderListener listener;

    private float centerX;                      //Координата центра элемента по X (точка отсчёта при позиционировании).
    private float originX;                      //Минимальная координата точки при позиционировании кнопки ручки.
    private float trackEnd;                     //Координата конца координатной оси.
    int trackWidth;                             //Длина координатной оси ползунка.
    int measuredHeight;

    /**
     * Vertical gap in pixels between the label strip and the thumb, added to every Y offset when
     * labels are shown.
     */
    float labelGap = 5;
    /**
     * Height of the label text from the font metrics (|ascent| + |descent|), used both as the text
     * baseline and as the height of the strip above the thumb.
     */
    float labelHeight;

    Drawable thumb;
    int thumbHeight;
    float thumbWidth;
    int trackColor;
    float trackStrokeWidth;
    float tickRadius;
    Paint trackPaint;
    Paint labelPaint;
    int labelColor;
    float labelSize;
    boolean showLabels;

    //При драге.
    boolean dragging;
    /**
     * Finger X at ACTION_DOWN; lastX minus downX is the drag offset, which onDraw and the zone
     * lookup both use.
     */
    private float downX;
    /**
     * Committed tick index; dragPosition is the tick under the finger and replaces it only on
     * ACTION_UP.
     */
    int position;
    int dragPosition;
    private float lastX;


	public CustomSlider(Context context, AttributeSet attrs) {
		super(context, attrs);

		// If reading the styled attributes throws, the stack trace is printed and any fields not
		// yet assigned keep their Java defaults.
		try {
			TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleables.CustomSlider);
            thumb = a.getDrawable(0);
			thumbHeight = thumb.getIntrinsicHeight();
			thumbWidth = thumb.getIntrinsicWidth();
            trackColor = a.getColor(1, Color.TRANSPARENT);
            trackStrokeWidth = a.getDimension(2, 0);
            tickRadius = a.getDimension(3, 0);
			labelColor = a.getColor(4, Color.BLACK);
			labelSize = a.getDimension(5, 30);
			showLabels = a.getBoolean(6, false);
			a.recycle();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

        trackPaint = new Paint();
        trackPaint.setColor(trackColor);
        trackPaint.setStrokeWidth(trackStrokeWidth);

		labelPaint = new Paint();
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setColor(labelColor);
		labelPaint.setTextSize(labelSize);
		Paint.FontMetrics metrics = labelPaint.getFontMetrics();
		labelHeight =  Math.abs(metrics.ascent) + Math.abs(metrics.descent);

        setIntervals(new String[] { "Первый", "Второй", "Третий", "Первый", "Второй", "Третий", "Первый", "Второй", "Третий", "Первый", "Второй", "Третий", "Первый", "Второй","Третий", "Первый", "Второй", "Третий", "Первый", "Второй", "Третий",
                 "Второй", "Третий", "Первый", "Второй", "Третий", "Первый", "Второй", "Третий", "Первый", "Второй", "Третий"});
		// Runs before any listener can be attached, so no onPositionChanged callback fires for
		// this initial index.
		setPosition(15);
	}

    public int getCurrentPosition() {
        return position;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// During a drag the label follows the tick under the finger, but the thumb is placed from
		// the committed position plus the raw finger offset, so it moves smoothly instead of
		// jumping between ticks.
		int paintPosition = dragging ? dragPosition : position;
		if (showLabels) {
			String label = intervals[paintPosition];
			Rect bounds = new Rect();
			labelPaint.getTextBounds(label, 0, label.length(), bounds);
			float labelWidth = Math.abs(bounds.left + bounds.width());
			canvas.drawText(label, (trackWidth - labelWidth) / 2, labelHeight, labelPaint);
		}

        //Ручка центрируется на делении, поэтому позиции сдвинуты на половину её ширины.
        float drawDx = dragging ? lastX - downX : 0;
		// The ticks span intervalSpacing * (intervalCount - 1), centred on centerX; xLeft and
		// xRight are the thumb's left edge when it is centred on the first or last tick. Example:
		// width 300, thumb 40, 6 ticks gives spacing 52, ticks from 20 to 280, xLeft 0 and xRight
		// 260.
		float xLeft = centerX - (intervalSpacing * (intervalCount - 1)) / 2 - thumbWidth / 2;
		float xRight = centerX + (intervalSpacing * (intervalCount - 1)) / 2 - thumbWidth / 2;
		float xOn = centerX - (intervalSpacing * (intervalCount - 1)) / 2 + intervalSpacing * position;
        float xOnAdj = drawDx + xOn - thumbWidth / 2;
        // Clamps the thumb so that a drag cannot carry it past the first or last tick.
        float xOnLimit = xOnAdj < xLeft ? xLeft : (xOnAdj > xRight ? xRight : xOnAdj);

		// The track runs through the thumb's vertical middle, below the label strip when labels
		// are shown; the label offset is truncated to an int first.
		float trackY = (int) (showLabels ? labelHeight + labelGap : 0) + thumbHeight / 2;
		float trackLimitXLeft = centerX - (intervalSpacing * (intervalCount - 1)) / 2;
		for (int i = 0; i < intervalCount; i++)
			canvas.drawCircle(trackLimitXLeft + intervalSpacing * i, trackY, tickRadius, trackPaint);

        float trackStartLimit = centerX - (intervalSpacing * (intervalCount - 1)) / 2;
		float trackStart = trackStartLimit;
		float trackEnd = centerX + (intervalSpacing * (intervalCount - 1)) / 2;
		// Keeps the line end at least half a thumb from the right edge; in the example above both
		// values are 280.
		trackEnd = Math.min(trackWidth - (thumbWidth / 2), trackEnd);
		canvas.drawLine(trackStart, trackY, trackEnd, trackY, trackPaint);

		int thumbY = (int) ( (showLabels ? labelGap + labelHeight : 0) );
		// These bounds are also the hit area tested on ACTION_DOWN, so the thumb can be grabbed
		// only after it has been drawn once.
		thumb.setBounds((int) xOnLimit, thumbY, (int) (xOnLimit + thumbWidth), thumbY + thumbHeight);
		thumb.draw(canvas);
	}


    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//Расчёт рекомендуемых размеров.
		int width = (int) Math.max(thumbWidth, (thumbWidth + (thumbWidth * 0.5) * (intervalCount <= 1 ? 1 : intervalCount - 1)));

		if (showLabels) {
			Rect bounds = new Rect();
			String label = intervals[position];
			labelPaint.getTextBounds(label, 0, label.length(), bounds);
			float labelWidth = Math.abs(bounds.left + bounds.width());

			// Only the committed position's label is measured, so a wider label reached by
			// dragging widens the view only after the requestLayout on release.
			width = labelWidth > width ? (int) labelWidth : width;
		}

		int height = (int) (thumbHeight + (showLabels ? labelGap + labelHeight : 0));

		//Корректировка размеров, если при измерении указан режим отличный от MeasureSpec.EXACTLY:
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, widthSize);
		}

		// Example: width 120, thumb 40, 5 ticks gives (120 - 40) / 4 = 20. The max keeps the
		// spacing at 0 when the view is narrower than the thumb.
		intervalSpacing = Math.max(0, (width - thumbWidth) / (intervalCount <= 1 ? 1 : intervalCount - 1));	//Расчёт расстояния между интервалами.

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, heightSize);
		}
		measuredHeight = height;

		//Сохранение граничных точек трека.
		trackWidth = width;
		// Integer division, so an odd width such as 301 gives a centerX of 150.
		centerX = trackWidth / 2;
		originX = 0;
		trackEnd = trackWidth;

		setMeasuredDimension(width, height);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
                // A drag begins only when the touch lands inside the thumb bounds from the last
                // onDraw; otherwise the event is passed on to View.onTouchEvent.
                dragging = thumb.getBounds().contains((int) event.getX(), (int) event.getY());
                dragPosition = position;
                handled = dragging;
                if (handled) {
                    downX = event.getX();
                    lastX = downX;
                    thumb.setState(PRESSED_STATE_SET);
				}
				break;

			case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    break;

                lastX = event.getX();

                //Координата ручки с учётом смещения пальца.
                float intervalStart = ((thumbWidth / 2) + (intervalSpacing * position));
                float dragCoord = intervalStart + (lastX - downX);

                // Stays 0 when no zone matches, which covers drags left of the first zone; the
                // check after the loop sends drags past the last zone to the last index.
                int detectedPosition = 0;
                for (int i = 0; i < intervalCount; i++) {
                    // Zone i spans half a spacing on either side of tick i. With thumb 40 and
                    // spacing 52, tick 2 sits at 124 and owns [98, 150).
                    float inStart = ((thumbWidth / 2) + (intervalSpacing * (i - 0.5f)));
                    float inEnd = ((thumbWidth / 2) + (intervalSpacing * (i + 0.5f)));
                    if (inEnd > dragCoord && inStart <= dragCoord) {
                        detectedPosition = i;
                        break;
                    }
                }

                //Обработка последней зоны, для которой end > dragCoord будет ложью.
                if (detectedPosition == 0 && ((thumbWidth / 2) + (intervalSpacing * (intervalCount - 0.5f))) <= dragCoord)
                    detectedPosition = intervalCount - 1;

                // Reports only changes of zone, not every move event, together with the label of
                // the new zone.
                if (detectedPosition != dragPosition) {
                    dragPosition = detectedPosition;
                    if (listener != null)
                        listener.onIntervalChanged(this, dragPosition, intervals[dragPosition]);
                }
                handled = true;
                break;

			case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // CANCEL also restores the thumb's normal drawable state, while OUTSIDE below
                    // only ends the drag.
                    thumb.setState(EMPTY_STATE_SET);
                    handled = true;
				}
				break;

			case MotionEvent.ACTION_OUTSIDE:
                if (dragging) {
                    dragging = false;
                    handled = true;
				}
				break;

			case MotionEvent.ACTION_UP:
                if (!dragging)
                    break;

                dragging = false;
                handled = true;
                //Запрос на смену позиции.
                thumb.setState(EMPTY_STATE_SET);
                // Position is updated before onPositionChanged, so the listener sees the new value
                // through getCurrentPosition. requestLayout follows because the preferred width
                // depends on the committed label.
                if (position != dragPosition) {
                    if (listener != null) {
                        int fromPosition = position;
                        position = dragPosition;
                        listener.onPositionChanged(this, fromPosition, position);
                    }
                    else
                        position = dragPosition;

                    requestLayout();
                }
				break;
		}

		// Events handled here trigger a redraw and are consumed.
		if (handled)
			invalidate();
		else
			return super.onTouchEvent(event);

		return true;
	}


	public void setIntervals(String[] values) {
		// No layout or redraw is requested here, so intervalSpacing keeps its old value until the
		// next measure pass.
		intervals = values;
		intervalCount = (intervals == null) ? 0 : intervals.length;
	}


	public void setPosition(int newPosition) {
		int lastPosition = position;
		// Stored without a redraw. When labels are shown, onDraw indexes intervals with this
		// value, so it must lie in 0..intervalCount-1. The listener is notified even if the value
		// is unchanged.
		position = newPosition;
		if (listener != null)
			listener.onPositionChanged(this, lastPosition, position);
	}

	/**
	 * Sets the listener to be called when the slider position or the
	 * dragged interval changes.
	 * 
	 * @param listener
	 *            The listener to attach to this slider.
	 */
	public final void setSliderListener(SliderListener listener) {
		this.listener = listener;
	}

	
	/**
	 * onPositionChanged fires on a committed change, from a release or from setPosition;
	 * onIntervalChanged fires during a drag each time the finger enters another tick's zone.
	 */
	public interface SliderListener {
		public void onPositionChanged(CustomSlider slider, int fromPosition, int toPosition);
        public void onIntervalChanged(CustomSlider slider, int toPosition, String toValue);
	}
}
