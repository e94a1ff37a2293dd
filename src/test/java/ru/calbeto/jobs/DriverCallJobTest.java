/*
 * Starts with a car on its way and taps the call button twice, first online and then with no
 * active network, reading the dialog each time. The count of request_drver_call calls shows that
 * the second tap never reached the server.
 */
package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.fragments.ActiveOrderFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J19: with the dispatcher's default setting (no direct calls) the driver is asked through the dispatcher; offline, it says so. */
@RunWith(RobolectricTestRunner.class)
public class DriverCallJobTest extends ActiveOrderSteps {

	@Test
	public void driverIsCalledThroughTheDispatcher() throws Exception {
		startWithOrder(Dispatch.LEAVE);
		waitShowing(ActiveOrderFragment.class);
		view(R.id.call).performClick();
		// The dialog says the driver will call back only after the app has sent exactly one
		// request_drver_call.
		assertTrue("asked", host.waitFor(() -> dialogMessage().equals(text(R.string.request_callback_waiting_callback_for_driver)), 20000));
		assertEquals(1, calls("request_drver_call"));
		// Closes the answer dialog, so the next dialogMessage reads the offline one.
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With null active network info the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		view(R.id.call).performClick();
		// The expected message is the failure format filled with the no-connection text.
		String failed = String.format(text(R.string.request_driver_call_fail), text(R.string.error_no_connection));
		assertTrue("no network", host.waitFor(() -> dialogMessage().equals(failed), 10000));
		// Still one: the offline tap made no server call.
		assertEquals(1, calls("request_drver_call"));
	}
}
