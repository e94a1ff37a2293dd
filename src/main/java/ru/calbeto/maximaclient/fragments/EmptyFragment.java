/*
 * A fragment whose view is just the fragment_empty layout. It adds no listeners or state beyond
 * what BaseFragment2 supplies.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.calbeto.maximaclient.org458.disp2.R;

public class EmptyFragment extends BaseFragment2 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_empty, container, false);
        return v;
    }

}
