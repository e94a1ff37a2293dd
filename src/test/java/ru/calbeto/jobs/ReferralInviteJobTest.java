package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J36: from the referral screen the client picks a friend among the phone's contacts and the invitation goes out by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ReferralInviteJobTest {

	private AppHost host;
	private Dispatch.Client client;

	/** The phone's contacts: one friend. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// MatrixCursor accepts a row only when its value count matches the column count, so a
			// query must ask for exactly two columns: the name first, then the number.
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] {"Оля", "+7 916 765-43-21"});
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@After
	public void stop() {
		// host stays null when the AppHost constructor threw, and this guard keeps that first
		// failure from being hidden by a NullPointerException.
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void invitesAContactBySms() throws Exception {
		host = new AppHost(h -> {
			AppConfig.positionSaved = true;
			client = h.registeredClient("+79161234567");
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
			// Without this registration the app's contact queries under ContactsContract.AUTHORITY
			// would not reach the Contacts class above.
			Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		});
		assertTrue("referral offered", host.waitFor(() -> host.activity.findViewById(R.id.btnRef).getVisibility() == View.VISIBLE, 15000));
		host.activity.findViewById(R.id.btnRef).performClick();
		// The referral screen is recognised by a text made of R followed by the client's id, so
		// for id 12 the test looks for "R12".
		assertTrue("referral screen", host.waitFor(() -> host.shownTexts().contains("R" + client.id), 10000));
		host.activity.findViewById(R.id.btnInvite).performClick();
		// The contact list is recognised by a text that joins the provider's name and number with
		// a newline.
		assertTrue("contacts", host.waitFor(() -> host.shownTexts().contains("Оля\n+7 916 765-43-21"), 10000));
		shadowOf((ListView) host.activity.findViewById(R.id.items)).performItemClick(0);
		host.activity.findViewById(R.id.btnInvite).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertTrue("SMS sent", host.waitFor(() -> sms.getLastSentTextMessageParams() != null, 10000));
		assertEquals("+7 916 765-43-21", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(host.activity.getString(R.string.references_prompt_friend_text, "5"), sms.getLastSentTextMessageParams().getText());
		assertEquals(client.uid, host.server.dispatch.invitations.get("9167654321").uid);
		// back to the map, and the referral screen again: one invitation fewer left
		host.activity.onBackPressed();
		host.activity.onBackPressed();
		host.activity.findViewById(R.id.btnRef).performClick();
		// The expected text is the same string resource formatted with 4 rather than 5, so the
		// check follows the resource's wording and tests only the count.
		String left = host.activity.getString(R.string.references_prompt_friend_text, "4");
		assertTrue("counts", host.waitFor(() -> host.shownTexts().contains(left), 10000));
	}
}
