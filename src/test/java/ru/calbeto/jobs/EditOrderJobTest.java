package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.fragments.ActiveOrderSearchFragment;
import ru.calbeto.maximaclient.fragments.AddressFromConfirmFragment;
import ru.calbeto.maximaclient.fragments.OrderSummaryFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J23: edit the order (edit_order__start), change the pickup's comment on the edit screens, send it (edit_order__complited). */
@RunWith(RobolectricTestRunner.class)
public class EditOrderJobTest extends ActiveOrderSteps {

	@Test
	public void orderIsEdited() throws Exception {
		startWithOrder(Dispatch.CREATED);
		waitShowing(ActiveOrderSearchFragment.class);
		view(R.id.edit_order_button).performClick();
		host.idle(200);
		// Editing starts only once the dialog's positive button confirms it; the order's editing
		// flag must be set by then.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitShowing(OrderSummaryFragment.class);
		assertTrue(order.editing);
		view(R.id.editItemFrom).performClick();
		waitShowing(AddressFromConfirmFragment.class);
		((EditText) view(R.id.comment)).setText("у второго подъезда");
		view(R.id.btnNext).performClick();
		waitShowing(OrderSummaryFragment.class);
		view(R.id.btnNext).performClick();
		// Both conditions are needed: the server must have received the edit and the app must have
		// left edit mode, within 20 s.
		assertTrue("edited", host.waitFor(() -> calls("edit_order__complited") > 0 && !order.editing, 20000));
		// Address 0 is the pickup, the one opened with editItemFrom.
		assertEquals("у второго подъезда", order.addresses.get(0).optString("comment"));
		waitShowing(ActiveOrderSearchFragment.class);
	}
}
