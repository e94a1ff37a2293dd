package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J5: a profile the dispatcher changed is fetched, saved and shown in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSyncJobTest extends RegistrationSteps {

	@Test
	public void j5SavesAndShowsTheChangedProfile() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		start(h -> {
			Dispatch.Client c = h.registeredClient(PHONE);
			c.name = "Мария";
			c.hash++;
		});
		View name = host.activity.findViewById(R.id.tvDrawerContactFIO);
		// Both conditions must hold within 10 s: the drawer name view is visible and it holds the
		// new name. The preference and phone checks run only after the name has shown.
		assertTrue("shown", host.waitFor(() -> name.getVisibility() == View.VISIBLE && "Мария".equals(text(R.id.tvDrawerContactFIO)), 10000));
		assertEquals("Мария", prefs.getString("client_name", ""));
		assertEquals(PHONE, text(R.id.tvDrawerContactPhone));
	}
}
