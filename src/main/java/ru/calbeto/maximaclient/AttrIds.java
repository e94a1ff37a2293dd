package ru.calbeto.maximaclient;

import ru.calbeto.maximaclient.org458.disp2.R;

/**
 * Attribute sets of the custom views, as passed to obtainStyledAttributes. The views read the
 * values by position, so element i of each array is the attr at position i of the matching
 * declare-styleable in res/values/attrs.xml.
 */
public final class AttrIds {

	private AttrIds() {
	}

	public static final class Styleables {

		private Styleables() {
		}

		/** thumb, trackColor, trackStrokeWidth, tickRadius, labelColor, labelSize, showLabels. */
		public static final int[] CustomSlider = R.styleable.CustomSlider;

		/** caption, onText, offText, textSize. */
		public static final int[] CustomSwitch = R.styleable.CustomSwitch;

		/** fontName. */
		public static final int[] CustomTextView = R.styleable.CustomTextView;
	}
}
