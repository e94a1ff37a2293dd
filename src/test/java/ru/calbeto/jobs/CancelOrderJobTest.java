package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.fragments.ActiveOrderSearchFragment;
import ru.calbeto.maximaclient.fragments.CancelOrderReasonFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J24: cancel, pick a reason from the dispatcher's list, the order is cancelled with it and its screen closes. */
@RunWith(RobolectricTestRunner.class)
public class CancelOrderJobTest extends ActiveOrderSteps {

	@Test
	public void orderIsCancelledWithAReason() throws Exception {
		startWithOrder(Dispatch.CREATED);
		waitShowing(ActiveOrderSearchFragment.class);
		view(R.id.btnMain).performClick();
		// Lets the confirmation dialog appear, since pressDialog presses a button on whatever
		// dialog is latest.
		host.idle(200);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitShowing(CancelOrderReasonFragment.class);
		assertTrue(host.shownTexts().contains(text(R.string.active_order__cancel__other_reason)));
		ViewGroup list = (ViewGroup) view(R.id.listOfReasons);
		// Row 1 of the dispatcher's list is expected to be "Изменились планы", as the assertion
		// below checks.
		list.getChildAt(1).performClick();
		assertTrue("cancelled", host.waitFor(() -> order.state == Dispatch.CANCELED, 20000));
		assertEquals("Изменились планы", order.cancelReason);
		assertTrue("closed", host.waitFor(() -> !showing(CancelOrderReasonFragment.class), 20000));
	}
}
