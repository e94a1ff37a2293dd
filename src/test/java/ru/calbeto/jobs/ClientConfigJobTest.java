package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.util.net.HttpClient;

/** J6: the client config of get_app is applied; a version the server no longer serves asks for the update. */
@RunWith(RobolectricTestRunner.class)
public class ClientConfigJobTest extends RegistrationSteps {

	@Test
	public void j6AppliesTheConfigAndAsksForTheUpdate() throws Exception {
		// The lambda runs before the app starts, so the first get_app answer already carries these
		// settings.
		start(h -> {
			h.server.dispatch.ordersRefreshSec = 30;
			h.server.dispatch.needUpdate = true;
		});
		String update = host.activity.getString(R.string.need_update);
		// The dialog and the company name are waited for in one condition, so the asserts below
		// run only after both are on screen.
		assertTrue("update asked", host.waitFor(() -> update.equals(dialogText()) && "Диспетчерская служба".equals(text(R.id.companyName)), 10000));
		assertEquals(30, AppConfig.ordersPollIntervalSec);
		assertEquals(60000, HttpClient.connectTimeoutMs);

		// Cast to the support AlertDialog; a platform dialog here would fail the cast.
		Button yes = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE);
		assertEquals(host.activity.getString(R.string.common_text_yes), yes.getText().toString());
		yes.performClick();
		assertTrue("app closed", host.waitFor(() -> host.activity.isFinishing(), 5000));
		// The update page is started as an activity on the application, so it is read from
		// Robolectric's list of started activities.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("update page opened", view);
		assertEquals("http://" + host.server.address() + "/app.apk", view.getDataString());
	}
}
