package ru.calbeto.maximaclient.ui.controls.wheel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Items of a wheel. Each item is a view inflated from the item resource (a plain TextView when no
 * resource is set) whose text view (the item text resource, or the root itself) shows
 * getItemText(index).
 */
public class WheelArrayAdapter<T> {

	protected final Context context;
	protected final LayoutInflater inflater;
	private final List<T> items;

	/** Layout of an item; 0 means a TextView built in code. */
	protected int itemResourceId;
	/** Id of the TextView inside the item layout; 0 means the item root is the TextView. */
	protected int itemTextResourceId;

	private boolean emptyItemEnabled;

	public WheelArrayAdapter(Context context, T[] items) {
		this(context, Arrays.asList(items));
	}

	protected WheelArrayAdapter(Context context, List<T> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.size();
	}

	public CharSequence getItemText(int index) {
		T item = items.get(index);
		if (item instanceof CharSequence)
			return (CharSequence) item;
		return item == null ? "" : item.toString();
	}

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/**
	 * With empty items enabled, the rows before the first and after the last item (and the whole
	 * wheel while there are no items) are drawn as items with no text.
	 */
	public void setEmptyItemEnabled(boolean enabled) {
		this.emptyItemEnabled = enabled;
	}

	public boolean isEmptyItemEnabled() {
		return emptyItemEnabled;
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : createItemView(parent);
		TextView textView = findTextView(view);
		if (textView != null)
			textView.setText(getItemText(index));
		return view;
	}

	public View getEmptyItem(View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : createItemView(parent);
		TextView textView = findTextView(view);
		if (textView != null)
			textView.setText("");
		return view;
	}

	private View createItemView(ViewGroup parent) {
		if (itemResourceId != 0)
			return inflater.inflate(itemResourceId, parent, false);

		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setTextColor(0xFF101010);
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		view.setLines(1);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	private TextView findTextView(View view) {
		if (itemTextResourceId != 0) {
			View text = view.findViewById(itemTextResourceId);
			if (text instanceof TextView)
				return (TextView) text;
		}
		return view instanceof TextView ? (TextView) view : null;
	}
}
