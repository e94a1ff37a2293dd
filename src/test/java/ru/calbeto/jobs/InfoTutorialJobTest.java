package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.ActivationPinFragment;
import ru.calbeto.maximaclient.fragments.AddressFromMapFragment;
import ru.calbeto.maximaclient.fragments.AddressSearchFromFragment;
import ru.calbeto.maximaclient.fragments.RegisterPhoneFragment;
import ru.calbeto.maximaclient.fragments.TutorialFragment;
import ru.calbeto.maximaclient.org458.disp2.R;

/**
 * J38, in a class (a JVM) of its own: activation goes through the app's screen stack, which the app keeps in
 * singletons as long as the process lives.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTutorialJobTest {

	private AppHost host;

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
	}

	private Fragment shown() {
		return host.activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * J38: the tutorial follows activation only in the extended mode (p_s); without it, activation leaves the new-order
	 * screen in charge: its "find" opens the address search.
	 */
	@Test
	public void activationLeadsToTheTutorialOnlyInExtendedMode() throws Exception {
		host = new AppHost();
		assertTrue("connected", host.waitFor(() -> host.server.address().equals(AppConfig.currentAddress), 15000));
		host.activity.findViewById(R.id.btnDrawerRegister).performClick();
		assertTrue(host.waitFor(() -> shown() instanceof RegisterPhoneFragment && shown().getView() != null, 5000));
		((EditText) shown().getView().findViewById(R.id.etActivationCode)).setText("9161112233");
		shown().getView().findViewById(R.id.btnReady).performClick();
		assertTrue(host.waitFor(() -> shown() instanceof ActivationPinFragment && shown().getView() != null, 10000));
		((EditText) shown().getView().findViewById(R.id.etActivationCode)).setText(host.server.dispatch.sentCodes.get("+79161112233"));
		shown().getView().findViewById(R.id.confirm).performClick();
		assertTrue("activated", host.waitFor(() -> !host.server.dispatch.clientsByUid.isEmpty() && !(shown() instanceof ActivationPinFragment), 10000));
		host.idle(500);
		assertEquals(AppConfig.positionSaved, shown() instanceof TutorialFragment);
		if (!AppConfig.positionSaved) {
			assertTrue(shown() instanceof AddressFromMapFragment);
			shown().getView().findViewById(R.id.findAddress).performClick();
			assertTrue("search opens", host.waitFor(() -> shown() instanceof AddressSearchFromFragment, 3000));
		}
	}
}
