package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.function.Consumer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.ArchiveOrdersFragment;
import ru.calbeto.maximaclient.fragments.WebViewFragment;
import ru.calbeto.maximaclient.fragments.FeedbackAnswersFragment;
import ru.calbeto.maximaclient.fragments.InputValueDialog;
import ru.calbeto.maximaclient.fragments.MessagesFragment;
import ru.calbeto.maximaclient.fragments.NewsFragment;
import ru.calbeto.maximaclient.fragments.ServiceDeskFragment;
import ru.calbeto.maximaclient.fragments.SettingsFragment;
import ru.calbeto.maximaclient.fragments.HistoryFragment;
import ru.calbeto.maximaclient.fragments.TripRatingFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheelView;
import standin.Dispatch;

/**
 * Info jobs: archive, news, messages, service desk, settings, info pages, sharing (the tutorial: InfoTutorialJobTest).
 * Each job has its own @Config key (a package name no class has): its own sandbox, so no app statics carry over.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

	private AppHost host;
	private Dispatch.Client client;

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
	}

	private void startRegistered(Consumer<AppHost> past) throws Exception {
		host = new AppHost(h -> {
			client = h.registeredClient("+79161234567");
			past.accept(h);
		});
		assertTrue("connected", host.waitFor(() -> host.server.address().equals(AppConfig.currentAddress), 15000));
	}

	private Fragment shown() {
		return host.activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** A tap on a button the screen offers. */
	private void click(int id) {
		View button = host.activity.findViewById(id);
		assertEquals("offered", View.VISIBLE, button.getVisibility());
		assertTrue("clicked", button.performClick());
	}

	/**
	 * A finger pulling the list down from its top, as far as a person pulls to refresh. The spinner tells its listener
	 * at the end of a view animation, which runs only where the screen is drawn (GraphicsMode NATIVE, real draws).
	 */
	private void pullDown(View list) throws InterruptedException {
		ShadowView.setUseRealViewAnimations(true);
		ShadowView.setUseRealDrawTraversals(true);
		assertTrue("laid out", host.waitFor(() -> list.isShown() && list.getHeight() > 0, 3000));
		int[] at = new int[2];
		list.getLocationInWindow(at);
		View root = list.getRootView();
		float x = at[0] + list.getWidth() / 2f, y = at[1] + 5;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int dy = 20; dy <= 800; dy += 20) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, y + 800, 0));
	}

	/** A trip of this client that ended an hour ago: the dispatcher lists it in the archive, no more among current orders. */
	private Dispatch.Order completedTrip(AppHost h) {
		try {
			Dispatch.Order o = h.server.dispatch.create(client.uid, AppHost.route());
			h.server.dispatch.advance(o.id, Dispatch.COMPLETED);
			o.closedAt -= 3600000;
			return o;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** J28: drawer → archive; pull to refresh lists the finished trip; its details; rating it from there (and J39: sharing it) reaches the server. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(instrumentedPackages = "fresh.j28")
	public void archiveListsDetailsAndRatesAFinishedTrip() throws Exception {
		Dispatch.Order[] trip = new Dispatch.Order[1];
		startRegistered(h -> trip[0] = completedTrip(h));
		click(R.id.btnDrawerArchiveOrders);
		assertTrue("archive shown", host.waitFor(() -> shown() instanceof ArchiveOrdersFragment, 3000));
		pullDown(shown().getView().findViewById(R.id.swiperefresh));
		String route = "Тверская улица, 7 → улица Арбат, 24";
		assertTrue("trip listed", host.waitFor(() -> host.shownTexts().contains(route), 15000));

		ListView list = shown().getView().findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue("details shown", host.waitFor(() -> shown() instanceof HistoryFragment, 3000));
		assertTrue(host.shownTexts().contains(route));

		shown().getView().findViewById(R.id.btnRate).performClick();
		assertTrue("rating shown", host.waitFor(() -> shown() instanceof TripRatingFragment, 3000));
		// J39, a trip: a finger on the fifth star offers the share buttons
		View stars = shown().getView().findViewById(R.id.ratingTotal);
		assertTrue("laid out", host.waitFor(() -> stars.getWidth() > 0, 3000));
		float x = stars.getWidth() - stars.getPaddingRight() - 2, y = stars.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.idle(100);
		click(R.id.btnTwitter);
		Uri tweet = shadowOf(host.activity).getNextStartedActivity().getData();
		assertEquals("twitter.com/intent/tweet", tweet.getHost() + tweet.getPath());
		assertEquals(host.activity.getString(R.string.score_ad_message), tweet.getQueryParameter("text"));

		click(R.id.confirm);
		assertTrue("rated on the server", host.waitFor(() -> trip[0].score == 5, 5000));
	}

	/** J30: drawer → news; pull to refresh fetches the dispatcher's news, which stay stored; marking one read drops it for good. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(instrumentedPackages = "fresh.j30")
	public void newsAreFetchedStoredAndMarkedRead() throws Exception {
		startRegistered(h -> { });
		click(R.id.btnDrawerNews);
		assertTrue("news shown", host.waitFor(() -> shown() instanceof NewsFragment, 3000));
		pullDown(shown().getView().findViewById(R.id.swiperefresh));
		assertTrue("news fetched", host.waitFor(() -> host.shownTexts().contains("Добро пожаловать"), 15000));

		click(R.id.btnDrawerProfile);
		assertTrue(host.waitFor(() -> shown() instanceof SettingsFragment, 3000));
		click(R.id.btnDrawerNews);
		assertTrue("stored news shown again", host.waitFor(() -> shown() instanceof NewsFragment && host.shownTexts().contains("Добро пожаловать"), 3000));

		shown().getView().findViewById(R.id.delete).performClick();
		assertTrue("read news leave the list", host.waitFor(() -> !host.shownTexts().contains("Добро пожаловать"), 3000));
		click(R.id.btnDrawerProfile);
		assertTrue(host.waitFor(() -> shown() instanceof SettingsFragment, 3000));
		click(R.id.btnDrawerNews);
		assertTrue(host.waitFor(() -> shown() instanceof NewsFragment, 3000));
		pullDown(shown().getView().findViewById(R.id.swiperefresh));
		host.waitFor(() -> false, 1500);
		assertTrue("read news stay away", !host.shownTexts().contains("Добро пожаловать"));
	}

	/** J31: a message the dispatcher sends for confirmation is shown from the profile sync and confirmed to the server. */
	@Test
	@Config(instrumentedPackages = "fresh.j31")
	public void messagesToConfirmAreShownAndConfirmed() throws Exception {
		host = new AppHost(h -> {
			client = h.registeredClient("+79161234567");
			try {
				h.server.dispatch.addMessageToConfirm(client, "Важно", "Изменились тарифы");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue("messages shown", host.waitFor(() -> shown() instanceof MessagesFragment, 15000));
		assertTrue("confirmed on the server", host.waitFor(() -> client.messagesToConfirm.isEmpty(), 5000));
		assertTrue(host.shownTexts().toString(), host.shownTexts().contains("Изменились тарифы"));
	}

	/** J32: drawer → service desk; an empty text is refused; a text with a topic becomes a ticket at the desk's address. */
	@Test
	@Config(instrumentedPackages = "fresh.j32")
	public void serviceDeskTicketIsSent() throws Exception {
		startRegistered(h -> { });
		View desk = host.activity.findViewById(R.id.btnServiceDesk);
		assertTrue("desk offered", host.waitFor(() -> desk.getVisibility() == View.VISIBLE, 5000));
		desk.performClick();
		assertTrue("desk shown", host.waitFor(() -> shown() instanceof ServiceDeskFragment, 3000));
		View topics = shown().getView().findViewById(R.id.topicSelector);
		assertTrue("topics loaded", host.waitFor(() -> topics.isShown(), 5000));

		shown().getView().findViewById(R.id.btnSend).performClick();
		host.idle(200);
		assertEquals(host.activity.getString(R.string.service_desk__input_error__empty_message), ShadowToast.getTextOfLatestToast());
		assertTrue(host.server.dispatch.tickets.isEmpty());

		((EditText) shown().getView().findViewById(R.id.customMessage)).setText("Водитель был вежлив");
		((AbstractWheelView) topics).setCurrentItem(1);
		shown().getView().findViewById(R.id.btnSend).performClick();
		assertTrue("ticket sent", host.waitFor(() -> !host.server.dispatch.tickets.isEmpty(), 5000));
		Dispatch.Ticket t = host.server.dispatch.tickets.values().iterator().next();
		assertEquals("Водитель был вежлив", t.text);
		assertEquals(2, t.category);
		assertEquals(client.uid, t.member);
	}

	/** J33: the desk operator's answer comes with the profile sync, is shown, and is reported read. */
	@Test
	@Config(instrumentedPackages = "fresh.j33")
	public void serviceDeskAnswersAreShownAndRead() throws Exception {
		Dispatch.Ticket[] ticket = new Dispatch.Ticket[1];
		host = new AppHost(h -> {
			client = h.registeredClient("+79161234567");
			ticket[0] = h.server.dispatch.ticket(client.uid, 1, "Где мой зонт?");
			h.server.dispatch.answer(ticket[0].id, "Зонт у водителя");
		});
		assertTrue("answers shown", host.waitFor(() -> shown() instanceof FeedbackAnswersFragment, 60000));
		assertTrue("read on the server", host.waitFor(() -> ticket[0].read, 5000));
		assertTrue(host.shownTexts().toString(), host.shownTexts().contains("Зонт у водителя"));
	}

	/** J34: drawer → settings; map mode, PIN and auto card are stored, shown, the map mode applied and the PIN switch drawn on after a restart; Close leaves. */
	@Test
	@Config(instrumentedPackages = "fresh.j34")
	public void settingsAreStoredAndReadBack() throws Exception {
		startRegistered(h -> { });
		click(R.id.btnDrawerProfile);
		assertTrue("settings shown", host.waitFor(() -> shown() instanceof SettingsFragment, 3000));
		View settings = shown().getView();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);

		settings.findViewById(R.id.ymap_mode).performClick();
		host.idle(100);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
		host.idle(100);
		assertEquals("OpenStreetMap", ((TextView) settings.findViewById(R.id.ymap_mode_value)).getText().toString());

		assertEquals("PIN row off", View.GONE, settings.findViewById(R.id.pin_num).getVisibility());
		settings.findViewById(R.id.require_pin).performClick();
		assertTrue(prefs.getBoolean(AppConfig.requirePinKey, false));
		settings.findViewById(R.id.pin_num).performClick();
		host.idle(100);
		DialogFragment pin = null;
		for (Fragment f : host.activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof InputValueDialog) {
				pin = (DialogFragment) f;
			}
		}
		((EditText) pin.getDialog().findViewById(R.id.etCountryCode)).setText("2468");
		pin.getDialog().findViewById(R.id.ok).performClick();
		assertEquals("2468", prefs.getString(AppConfig.pinNumKey, ""));
		View autoCard = settings.findViewById(R.id.autoUseBankCards);
		autoCard.performClick();
		assertTrue(prefs.getBoolean(AppConfig.autoUseBankCardsKey, false));

		// the app closed and started again
		host.stop();
		startRegistered(h -> { });
		MapView map = (MapView) ((ViewGroup) host.activity.findViewById(R.id.map_item)).getChildAt(0);
		assertEquals(TileSourceFactory.MAPNIK.name(), map.getTileProvider().getTileSource().name());
		click(R.id.btnDrawerProfile);
		assertTrue(host.waitFor(() -> shown() instanceof SettingsFragment, 3000));
		ImageView pinSwitch = shown().getView().findViewById(R.id.require_pin_value);
		assertEquals("PIN switch on", R.drawable.swither_on, shadowOf(pinSwitch.getDrawable()).getCreatedFromResId());
		shown().getView().findViewById(R.id.close).performClick();
		assertTrue("settings left", host.waitFor(() -> !(shown() instanceof SettingsFragment), 3000));
	}

	/** The page the shown web screen loaded, as the app ships it (file:///android_asset/...). */
	private String shownAssetPage() throws Exception {
		String url = shadowOf((WebView) shown().getView().findViewById(R.id.content)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:///android_asset/"));
		try (java.io.InputStream in = host.activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** J37: the drawer offers About, which shows its page; settings → permissions info shows the privacy page. */
	@Test
	@Config(instrumentedPackages = "fresh.j37")
	public void infoPagesLoadTheNamedPage() throws Exception {
		startRegistered(h -> { });
		assertEquals(AppConfig.positionSaved ? View.VISIBLE : View.GONE, host.activity.findViewById(R.id.btnDrawerBecomeDriver).getVisibility());
		click(R.id.btnDrawerAbout);
		assertTrue("about shown", host.waitFor(() -> shown() instanceof WebViewFragment, 3000));
		assertTrue(shownAssetPage().contains("<h1>О программе</h1>"));
		click(R.id.btnDrawerProfile);
		assertTrue(host.waitFor(() -> shown() instanceof SettingsFragment, 3000));
		shown().getView().findViewById(R.id.permissions_info).performClick();
		assertTrue("page shown", host.waitFor(() -> shown() instanceof WebViewFragment, 3000));
		assertTrue(shownAssetPage().contains("<h1>Разрешения и конфиденциальность</h1>"));
	}

	/** J39: the drawer's share buttons hand the app's message to Twitter (web when no app) and to an installed VK app. */
	@Test
	@Config(instrumentedPackages = "fresh.j39")
	public void drawerSharesTheApp() throws Exception {
		startRegistered(h -> { });
		String message = host.activity.getString(R.string.social_message_drawer);
		click(R.id.tweet);
		Intent tweet = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertEquals("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message, "UTF-8"), tweet.getDataString());

		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message);
		ResolveInfo vk = new ResolveInfo();
		vk.activityInfo = new ActivityInfo();
		vk.activityInfo.packageName = "com.vkontakte.android";
		vk.activityInfo.name = "com.vkontakte.android.SendActivity";
		shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(send, vk);
		click(R.id.vk);
		Intent shared = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("com.vkontakte.android", shared.getComponent().getPackageName());
		assertEquals(message, shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** J37: in the extended mode (p_s) the drawer's "For drivers" page is outside: the page is loaded through the host setting. */
	@Test
	@Config(instrumentedPackages = "fresh.j37x")
	public void forDriversPageGoesThroughTheHostSetting() throws Exception {
		boolean extended = AppConfig.positionSaved;
		try {
			host = new AppHost(h -> {
				client = h.registeredClient("+79161234567");
				AppConfig.positionSaved = true;
			});
			View button = host.activity.findViewById(R.id.btnDrawerBecomeDriver);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			assertTrue("page shown", host.waitFor(() -> shown() instanceof WebViewFragment, 3000));
			WebView page = shown().getView().findViewById(R.id.content);
			String url = shadowOf(page).getLastLoadedUrl();
			assertTrue(url, url.startsWith("http://" + host.server.address() + "/"));
			assertTrue(host.shownTexts().contains(host.activity.getString(R.string.sys_drawer_to_driver)));
			java.net.HttpURLConnection served = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			assertTrue(served.getContentType(), served.getContentType().startsWith("text/html"));
			assertTrue(new String(served.getInputStream().readAllBytes(), "UTF-8").contains("<h1>Водителям</h1>"));
		} finally {
			AppConfig.positionSaved = extended;
		}
	}
}
