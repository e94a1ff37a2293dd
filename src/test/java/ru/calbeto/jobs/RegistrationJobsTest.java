package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.calbeto.maximaclient.fragments.ActivationPinFragment;
import ru.calbeto.maximaclient.fragments.RegisterPhoneFragment;
import ru.calbeto.maximaclient.org458.disp2.R;

/** J1: the phone registered from the drawer; the server sends the code. (J2–J6, J45: the *JobTest classes beside it.) */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest extends RegistrationSteps {

	@Test
	public void j1RegistersThePhone() throws Exception {
		start(null);
		host.activity.findViewById(R.id.btnDrawerRegister).performClick();
		RegisterPhoneFragment form = shown(RegisterPhoneFragment.class);
		form.getView().findViewById(R.id.btnReady).performClick();
		// The short idle lets the dialog appear before its text is read; dialogText returns null
		// if no dialog is showing, and then the assertEquals fails.
		host.idle(100);
		assertEquals(host.activity.getString(R.string.activation_phone_is_empty), dialogText());
		assertTrue(host.server.dispatch.sentCodes.isEmpty());

		submitPhone();
		shown(ActivationPinFragment.class);
		assertTrue("SMS sent", host.server.dispatch.sentCodes.containsKey(PHONE));
		assertTrue(host.shownTexts().contains(PHONE));

		host.activity.findViewById(R.id.btnDrawerRegister).performClick();
		host.idle(100);
		assertEquals(host.activity.getString(R.string.complite_register_process_first), ShadowToast.getTextOfLatestToast());
	}
}
