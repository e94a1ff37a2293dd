package ru.calbeto.jobs;

import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.order.state.ScreenController;
import standin.Dispatch;

@RunWith(RobolectricTestRunner.class)
public class ActiveOrderJobsTest {

	private AppHost host;
	private Dispatch.Client client;
	private Dispatch.Order order;

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
	}

	private void startWithOrder() throws Exception {
		host = new AppHost(h -> {
			client = h.registeredClient("+79161234568");
			Map<String, String> p = new LinkedHashMap<>();
			p.put("from", "Тверская улица, 7");
			p.put("from_geo", "55.759~37.611");
			p.put("to_count", "1");
			p.put("to1", "улица Арбат, 24");
			p.put("to1_geo", "55.7487~37.589");
			try {
				order = h.server.dispatch.create(client.uid, p);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void explore() throws Exception {
		startWithOrder();
		host.waitFor(() -> false, 8000);
		System.out.println("A " + host.shownTexts() + " " + ScreenController.getInstance().onRefresh());
		for (android.support.v4.app.Fragment f : host.activity.getSupportFragmentManager().getFragments()) System.out.println("F " + f);
	}
}
