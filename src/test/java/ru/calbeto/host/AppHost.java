package ru.calbeto.host;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.util.net.HttpClient;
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

	public AppHost() throws Exception {
		server = new Server(Server.DEFAULT_PORT).start();
		HttpClient.externalHostOverride = server.address();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, MaximaClientService.class);
		// Android creates the service when the activity starts it; its binder answers the bind.
		service = Robolectric.buildService(MaximaClientService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaximaClientService.class),
				service.onBind(intent));
		controller = Robolectric.buildActivity(MainActivityOsmNew.class).setup();
		activity = controller.get();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			service.onStartCommand(started, 0, 1);
		}
		idle(500);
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
		controller.pause().stop().destroy();
		service.onDestroy();
		server.stop();
		HttpClient.externalHostOverride = null;
	}
}
