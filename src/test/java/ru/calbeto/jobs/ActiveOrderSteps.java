package ru.calbeto.jobs;

import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.function.Consumer;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/**
 * What the active-order job tests (J17–J20, J23, J24) do as a person would: a registered client whose order the
 * stand-in holds when the app starts, picked up through orders_list. One job per class: the app's singletons live as
 * long as the JVM (on a device, as long as the process), so each job starts the app in a fresh JVM.
 */
abstract class ActiveOrderSteps {

	AppHost host;
	Dispatch.Client client;
	Dispatch.Order order;

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
	}

	void startWithOrder(int state) throws Exception {
		startWithOrder(state, h -> { });
	}

	/** The client, the order moved to the given state, and whatever else the dispatcher holds, before the app starts. */
	void startWithOrder(int state, Consumer<AppHost> dispatcher) throws Exception {
		host = new AppHost(h -> {
			dispatcher.accept(h);
			client = h.registeredClient("+79161230013");
			Map<String, String> p = AppHost.route();
			try {
				order = h.server.dispatch.create(client.uid, p);
				if (state > Dispatch.CREATED) {
					h.server.dispatch.advance(order.id, state);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	Fragment shown() {
		return host.activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	boolean showing(Class<?> screen) {
		return screen.isInstance(shown());
	}

	void waitShowing(Class<?> screen) throws InterruptedException {
		assertTrue(screen.getSimpleName() + " not shown: " + shown() + " " + host.server.calls,
				host.waitFor(() -> showing(screen), 40000));
	}

	View view(int id) {
		return shown().getView().findViewById(id);
	}

	String text(int id) {
		return host.activity.getString(id);
	}

	boolean toastIs(String text) {
		return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
	}

	/** The message of the dialog on top, "" when none is showing. */
	String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return "";
		}
		TextView m = d.findViewById(android.R.id.message);
		return m == null ? "" : String.valueOf(m.getText());
	}

	void pressDialog(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog) {
			((AlertDialog) d).getButton(which).performClick();
		} else {
			((android.app.AlertDialog) d).getButton(which).performClick();
		}
		host.idle(200);
	}

	int calls(String name) {
		int n = 0;
		for (String c : host.server.calls) {
			if (c.equals(name)) {
				n++;
			}
		}
		return n;
	}

	static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
