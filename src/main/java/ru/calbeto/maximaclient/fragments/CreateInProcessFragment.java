/*
 * Shows a layout with no wired views while an order is being created, and supplies a fixed Russian
 * label as its fragment class name.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.calbeto.maximaclient.org458.disp2.R;

public class CreateInProcessFragment extends BaseFragment2 {

	public static CreateInProcessFragment newInstance() {
		return new CreateInProcessFragment();
	}

	@Override
	public String getFragmentClassName(){
		return "Новый заказ: Создание заказа...";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false, so the caller's container adds the returned view.
		View fragmentCreateInProcessView = inflater.inflate(R.layout.fragment__create_order__create_in_process, container, false);


		return fragmentCreateInProcessView;
	}
}
