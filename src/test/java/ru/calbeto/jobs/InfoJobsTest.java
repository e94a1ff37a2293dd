package ru.calbeto.jobs;

import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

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

	private void startRegistered() throws Exception {
		host = new AppHost(h -> client = h.registeredClient("+79161234567"));
		assertTrue("connected", host.waitFor(() -> host.server.address().equals(AppConfig.currentAddress), 15000));
	}

	private Fragment shown() {
		return host.activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private Dispatch.Order finishedTrip() throws Exception {
		Map<String, String> p = new LinkedHashMap<>();
		p.put("from", "Тверская улица, 7");
		p.put("from_geo", "55.759~37.611");
		p.put("to_count", "1");
		p.put("to1", "улица Арбат, 24");
		p.put("to1_geo", "55.7487~37.589");
		Dispatch.Order o = host.server.dispatch.create(client.uid, p);
		host.server.dispatch.advance(o.id, Dispatch.COMPLETED);
		o.score = 5;
		return o;
	}

	/** A finger pulling the list down from its top, as far as a person pulls to refresh. */
	private void pullDown(View list) {
		int[] at = new int[2];
		list.getLocationInWindow(at);
		View root = list.getRootView();
		float x = at[0] + list.getWidth() / 2f, y = at[1] + 5;
		long t = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int dy = 20; dy <= 800; dy += 20) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, y + 800, 0));
	}

	@Test
	public void archive() throws Exception {
		startRegistered();
		Dispatch.Order o = finishedTrip();
		host.activity.findViewById(R.id.btnDrawerArchiveOrders).performClick();
		host.waitFor(() -> false, 2000);
		View l = shown().getView().findViewById(R.id.swiperefresh);
		System.out.println("A " + shown() + " " + host.shownTexts() + " " + l.getWidth() + "x" + l.getHeight() + " " + l.isShown());
		pullDown(shown().getView().findViewById(R.id.swiperefresh));
		host.waitFor(() -> false, 3000);
		System.out.println("B " + shown() + " " + host.shownTexts() + ((android.support.v4.widget.SwipeRefreshLayout) l).isRefreshing());
		for (int i = 0; i < 30; i++) {
			android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888);
			View root = host.activity.getWindow().getDecorView();
			Object ai = org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo");
			org.robolectric.util.ReflectionHelpers.setField(ai, "mDrawingTime", android.os.SystemClock.uptimeMillis());
			root.draw(new android.graphics.Canvas(b));
			host.idle(50);
		}
		host.waitFor(() -> false, 3000);
		System.out.println("C " + shown() + " " + host.shownTexts() + ((android.support.v4.widget.SwipeRefreshLayout) l).isRefreshing());
	}
}
