package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.fragments.ActiveOrderFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J19: when the dispatcher allows direct calls (call_to_driver_mode 1) the call button dials the driver. */
@RunWith(RobolectricTestRunner.class)
public class DriverDirectDialJobTest extends ActiveOrderSteps {

	@Test
	public void driverIsDialledDirectlyWhenTheDispatcherAllows() throws Exception {
		startWithOrder(Dispatch.LEAVE, h -> h.server.callToDriverMode = 1);
		waitShowing(ActiveOrderFragment.class);
		// The tap waits until the app has requested get_app at least once, which the test labels
		// settings, so the mode set on the server has had a chance to reach the app.
		assertTrue("settings", host.waitFor(() -> calls("get_app") > 0, 20000));
		host.idle(500);
		view(R.id.call).performClick();
		host.idle(200);
		Intent dial = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// The data must be "tel:" ending in at least seven digits, so "tel:+79161234567" passes.
		assertTrue(dial.getDataString(), dial.getDataString().matches("tel:.*[0-9]{7,}"));
		assertEquals(0, calls("request_drver_call"));
	}
}
