package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J4: the app that kept only the client id of its activated phone gets the identity back from the server. */
@RunWith(RobolectricTestRunner.class)
public class ClientIdRecoveryJobTest extends RegistrationSteps {

	@Test
	public void j4RecoversTheIdentityByTheStoredClientId() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// One-element array, so the lambda run inside start can hand the client back to the test
		// body.
		Dispatch.Client[] client = new Dispatch.Client[1];
		start(h -> {
			client[0] = h.server.dispatch.activate(h.server.dispatch.register(PHONE, "Мария", "").guid, h.server.dispatch.sentCodes.get(PHONE));
			prefs.edit().putInt("client_id", client[0].id).commit();
		});
		// The phone in the drawer means the server's answer has been applied.
		assertTrue("shown", host.waitFor(() -> PHONE.equals(text(R.id.tvDrawerContactPhone)), 10000));
		assertEquals("Мария", text(R.id.tvDrawerContactFIO));
		assertEquals(client[0].uid, ClientProfile.getInstance().getUid());
		assertEquals(client[0].uid, prefs.getString("client_uid", ""));
	}
}
