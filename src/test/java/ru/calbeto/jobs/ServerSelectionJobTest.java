package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J45: the saved server address is tried first; when it no longer answers, the app connects to the server of its list. */
@RunWith(RobolectricTestRunner.class)
public class ServerSelectionJobTest extends RegistrationSteps {

	@Test
	public void j45FallsBackFromTheDeadSavedAddressToTheServerList() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// a server of an earlier session that no longer answers
		start(h -> prefs.edit().putString("last_active_service_address", "127.0.0.1:1").commit());
		assertEquals(host.server.address(), prefs.getString("last_active_service_address", ""));
	}
}
