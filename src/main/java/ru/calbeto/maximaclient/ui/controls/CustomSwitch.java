/*
 * Builds a two-option toggle from the custom_switch layout, filling a caption and on/off button
 * texts from styled attributes. The on flag and the selected state of the two TextViews always
 * mirror each other: onClick keeps them in step and notifies SwitchListener only on a real change,
 * while setOn changes them silently. The initial state is on.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calbeto.maximaclient.AttrIds;
import ru.calbeto.maximaclient.org458.disp2.R;

public class CustomSwitch extends LinearLayout implements View.OnClickListener {
	TextView onButton;
	TextView offButton;
	SwitchListener listener;
	boolean on;

	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflates custom_switch with this layout as root, so the caption and both buttons found
		// below are children of this view.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		layoutInflater.inflate(R.layout.custom_switch, this, true);		
		
		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleables.CustomSwitch, 0, 0);
		float textSize = a.getDimension(3, 0);	//Размер текста подписи.
		CharSequence caption = a.getText(0);
		CharSequence onText = a.getText(1);
		CharSequence offText = a.getText(2);
		a.recycle();
		TextView tvCaption = (TextView) findViewById(R.id.tvCaption);
		tvCaption.setText(caption);
		tvCaption.setTextSize(textSize);
		
		//Параметры кнопки включения режима.
		onButton = (TextView) findViewById(R.id.btnOn);
		onButton.setText(onText);
		onButton.setOnClickListener(this);
		// Returning false leaves any editor action to the default TextView handling.
		onButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	return false;
	        }
	    });		
		
		//Параметры кнопки отключения режима.
		offButton = (TextView) findViewById(R.id.btnOff);
		offButton.setText(offText);
		offButton.setOnClickListener(this);

		//Начальное состояние: включено.
		onButton.setSelected(true);
		offButton.setSelected(false);
		on = true;
	}			
    
	@Override
	public void onClick(View v) {
		if (v == onButton) {
			// A click on the side that is already selected returns early, so the listener hears
			// only real changes.
			if (onButton.isSelected() && on)
				return;
			on = true;
			onButton.setSelected(true);
			offButton.setSelected(false);
		} else if (v == offButton) {
			// Same early return for the off side, keyed on the on flag as well as on the
			// selection.
			if (offButton.isSelected() && !on)
				return;
			on = false;
			onButton.setSelected(false);
			offButton.setSelected(true);
		}
		
		// Called with the new state after both buttons' selection has been updated.
		if (listener != null)
			listener.onSwitched(on);
	}

	
	
	/**
	 * Sets the listener to be called when the switch is toggled.
	 * 
	 * @param listener
	 *            The listener to attach to this layout.
	 */
	public void setCustomSwitchListener(SwitchListener listener) {
		this.listener = listener;
	}

	
	/**
	 * Устанавливает переключатель в заданное положение (включен/выключен).
	 * @param on - true, если положение переключателя - включен.
	 */
	public void setOn(boolean on) {	
		// Changes state and selection without calling the listener, unlike a click.
		this.on = on;
		onButton.setSelected(on);
		offButton.setSelected(!on);
	}
	
	public interface SwitchListener {
		public void onSwitched(boolean switchedOn);
	}	
}
