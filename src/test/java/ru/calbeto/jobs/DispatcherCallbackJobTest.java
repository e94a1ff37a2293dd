package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.fragments.ActiveOrderSearchFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J20: the drawer's "call me back" asks the dispatcher (request_call) and shows the answer. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherCallbackJobTest extends ActiveOrderSteps {

	@Test
	public void dispatcherCallsBack() throws Exception {
		startWithOrder(Dispatch.CREATED);
		waitShowing(ActiveOrderSearchFragment.class);
		host.activity.findViewById(R.id.btnDrawerMakeCall).performClick();
		// dialogMessage gives "" while no dialog shows, so the wait keeps polling until the answer
		// dialog is up.
		assertTrue("answer", host.waitFor(() -> dialogMessage().equals("Оператор перезвонит вам в ближайшее время"), 20000));
		assertEquals(client.phone, host.server.dispatch.callbackRequests.get(0));
	}
}
