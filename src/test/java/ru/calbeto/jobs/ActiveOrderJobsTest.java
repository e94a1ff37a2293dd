package ru.calbeto.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.ActiveOrderSearchFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J17: the app finds the client's order at start and follows the car search until the dispatcher cancels it. */
@RunWith(RobolectricTestRunner.class)
public class ActiveOrderJobsTest extends ActiveOrderSteps {

	@Test
	public void carSearchIsFollowedUntilTheDispatcherCancels() throws Exception {
		startWithOrder(Dispatch.CREATED);
		waitShowing(ActiveOrderSearchFragment.class);
		assertTrue(host.shownTexts().contains("Тверская улица, 7"));
		assertTrue(host.shownTexts().contains("улица Арбат, 24"));
		assertTrue("crews asked", host.waitFor(() -> calls("request_crews_info") > 0, 30000));

		// the car search polls seldom for a while: the orders list reads the cancel first (twice, so its answer is in)
		AppConfig.orderTrackIntervalSec = 600;
		host.server.dispatch.cancel(order, "", 0);
		int listed = calls("orders_list");
		assertTrue("listed", host.waitFor(() -> calls("orders_list") > listed + 1, 80000));
		AppConfig.orderTrackIntervalSec = 15;
		assertTrue("cancel shown", host.waitFor(() -> toastIs(text(R.string.order_canceled)), 40000));
		assertFalse(showing(ActiveOrderSearchFragment.class));
	}
}
