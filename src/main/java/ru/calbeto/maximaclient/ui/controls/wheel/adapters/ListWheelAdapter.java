package ru.calbeto.maximaclient.ui.controls.wheel.adapters;

import android.content.Context;

import java.util.List;

/**
 * Wheel items taken from a list; the list is read as it is when the wheel draws.
 */
public class ListWheelAdapter<T> extends WheelArrayAdapter<T> {

	public ListWheelAdapter(Context context, List<T> items) {
		super(context, items);
	}
}
