package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.fragments.ActivationPinFragment;
import ru.calbeto.maximaclient.org458.disp2.R;

/** J2: activation with the code of the SMS, after asking for it again. */
@RunWith(RobolectricTestRunner.class)
public class ActivationPinJobTest extends RegistrationSteps {

	@Test
	public void j2ActivatesWithTheSmsCode() throws Exception {
		start(null);
		ActivationPinFragment pin = registerPhone();
		submitCode(pin, "");
		host.idle(100);
		assertEquals(host.activity.getString(R.string.activation_code_code_is_empty), dialogText());

		// Cleared so that the containsKey check below can only pass on a code sent after the
		// request-again tap.
		host.server.dispatch.sentCodes.clear();
		pin.getView().findViewById(R.id.textRequestAgain).performClick();
		String repeated = host.activity.getString(R.string.activation_code_repeated);
		assertTrue("code sent again", host.waitFor(() -> repeated.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(host.server.dispatch.sentCodes.containsKey(PHONE));

		submitCode(shown(ActivationPinFragment.class), host.server.dispatch.sentCodes.get(PHONE));
		assertTrue("activated", host.waitFor(() -> ClientProfile.getInstance().isRegistered(), 10000));
		assertEquals(PHONE, host.server.dispatch.clientsByUid.get(ClientProfile.getInstance().getUid()).phone);
		// The drawer text changes only after activation has been handled, so it is polled for up
		// to 5 s.
		assertTrue("drawer shows the phone", host.waitFor(() -> PHONE.equals(text(R.id.tvDrawerContactPhone)), 5000));
	}
}
