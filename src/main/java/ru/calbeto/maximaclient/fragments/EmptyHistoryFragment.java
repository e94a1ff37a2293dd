/*
 * Placeholder screen for an empty history: it inflates the shared empty layout and binds only the
 * main navigation.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;

public class EmptyHistoryFragment extends BaseFragment2 {

    public static EmptyHistoryFragment newInstance() {
        return new EmptyHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_empty, container, false);

        bindMainNavigation( root );

        return root;
    }

    /**
     * Main navigation here only calls ScreenController.onPause; any exception is passed to
     * ErrorReporter with the host activity instead of being thrown.
     */
    @Override
    protected void navigateToMain() {
        try {
            ScreenController.getInstance().onPause();
        } catch( Exception e ) {
            ErrorReporter.report( getActivity(), e );
        }
    }
}
