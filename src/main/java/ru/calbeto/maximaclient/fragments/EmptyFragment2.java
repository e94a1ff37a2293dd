/*
 * Inflates the empty layout as a fragment and binds nothing to it; neither the constructor nor
 * view creation does any other work.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.calbeto.maximaclient.org458.disp2.R;

public class EmptyFragment2 extends BaseFragment2
{

    public static final EmptyFragment newInstance()
    {
        EmptyFragment emptyFragment = new EmptyFragment();
        return emptyFragment;
    }

    public EmptyFragment2()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_empty, container, false);
    }
}
