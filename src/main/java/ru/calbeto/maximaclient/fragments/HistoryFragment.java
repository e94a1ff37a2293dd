package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.calbeto.maximaclient.activeorder.MainScreen;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderNotifications;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;

/**
 * Details of the archived order picked in the archive list (MainScreen, DetailInfo). The order is
 * shown with the same fields as its archive row. A trip that may still be scored offers the rating
 * screen; closing goes back to the list.
 */
public class HistoryFragment extends BaseFragment2 {

	MainScreen archiveService;
	View rateButton;
	View rootView;

	public static HistoryFragment newInstance() {
		return new HistoryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment__archive_order_info, container, false);
		rootView = view;

		archiveService = (MainScreen) ScreenController.getInstance().findStateOfType(MainScreen.class);
		if (archiveService == null) {
			ScreenController.getInstance().refreshState((Screen) null);
			return view;
		}

		bindMainNavigation(view);

		setClickListener(view, R.id.btnClose, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDetails();
			}
		});

		rateButton = view.findViewById(R.id.btnRate);
		setClickListener(view, R.id.btnRate, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateOrder();
			}
		});

		showOrder(archiveService.getSelected());

		return view;
	}

	/**
	 * A view the layout lacks is skipped. The rate button shows only while the trip may be scored.
	 */
	private void showOrder(Order order) {
		if (order == null)
			return;

		TextView idText = (TextView) rootView.findViewById(R.id.tvId);
		if (idText != null)
			idText.setText("" + order.getIdent());

		TextView stateText = (TextView) rootView.findViewById(R.id.tvState);
		if (stateText != null)
			stateText.setText(OrderNotifications.getStateText(getResources(), order.getState(), false));

		if (order.getAddresses() != null && order.getAddresses().size() > 0) {
			setViewVisibility(rootView.findViewById(R.id.llRoute), View.VISIBLE);
			setText(R.id.tvRoute, Address.joinNames(order.getAddresses()));
		} else
			setViewVisibility(rootView.findViewById(R.id.llRoute), View.GONE);

		setText(R.id.tvCostFact, StringUtils.formatDecimal(order.getCost(), 1));

		if (!StringUtils.isBlank(order.getCreated())) {
			setViewVisibility(rootView.findViewById(R.id.llRemark), View.VISIBLE);
			setText(R.id.tvRemark, order.getCreated());
		} else
			setViewVisibility(rootView.findViewById(R.id.llRemark), View.GONE);

		// An archived order carries no contact, comment, tariff, free trip or discount.
		for (int id : new int[] { R.id.llContactInfo, R.id.llComment, R.id.llTariff, R.id.llWinTrip, R.id.llDiscount })
			setViewVisibility(rootView.findViewById(id), View.GONE);

		setViewVisibility(rateButton, order.allowScore ? View.VISIBLE : View.GONE);
	}

	private void setText(int id, String text) {
		TextView view = (TextView) rootView.findViewById(id);
		if (view != null)
			view.setText(text);
	}

	private void rateOrder() {
		try {
			archiveService.showScores();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	/**
	 * Back steps MainScreen from the details to the order list.
	 */
	private void closeDetails() {
		try {
			ScreenController.getInstance().onPause();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}
}
