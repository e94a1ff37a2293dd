package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.fragments.ActiveOrderFragment;
import ru.calbeto.maximaclient.fragments.ActiveOrderSearchFragment;
import ru.calbeto.maximaclient.fragments.OrdersFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J27 the list of current orders, J46 an order opened from its notification: a client with two active orders. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrdersJobsTest extends ActiveOrderSteps {

	/**
	 * An earlier order whose car is on its way (the app shows it first) and {@code order}, still searching for a car;
	 * the earlier one is made for the same phone, which the stand-in keeps as one client.
	 */
	private void startWithTwoOrders() throws Exception {
		startWithOrder(Dispatch.CREATED, h -> {
			try {
				h.server.dispatch.advance(h.server.dispatch.create(h.registeredClient("+79161230013").uid, AppHost.route()).id,
						Dispatch.LEAVE);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		waitShowing(ActiveOrderFragment.class);
	}

	@Test
	@Config(instrumentedPackages = "fresh.j27")
	public void j27MyOrdersListsBothAndOpensTheOther() throws Exception {
		startWithTwoOrders();
		View myOrders = host.activity.findViewById(R.id.btnDrawerOrders);
		assertEquals(View.VISIBLE, myOrders.getVisibility());
		myOrders.performClick();
		waitShowing(OrdersFragment.class);
		ListView list = (ListView) view(R.id.list);
		assertEquals(2, list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			if (((Order) list.getItemAtPosition(i)).getIdent().tripId == order.id) {
				list.performItemClick(null, i, i);
			}
		}
		waitShowing(ActiveOrderSearchFragment.class);
	}

	@Test
	@Config(instrumentedPackages = "fresh.j46")
	public void j46NotificationOpensItsOrder() throws Exception {
		startWithTwoOrders();
		host.controller.newIntent(new Intent(host.activity, MainActivityOsmNew.class)
				.putExtra("EXTRA_PARAM__OPEN_ORDER_INFO", "1:1:" + order.id));
		waitShowing(ActiveOrderSearchFragment.class);
	}
}
