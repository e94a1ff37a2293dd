/*
 * Extends TextView so that a font name given in an XML attribute is applied as the typeface,
 * loaded through FontCache. Only the constructors that take attributes run applyFont.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.calbeto.maximaclient.AttrIds;
import ru.calbeto.maximaclient.util.FontCache;
import ru.calbeto.util.StringUtils;

public class CustomTextView extends TextView {
	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context, attrs);
	}

	private void applyFont(Context context, AttributeSet attrs) {
		// Skipped in the layout editor preview, where the cache is not used.
		if (isInEditMode())
			return;
		
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, AttrIds.Styleables.CustomTextView, 0, 0);
		String fontName = styledAttrs.getString(0);
		styledAttrs.recycle();
		// A blank or missing name, or a null typeface from the cache, leaves the default typeface
		// in place.
		if (StringUtils.isBlank(fontName))
			return;
		Typeface t = FontCache.getInstance().loadTypeface(context, fontName);
		if (t == null)
			return;
		setTypeface(t);
	}	
}
