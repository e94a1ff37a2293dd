package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.function.BooleanSupplier;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.db.OrdersCache;
import ru.calbeto.maximaclient.background.BackgroundMonitor;
import ru.calbeto.maximaclient.background.BackgroundScheduledService;
import ru.calbeto.maximaclient.fragments.CompletedOrderFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.util.net.HttpClient;
import standin.Dispatch;
import standin.Server;

/**
 * Jobs the app does while it is not on the screen: the alarm-driven order monitoring with its notifications (J40),
 * the boot receiver (J42), the SMS and call receivers that clear an order's notifications (J43, J44), and a tapped
 * notification starting the app on its order (J46).
 * J41 (monitoring while the app runs) starts the app as AppHost does.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	private Server server;
	private AppHost host;
	private Application app;
	private SharedPreferences prefs;
	private Dispatch.Client client;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
		if (server != null) {
			server.stop();
		}
		HttpClient.externalHostOverride = null;
	}

	/** The stand-in alone (the app's process runs only what Android starts), on the port the app's assets name. */
	private void standIn() throws Exception {
		server = AppHost.startServer();
		HttpClient.externalHostOverride = server.address();
	}


	/** A client the stand-in activated, and the profile the app saves after activation. */
	private void registered() {
		Dispatch.Client c = server.dispatch.register("+79161234567", "", "");
		client = server.dispatch.activate(c.guid, c.code);
		ClientProfile.getInstance().setProfile(client.hash, client.id, client.uid, client.phone, "R" + client.id, "", "", "");
		ClientProfile.getInstance().saveToPreferences(app, prefs);
	}

	private Dispatch.Order order(Server on) throws Exception {
		Map<String, String> p = AppHost.route();
		return on.dispatch.create(client.uid, p);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * What Android does when the app's alarm goes off: the alarm's broadcast reaches BackgroundMonitor, which starts
	 * BackgroundScheduledService; the host creates that service and lets its worker handle the start to the end.
	 */
	private void alarmGoesOff() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertNotNull("alarm set", alarm);
		// Robolectric lists a bound service as started too
		shadowOf(app).clearStartedServices();
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("monitor started the service", started);
		assertEquals(BackgroundScheduledService.class.getName(), started.getComponent().getClassName());
		ServiceController<BackgroundScheduledService> service = Robolectric.buildService(BackgroundScheduledService.class, started)
				.create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 20000;
		while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue("background run ended", shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	private Notification notification(String title) {
		for (Notification n : notifications().getAllNotifications()) {
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return n;
			}
		}
		return null;
	}

	private String title(int notificationId) {
		Notification n = notifications().getNotification(notificationId);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** The activity a click on the notification starts. */
	private Intent click(Notification n) throws Exception {
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivityOsmNew.class.getName(), opened.getComponent().getClassName());
		return opened;
	}

	@Test
	public void j40NotifiesOrderStatesAndPushNews() throws Exception {
		standIn();
		registered();
		Dispatch.Order trip = order(server), other = order(server);
		server.dispatch.addNews("Скидка", "Скидка 10% на поездки в аэропорт", 1);
		// the alarm as the service leaves it when the app closes
		new BackgroundMonitor().startAlarm(app, BackgroundMonitor.defaultIntervalSec);

		alarmGoesOff();
		assertNotNull("pushed news shown", notification("Скидка"));
		click(notification("Скидка"));
		assertEquals("nothing to tell about new orders, nor about news without push", 1, notifications().size());
		assertEquals("orders tracked: alarm every 15 s", 15000, alarms().peekNextScheduledAlarm().interval);

		server.dispatch.advance(trip.id, Dispatch.LEAVE);
		alarmGoesOff();
		assertEquals(app.getString(R.string.notification_crew_has_left), title(trip.id));
		server.dispatch.advance(trip.id, Dispatch.WAIT);
		alarmGoesOff();
		assertEquals(app.getString(R.string.notification_crew_wating), title(trip.id));
		server.dispatch.advance(trip.id, Dispatch.COMPLETED);
		server.dispatch.cancel(other, "", 1);
		alarmGoesOff();
		assertEquals(app.getString(R.string.notification_order_complited), title(trip.id));
		assertEquals(app.getString(R.string.notification_order_canceled), title(other.id));
		assertEquals("the click opens that order", "1:1:" + trip.id,
				click(notifications().getNotification(trip.id)).getStringExtra("EXTRA_PARAM__OPEN_ORDER_INFO"));

		// a trip that ends while the phone is off, ten minutes before the next run: the dispatcher lists no order,
		// the phone drops the one it followed and polls at the usual interval again
		trip.closedAt = other.closedAt = System.currentTimeMillis() - 600001;
		Dispatch.Order late = order(server);
		alarmGoesOff();
		server.dispatch.advance(late.id, Dispatch.COMPLETED);
		late.closedAt = trip.closedAt;
		alarmGoesOff();
		assertEquals(BackgroundMonitor.defaultIntervalSec * 1000L, alarms().peekNextScheduledAlarm().interval);
	}

	/** J46 with the app closed: the finished trip's notification starts the app on its trip end; an order the phone doesn't hold opens nothing. */
	@Test
	@Config(instrumentedPackages = "fresh.j46")
	public void j46FinishedTripsNotificationOpensItsEnd() throws Exception {
		host = new AppHost(h -> {
			client = h.registeredClient("+79161234567");
			try {
				Dispatch.Order trip = order(h.server);
				new BackgroundMonitor().startAlarm(app, BackgroundMonitor.defaultIntervalSec);
				alarmGoesOff();
				h.server.dispatch.advance(trip.id, Dispatch.COMPLETED);
				alarmGoesOff();
				h.launch = click(notifications().getNotification(trip.id));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		BooleanSupplier tripEnd = () -> host.activity.getSupportFragmentManager().findFragmentById(R.id.container)
				instanceof CompletedOrderFragment;
		assertTrue("its trip end shown", host.waitFor(tripEnd, 30000));
		host.controller.newIntent(new Intent(app, MainActivityOsmNew.class).putExtra("EXTRA_PARAM__OPEN_ORDER_INFO", "1:1:999999"));
		host.idle(500);
		assertTrue("an order the phone doesn't hold: still on the trip end", tripEnd.getAsBoolean());
		host.activity.findViewById(R.id.btnMain).performClick();
		assertTrue("and it still ends", host.waitFor(() -> !tripEnd.getAsBoolean(), 10000));
	}

	/** With positions saved (p_s: orders of several dispatch regions) each order's dispatch is looked up by its ids. */
	@Test
	public void j40FindsTheDispatchOfEachOrderInRegionMode() throws Exception {
		standIn();
		registered();
		Dispatch.Order trip = order(server);
		server.dispatch.advance(trip.id, Dispatch.LEAVE);
		boolean regions = AppConfig.positionSaved;
		AppConfig.positionSaved = true;
		try {
			new BackgroundMonitor().startAlarm(app, BackgroundMonitor.defaultIntervalSec);
			alarmGoesOff();
		} finally {
			AppConfig.positionSaved = regions;
		}
		assertEquals(app.getString(R.string.notification_crew_has_left), title(trip.id));
	}

	@Test
	public void j41NotifiesWhileHiddenAndLeavesTheAlarm() throws Exception {
		Dispatch.Order[] trip = new Dispatch.Order[1];
		host = new AppHost(h -> {
			client = h.registeredClient("+79161234567");
			try {
				trip[0] = order(h.server);
				// the app was closed: its alarm ran the background job in this process before the app opens again
				new BackgroundMonitor().startAlarm(app, BackgroundMonitor.defaultIntervalSec);
				alarmGoesOff();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertNull("no background run while the service runs", alarms().peekNextScheduledAlarm());
		assertTrue("orders timer fetched the order", host.waitFor(() -> OrdersCache.getInstance().getOrders(true).size() > 0, 30000));
		host.controller.pause().stop();
		host.server.dispatch.advance(trip[0].id, Dispatch.LEAVE);
		assertTrue("car left: shown while the app is hidden", host.waitFor(() -> title(trip[0].id) != null, 40000));
		assertEquals(app.getString(R.string.notification_crew_has_left), title(trip[0].id));
		host.controller.destroy();
		assertTrue("closing unbinds the service", shadowOf(app).getBoundServiceConnections().isEmpty());
		host.service.onDestroy();
		server = host.server;
		host = null;
		assertEquals("closing leaves the background alarm, at the server's interval", 600 * 1000L,
				alarms().peekNextScheduledAlarm().interval);
		server.dispatch.advance(trip[0].id, Dispatch.WAIT);
		alarmGoesOff();
		assertEquals(app.getString(R.string.notification_crew_wating), title(trip[0].id));
		app.sendBroadcast(sms("74950000000"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("closing left the order's numbers for the SMS receiver", title(trip[0].id));
	}

	/**
	 * The service's clock (its scheduler and ping task) is the device clock here, so the minutes pass with idle()
	 * instead of in real time; the scheduler looks at its tasks every 5 s of real time.
	 */
	@Test
	@Config(instrumentedPackages = {"ru.calbeto.maximaclient.service", "ru.calbeto.scheduler"})
	public void j41ReconnectsAfterThreeMinutesOfFailedPings() throws Exception {
		host = new AppHost(h -> client = h.registeredClient("+79161234567"));
		String address = host.server.address();
		assertTrue("connected", host.waitFor(() -> address.equals(AppConfig.currentAddress), 15000));
		host.server.stop();
		// a ping a minute: the first failed one, then one 2.5 minutes later (real sleeps leave the device clock still)
		host.idle(61000);
		Thread.sleep(6000);
		host.idle(150000);
		Thread.sleep(6000);
		assertEquals("failing for 2.5 minutes: still on the server", address, AppConfig.currentAddress);
		host.idle(61000);
		assertTrue("over 3 minutes: dropped", host.waitFor(() -> AppConfig.currentAddress.isEmpty(), 8000));
		server = AppHost.startServer();
		assertTrue("reconnected", host.waitFor(() -> address.equals(AppConfig.currentAddress), 30000));
	}

	@Test
	public void j42BootSetsAlarmWithStoredInterval() throws Exception {
		prefs.edit().putInt("background_monitoring_interval_sec", 600).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertNotNull("alarm set on boot", alarm);
		assertEquals(600 * 1000L, alarm.interval);
	}

	/** One tracked order whose car left (its notification shown), as the background job leaves it. */
	private Dispatch.Order notifiedOrder() throws Exception {
		standIn();
		registered();
		Dispatch.Order trip = order(server);
		new BackgroundMonitor().startAlarm(app, BackgroundMonitor.defaultIntervalSec);
		alarmGoesOff();
		server.dispatch.advance(trip.id, Dispatch.LEAVE);
		alarmGoesOff();
		assertNotNull(title(trip.id));
		return trip;
	}

	@Test
	public void j43SmsFromOrderNumberCancelsItsNotification() throws Exception {
		Dispatch.Order trip = notifiedOrder();
		app.sendBroadcast(sms("79160000009"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("SMS from another number", title(trip.id));
		app.sendBroadcast(sms("74950000000"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("SMS from the dispatcher's number", title(trip.id));
	}

	@Test
	public void j44CallFromOrderNumberCancelsItsNotification() throws Exception {
		Dispatch.Order trip = notifiedOrder();
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+79160000009");
		app.sendBroadcast(ringing);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("call from another number", title(trip.id));
		// the driver's phone, as the stand-in's car list gives it
		ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+7916000000" + (trip.car + 1));
		app.sendBroadcast(ringing);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("the driver's call", title(trip.id));
	}

	/** The SMS_RECEIVED broadcast of one SMS from +number (11 digits; a GSM SMS-DELIVER PDU with no text). */
	private static Intent sms(String number) {
		StringBuilder pdu = new StringBuilder("00040B91");
		String digits = number + "F";
		for (int i = 0; i < 12; i += 2) {
			pdu.append(digits.charAt(i + 1)).append(digits.charAt(i));
		}
		pdu.append("0000").append("52217121000000").append("00");
		byte[] bytes = new byte[pdu.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
		}
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", new Object[] {bytes});
		intent.putExtra("format", "3gpp");
		return intent;
	}
}
