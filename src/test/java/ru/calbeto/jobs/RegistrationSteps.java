package ru.calbeto.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Consumer;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.ActivationPinFragment;
import ru.calbeto.maximaclient.fragments.RegisterPhoneFragment;
import ru.calbeto.maximaclient.org458.disp2.R;

/**
 * What the registration job tests (J1–J6, J45) do as a person would. One job per class: the app's singletons
 * (ScreenController, ConnectionInitializer, AppConfig.currentAddress) live as long as the JVM, as on a device they
 * live as long as the process, so each job starts the app in a fresh JVM.
 */
abstract class RegistrationSteps {

	static final String PHONE = "+79161112233";

	AppHost host;

	@After
	public void stop() {
		if (host != null) {
			try {
				host.stop();
			} finally {
				host.server.stop();
			}
		}
	}

	void start(Consumer<AppHost> beforeLaunch) throws Exception {
		host = new AppHost(beforeLaunch);
		assertTrue("connected", host.waitFor(() -> host.server.address().equals(AppConfig.currentAddress), 15000));
	}

	@SuppressWarnings("unchecked")
	<T extends Fragment> T shown(Class<T> type) throws InterruptedException {
		Object[] found = new Object[1];
		host.waitFor(() -> {
			for (Fragment f : host.activity.getSupportFragmentManager().getFragments()) {
				if (type.isInstance(f) && f.getView() != null) {
					found[0] = f;
					return true;
				}
			}
			return false;
		}, 10000);
		assertNotNull(type.getSimpleName() + " shown", found[0]);
		return (T) found[0];
	}

	/** The message of the dialog on the screen, null when none. */
	String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		TextView message = d.findViewById(android.R.id.message);
		// the app's own message dialog (dialog__extra_message) has a message view of its own
		return String.valueOf((message != null && message.getText().length() > 0 ? message : (TextView) d.findViewById(R.id.message)).getText());
	}

	String text(int id) {
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	/** Drawer "Register", the phone typed without its +7 prefix, "Ready". */
	RegisterPhoneFragment submitPhone() throws Exception {
		host.activity.findViewById(R.id.btnDrawerRegister).performClick();
		RegisterPhoneFragment form = shown(RegisterPhoneFragment.class);
		((EditText) form.getView().findViewById(R.id.etActivationCode)).setText(PHONE.substring(2));
		form.getView().findViewById(R.id.btnReady).performClick();
		return form;
	}

	/** The code screen after the phone is registered. */
	ActivationPinFragment registerPhone() throws Exception {
		submitPhone();
		return shown(ActivationPinFragment.class);
	}

	void submitCode(ActivationPinFragment pin, String code) {
		((EditText) pin.getView().findViewById(R.id.etActivationCode)).setText(code);
		pin.getView().findViewById(R.id.confirm).performClick();
	}
}
