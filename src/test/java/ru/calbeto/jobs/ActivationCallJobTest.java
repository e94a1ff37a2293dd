package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.org458.disp2.R;

/** J3: the server asks for activation by its incoming call; the call from its number activates the phone. */
@RunWith(RobolectricTestRunner.class)
public class ActivationCallJobTest extends RegistrationSteps {

	@Test
	public void j3ActivatesByTheIncomingCall() throws Exception {
		// beforeLaunch runs after the server is up and before the service and activity start, so
		// the mode is set before registration asks for it.
		start(h -> h.server.dispatch.activationMode = 2);
		registerPhone();
		// the app asks to see the calls; the person allows it
		String why = host.activity.getString(R.string.request_permission_for__auto_registration);
		// Polls for up to 5 s of real time, idling the looper, until the latest dialog shows the
		// app's own reason text.
		assertTrue("permission asked", host.waitFor(() -> why.equals(dialogText()), 5000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(100);
		// Robolectric records the request instead of showing a system prompt, so the test reads it
		// back here.
		ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
		assertTrue(Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.READ_PHONE_STATE));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// A new int array holds zeros, which equal PERMISSION_GRANTED, one for each requested
		// permission.
		host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[asked.requestedPermissions.length]);
		// what the phone broadcasts while the dispatcher's number rings
		host.activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+74950000000"));
		// Activation completes through the HTTP worker, so it is polled rather than checked at
		// once.
		assertTrue("activated", host.waitFor(() -> ClientProfile.getInstance().isRegistered(), 10000));
		// Checks the server side too: the client stored under the app's uid must carry the
		// registered phone.
		assertEquals(PHONE, host.server.dispatch.clientsByUid.get(ClientProfile.getInstance().getUid()).phone);
	}
}
