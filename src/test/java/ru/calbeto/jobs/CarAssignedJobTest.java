package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.fragments.ActiveOrderFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Dispatch;

/** J18: the assigned car, its driver and photo, "car location" on the map, the car waiting, then the trip (no cancel). */
@RunWith(RobolectricTestRunner.class)
public class CarAssignedJobTest extends ActiveOrderSteps {

	/**
	 * Searches the whole window's view tree depth-first and takes the first MapView, or null if
	 * there is none.
	 */
	private MapView map() {
		return find(host.activity.getWindow().getDecorView(), MapView.class);
	}

	@Test
	public void assignedCarIsShownWaitsAndDrives() throws Exception {
		startWithOrder(Dispatch.LEAVE);
		waitShowing(ActiveOrderFragment.class);
		String crew = ((TextView) view(R.id.description)).getText().toString();
		assertTrue(crew, crew.contains("Водитель"));
		assertTrue("photo", host.waitFor(() -> ((ImageView) view(R.id.photo)).getDrawable() != null, 30000));
		assertTrue(calls("get_driver_small_foto") > 0);
		assertTrue(calls("get_order_info") > 0);

		assertEquals(View.VISIBLE, view(R.id.car_location).getVisibility());
		// Moves the map away from the car first, so the centre read below can only come from the
		// button's click.
		map().getController().setCenter(new GeoPoint(55.0, 37.0));
		view(R.id.car_location).performClick();
		host.idle(200);
		// The tolerance of 0.001 degrees allows for rounding in the map's centre.
		assertEquals(order.carLat, map().getMapCenter().getLatitude(), 0.001);
		assertEquals(order.carLon, map().getMapCenter().getLongitude(), 0.001);

		host.server.dispatch.advance(order.id, Dispatch.WAIT);
		assertTrue("car waits", host.waitFor(() -> host.shownTexts().contains(text(R.string.active_order__extra_message__car_wait)), 40000));

		host.server.dispatch.advance(order.id, Dispatch.RUNNING);
		// Once the trip runs, the main button is gone, so the order can no longer be cancelled.
		assertTrue("no cancel in the trip", host.waitFor(() -> view(R.id.btnMain).getVisibility() == View.GONE, 40000));
	}
}
