package ru.calbeto.maximaclient.ui.controls.wheel;

/**
 * Told whenever the current item of a wheel changes, by a drag, a fling or setCurrentItem.
 */
public interface OnWheelChangedListener {

	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
