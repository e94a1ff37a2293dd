package ru.calbeto.maximaclient.app.api;

import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.util.net.HttpClient;
import standin.Server;

/**
 * Callers pass id 0 when they keep no id of their own (the service's background ping does). Each
 * such request must still get its own id, or a second one in flight loses its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiRequestIdTest {

	private Server server;

	@Before
	public void startServer() throws Exception {
		server = new Server(0).start();
		AppConfig.currentAddress = server.address();
		// As the connection start does before its first request.
		HttpClient.restart();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static RequestListener into(CompletableFuture<Long> ids) {
		return new RequestListener() {
			@Override
			public void onResult(long id, Object data) {
				ids.complete(id);
			}

			@Override
			public void onFailure(long id, String error, Object data) {
				ids.completeExceptionally(new AssertionError(error));
			}
		};
	}

	@Test
	public void requestsWithoutIdEachReachTheirListener() throws Exception {
		CompletableFuture<Long> first = new CompletableFuture<>();
		CompletableFuture<Long> second = new CompletableFuture<>();
		ServerApi.getInstance().requestRegistration(0, "+79161234567", "", "Иван", into(first));
		ServerApi.getInstance().requestRegistration(0, "+79167654321", "", "Пётр", into(second));

		long firstId = first.get(10, TimeUnit.SECONDS);
		long secondId = second.get(10, TimeUnit.SECONDS);
		assertNotEquals(0, firstId);
		assertNotEquals(firstId, secondId);
	}
}
