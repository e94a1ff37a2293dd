package ru.calbeto.maximaclient.ui.controls.wheel;

/**
 * Told when the user starts moving a wheel and when the wheel has come to rest on an item.
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(AbstractWheel wheel);

	void onScrollingFinished(AbstractWheel wheel);
}
