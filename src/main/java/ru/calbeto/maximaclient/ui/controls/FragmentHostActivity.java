package ru.calbeto.maximaclient.ui.controls;

import android.support.v4.app.Fragment;

/**
 * An activity that hosts BaseFragment2 screens. BaseFragment2 tells it when a fragment is attached
 * to it and when it is detached, so the host can adapt its toolbar and map to the shown screen.
 */
public interface FragmentHostActivity {

	void onFragmentAttached(Fragment fragment);

	void onFragmentDetached(Fragment fragment);
}
