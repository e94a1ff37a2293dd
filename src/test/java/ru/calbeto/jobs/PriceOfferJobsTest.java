package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.adapter.AddressItem;
import ru.calbeto.maximaclient.api.GeoSearch;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.ActiveOrderSearchFragment;
import ru.calbeto.maximaclient.fragments.AddressFromConfirmFragment;
import ru.calbeto.maximaclient.fragments.AddressFromMapFragment;
import ru.calbeto.maximaclient.fragments.AddressSearchFromFragment;
import ru.calbeto.maximaclient.fragments.AddressToSearchFragment;
import ru.calbeto.maximaclient.fragments.OrderSummaryFragment;
import ru.calbeto.maximaclient.fragments.TutorialFragment;
import ru.calbeto.maximaclient.org458.disp2.R;

/**
 * J21, J22 in extended mode: the client orders on the screens at a dispatcher with prices to choose from (the app keeps
 * that price list), then the dispatcher offers another price while the car is searched for. J8 in extended mode: the
 * pickup's text search inside a 2GIS region.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceOfferJobsTest extends ActiveOrderSteps {

	/** A registered client's app in extended mode, its tutorial done: the map. */
	private void toTheMap() throws Exception {
		host = new AppHost(h -> {
			AppConfig.positionSaved = true;
			h.server.dispatch.allowPrices = true;
			// granted at an earlier start: no permission dialog over the map
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			client = h.registeredClient("+79161230021");
		});
		waitShowing(TutorialFragment.class); // extended mode starts with the tutorial: its pages, then "ready"
		view(R.id.next_button_1).performClick();
		view(R.id.next_button_2).performClick();
		view(R.id.ready).performClick();
		waitShowing(AddressFromMapFragment.class);
	}

	/** A pickup on the map and "order" at the quote (the least of the prices): the car search. */
	private void orderAtTheQuote() throws Exception {
		toTheMap();
		find(host.activity.findViewById(R.id.map_item), MapView.class).getController().setCenter(new GeoPoint(55.759, 37.611));
		assertTrue(host.waitFor(() -> "Тверская улица, 7".equals(((TextView) view(R.id.short_text)).getText().toString()), 10000));
		// until the dispatch region of the point is known the app answers "not served": a person taps again
		for (int i = 0; !host.waitFor(() -> showing(AddressFromConfirmFragment.class), i == 0 ? 0 : 5000); i++) {
			assertTrue("pickup accepted", i < 4);
			view(R.id.btnNext).performClick();
		}
		next(AddressFromConfirmFragment.class);
		next(AddressToSearchFragment.class); // no destination
		waitShowing(OrderSummaryFragment.class);
		assertTrue("prices", host.waitFor(() -> view(R.id.priceSelector).isShown(), 10000));
		view(R.id.btnNext).performClick();
		waitShowing(ActiveOrderSearchFragment.class);
		order = host.server.dispatch.orders.values().iterator().next();
	}

	private void next(Class<?> screen) throws InterruptedException {
		waitShowing(screen);
		host.idle(300);
		view(R.id.btnNext).performClick();
	}

	/** The dispatcher offers a price: the price dialog shows it and the app confirms the operation. */
	private Dialog offer(double price) throws Exception {
		host.server.dispatch.offerPrice(order.id, price);
		assertTrue("offer shown", host.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.hint) != null, 40000));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(String.format("Диспетчер предлагает цену %.0f руб.", price), ((TextView) d.findViewById(R.id.hint)).getText().toString());
		assertTrue("confirmed", host.waitFor(() -> order.customPriceOperation == 0, 10000));
		return d;
	}

	private String price(Dialog d) {
		return ((TextView) d.findViewById(R.id.priceFixedValue2)).getText().toString();
	}

	@Test
	@Config(instrumentedPackages = "fresh.j8")
	public void j8SearchesThe2GisRegion() throws Exception {
		toTheMap();
		Location fix = new Location(LocationManager.GPS_PROVIDER); // the phone finds itself in the city
		fix.setLatitude(55.759);
		fix.setLongitude(37.611);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		assertTrue("in a 2GIS region", host.waitFor(() -> GeoSearch.use2Gis, 10000));
		view(R.id.findAddress).performClick();
		waitShowing(AddressSearchFromFragment.class);
		((EditText) view(R.id.search)).setText("Покровка 17");
		ListView rows = (ListView) view(R.id.items);
		assertTrue("found", host.waitFor(() -> rows.getAdapter().getCount() > 0
				&& "улица Покровка, 17".equals(((AddressItem) rows.getAdapter().getItem(0)).getName()), 10000));
		assertTrue(calls("search") > 0);
	}

	@Test
	@Config(instrumentedPackages = "fresh.j21")
	public void j21DispatchersOfferIsShownAndRefused() throws Exception {
		orderAtTheQuote();
		double quote = order.manualCost;
		Dialog d = offer(quote + 50);
		assertEquals(1, calls("confirm_custom_price_operation"));
		assertEquals(String.format("%.0f", quote), price(d));
		pressDialog(DialogInterface.BUTTON_NEGATIVE); // continue waiting at the quote
		assertTrue("refused", host.waitFor(() -> calls("change_order_price_disagree") == 1, 10000));
		assertEquals(quote, order.manualCost, 0);
		assertTrue(showing(ActiveOrderSearchFragment.class));
	}

	@Test
	@Config(instrumentedPackages = "fresh.j22")
	public void j22ClientChangesThePrice() throws Exception {
		orderAtTheQuote();
		double quote = order.manualCost;
		Dialog d = offer(quote + 50);
		d.findViewById(R.id.move_right).performClick();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue("price changed", host.waitFor(() -> order.manualCost == quote + 50, 10000));

		// the next offer starts at the price now chosen; without the dispatcher the change fails
		d = offer(quote + 100);
		assertEquals(String.format("%.0f", quote + 50), price(d));
		d.findViewById(R.id.move_right).performClick();
		host.server.stop();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue("error shown", host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ошибка при изменении стоимости"), 20000));
	}
}
