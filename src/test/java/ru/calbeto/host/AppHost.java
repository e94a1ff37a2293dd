package ru.calbeto.host;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.util.net.HttpClient;
import standin.Dispatch;
import standin.Server;

/**
 * The host's part of starting the app, as Android does it: the stand-in server on the port the
 * app's assets name, the launcher activity from the manifest, and the service that activity starts
 * and binds. Robolectric creates the Application from the manifest before this runs.
 */
public class AppHost {

	public final Server server;
	public final MaximaClientService service;
	public final ActivityController<MainActivityOsmNew> controller;
	public final MainActivityOsmNew activity;
	/** For beforeLaunch: the intent the launcher activity starts with (a tapped notification's); null for the launcher's own. */
	public Intent launch;

	public AppHost() throws Exception {
		this(null);
	}

	/**
	 * As above; beforeLaunch runs once the stand-in server is up, before the app's service and activity start
	 * (e.g. {@link #registeredClient}: what a past session of the app left on the server and in its prefs).
	 */
	public AppHost(Consumer<AppHost> beforeLaunch) throws Exception {
		// Frames come as the clock passes (idle), as on a device: an endless animation (the search radar) can't hold a looper run.
		ShadowChoreographer.setPaused(true);
		server = startServer();
		HttpClient.externalHostOverride = server.address();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, MaximaClientService.class);
		try {
			if (beforeLaunch != null) {
				beforeLaunch.accept(this);
			}
			// Android creates the service when the activity starts it; its binder answers the bind.
			service = Robolectric.buildService(MaximaClientService.class, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaximaClientService.class),
					service.onBind(intent));
			controller = Robolectric.buildActivity(MainActivityOsmNew.class, launch).setup();
			activity = controller.get();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				service.onStartCommand(started, 0, 1);
			}
			idle(500);
		} catch (RuntimeException | Error failed) {
			// the next start in this JVM needs the port
			server.stop();
			throw failed;
		}
	}

	/** The stand-in on the port the app's assets name, waiting while another run holds that port. */
	public static Server startServer() throws Exception {
		for (int tries = 0;; tries++) {
			try {
				return new Server(Server.DEFAULT_PORT).start();
			} catch (java.net.BindException busy) {
				if (tries > 1500) {
					throw busy;
				}
				Thread.sleep(200);
			}
		}
	}

	/** The order params of a plain route across the stand-in's city (Тверская 7 → Арбат 24), as the app sends them. */
	public static Map<String, String> route() {
		Map<String, String> p = new LinkedHashMap<>();
		p.put("from", "Тверская улица, 7");
		p.put("from_geo", "55.759~37.611");
		p.put("to_count", "1");
		p.put("to1", "улица Арбат, 24");
		p.put("to1_geo", "55.7487~37.589");
		return p;
	}

	/**
	 * For beforeLaunch: a client the stand-in registered and activated with that phone, and the profile the app
	 * saves to its prefs after activation (ClientProfile.setProfile + saveToPreferences, as the service does).
	 */
	public Dispatch.Client registeredClient(String phone) {
		Dispatch.Client c = server.dispatch.register(phone, "", "");
		c = server.dispatch.activate(c.guid, c.code);
		ClientProfile.getInstance().setProfile(c.hash, c.id, c.uid, c.phone, "R" + c.id, c.name, "", "");
		Application app = RuntimeEnvironment.getApplication();
		ClientProfile.getInstance().saveToPreferences(app, PreferenceManager.getDefaultSharedPreferences(app));
		return c;
	}

	/** Lets the main looper run for the given time, as the device's clock would. */
	public void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the app (main looper and the real HTTP worker) until the condition holds; false after timeoutMs of real time. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idle(100);
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** The texts the screen shows: every visible TextView (buttons included), in layout order. */
	public List<String> shownTexts() {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	public void stop() {
		try {
			controller.pause().stop().destroy();
			service.onDestroy();
		} finally {
			server.stop();
			HttpClient.externalHostOverride = null;
		}
	}
}
