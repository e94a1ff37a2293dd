package ru.calbeto.host;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.app.AppConfig;

/** The app starts from its manifest against the stand-in and shows its first screen with the server connected. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void startsConnectedOnTheFirstScreen() throws Exception {
		assertTrue("connected", host.waitFor(() -> host.server.address().equals(AppConfig.currentAddress), 15000));
		System.out.println(host.shownTexts());
	}
}
