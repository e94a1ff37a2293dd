/*
 * Registers a phone number through the shared ServerApi against a server started anew for each
 * test, then confirms it first with a wrong SMS code and then with the code the server recorded.
 * Each asynchronous request is made blocking by call, and its raw result is parsed by
 * ActivationResponse or UserProfile. The setup order matters: HttpClient is restarted and the
 * server started before AppConfig.currentAddress is pointed at it, so every request goes to this
 * test's server.
 */
package ru.calbeto.maximaclient.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.util.net.HttpClient;
import ru.calbeto.maximaclient.response.ActivationResponse;
import ru.calbeto.maximaclient.response.UserProfile;
import standin.Server;

/** The app's own request layer (ServerApi → HttpClient, cipher both ways) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiStandinTest {

	private Server server;

	@Before
	public void startServer() throws Exception {
		HttpClient.restart();
		server = new Server(0).start();
		AppConfig.currentAddress = server.address();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Turns one listener-based request into a blocking call. onResult completes the future with
	 * the raw data. onFailure completes it with an AssertionError, so get throws an
	 * ExecutionException wrapping it and the test fails with the server's error text. With no
	 * answer the call waits 10 seconds, then TimeoutException fails the test.
	 */
	private Object call(java.util.function.Consumer<RequestListener> request) throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<>();
		request.accept(new RequestListener() {
			@Override
			public void onResult(long id, Object data) {
				result.complete(data);
			}

			@Override
			public void onFailure(long id, String error, Object data) {
				result.completeExceptionally(new AssertionError(error));
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void registrationCodeIsSentAndChecked() throws Exception {
		ServerApi api = ServerApi.getInstance();
		ActivationResponse code = ActivationResponse.of(call(l -> api.requestRegistration(1, "+79161234567", "", "Иван", l)));
		assertFalse(code.getMessage(), code.isError());
		assertEquals(1, code.activationMode);

		// A wrong code must come back as an error profile rather than a failure callback, since
		// call would otherwise throw.
		UserProfile wrong = UserProfile.of(call(l -> api.confirmRegistration(2, code.guid, "wrong", "", l)));
		assertTrue(wrong.isError());

		// The right code is read from the server's record of codes sent per phone, and the new
		// client must then be stored under the uid the profile reports.
		String sms = server.dispatch.sentCodes.get("+79161234567");
		UserProfile profile = UserProfile.of(call(l -> api.confirmRegistration(3, code.guid, sms, "", l)));
		assertFalse(profile.getMessage(), profile.isError());
		assertEquals("+79161234567", profile.getPhone());
		assertTrue(server.dispatch.clientsByUid.containsKey(profile.getUid()));
	}
}
