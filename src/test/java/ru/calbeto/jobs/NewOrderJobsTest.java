package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.adapter.AddressItem;
import ru.calbeto.maximaclient.adapter.SavedAddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.ActivationPinFragment;
import ru.calbeto.maximaclient.fragments.ActiveOrderSearchFragment;
import ru.calbeto.maximaclient.fragments.AddressFromConfirmFragment;
import ru.calbeto.maximaclient.fragments.AddressFromMapFragment;
import ru.calbeto.maximaclient.fragments.AddressSearchFromFragment;
import ru.calbeto.maximaclient.fragments.AddressToListFragment;
import ru.calbeto.maximaclient.fragments.AddressToSearchFragment;
import ru.calbeto.maximaclient.fragments.OrderOptionsFragment;
import ru.calbeto.maximaclient.fragments.OrderSummaryFragment;
import ru.calbeto.maximaclient.fragments.OrderValuesFragment;
import ru.calbeto.maximaclient.fragments.RegisterPhoneFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.StringUtils;
import standin.Dispatch;

/**
 * J7–J16, J29: a person builds a new order from the first screen (the map) and sends it to the stand-in dispatcher.
 * Each job starts the app as a new process would: its own @Config key (a package name no class has) gives the test its
 * own Robolectric sandbox, so no app statics carry over from another test.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrderJobsTest {

	static final String PHONE = "+79165550101";

	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		// Every test needs the app to know a server address before any screen is touched; the
		// assertion fails after 15 s otherwise.
		assertTrue("connected", host.waitFor(() -> !StringUtils.isBlank(AppConfig.currentAddress), 15000));
	}

	@After
	public void stop() {
		host.stop();
	}

	// ---- what a person sees and touches ----

	private Fragment screen() {
		// Can be null before any fragment has been added to the container.
		return host.activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@SuppressWarnings("unchecked")
	private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
		// The wait's result is ignored; the assertion below fails with the name of the screen
		// actually shown, then 300 ms idle let the new screen finish its start.
		host.waitFor(() -> type.isInstance(screen()) && screen().getView() != null, 10000);
		assertTrue(type.getSimpleName() + " shown, not " + screen(), type.isInstance(screen()));
		host.idle(300);
		return (T) screen();
	}

	private View view(int id) {
		// Searches only the shown fragment's view; drawer buttons are looked up on the activity
		// instead, as j12 does.
		return screen().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one is closed, so the equals checks on a
		// string constant elsewhere stay false until the dialog appears.
		return d == null || !d.isShowing() ? null : String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
	}

	private MapView map() {
		// The MapView sits somewhere inside map_item, so it is found by a depth-first search.
		return find(host.activity.findViewById(R.id.map_item), MapView.class);
	}

	private static <T> T find(View v, Class<T> type) {
		// Pre-order: the view itself is checked first, then each child in index order, and the
		// first match wins.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		// A view that is no ViewGroup fails the loop test at once and the method returns null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Moves the map so its centre (the pin) is at the point; true once the screen shows that address. */
	private boolean panTo(double lat, double lon, String address) throws InterruptedException {
		// Moving the centre moves the pin, and the app reverse-geocodes the new point into
		// short_text.
		map().getController().setCenter(new GeoPoint(lat, lon));
		host.waitFor(() -> address.equals(text(R.id.short_text)), 8000);
		host.idle(1000); // the map has settled
		// The first wait's result is ignored; only the address still shown after the map settled
		// counts.
		return host.waitFor(() -> address.equals(text(R.id.short_text)), 8000);
	}

	/** The rows a search screen lists: saved addresses first, then what the geocoders found. */
	private List<AddressItem> rows() {
		ListView list = (ListView) view(R.id.items);
		List<AddressItem> rows = new ArrayList<>();
		// Reads the adapter rather than the list's children, so rows scrolled off screen are
		// included.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((AddressItem) list.getAdapter().getItem(i));
		}
		return rows;
	}

	private int rowOf(String name, boolean saved) {
		List<AddressItem> rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			// The same name can appear both as a saved row and as a found row; saved picks which
			// kind matches. The first match is returned, -1 when none.
			if (rows.get(i).getName().equals(name) && rows.get(i) instanceof SavedAddressItem == saved) {
				return i;
			}
		}
		return -1;
	}

	/** On a search screen: types the query and picks the found address of that name. */
	private void search(String query, String name) throws InterruptedException {
		type(R.id.search, query);
		// Found rows arrive asynchronously from the geocoders, so the search waits up to 10 s for
		// the row to appear before clicking its position.
		assertTrue(name + " found", host.waitFor(() -> rowOf(name, false) >= 0, 10000));
		((ListView) view(R.id.items)).performItemClick(null, rowOf(name, false), 0);
	}

	private void clickRow(ListView list, int position) {
		// The row view comes fresh from the adapter, so the position need not be on screen; the
		// position is passed as the id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Pickup Тверская 7 from the map, confirmed with entrance and comment: the destination search. */
	private void pickup() throws InterruptedException {
		shown(AddressFromMapFragment.class);
		// Panning fails the test unless the pin's address becomes "Тверская улица, 7" within the
		// waits.
		assertTrue(panTo(55.7590, 37.6110, "Тверская улица, 7"));
		view(R.id.btnNext).performClick();
		shown(AddressFromConfirmFragment.class);
		type(R.id.entrance, "3");
		type(R.id.comment, "у аптеки");
		view(R.id.btnNext).performClick();
		// With an accepted pickup the app goes on to the destination search.
		shown(AddressToSearchFragment.class);
	}

	/** Pickup and one destination (Арбат 24): the summary with its quote. */
	private OrderSummaryFragment summary() throws InterruptedException {
		pickup();
		search("Арбат 24", "улица Арбат, 24");
		shown(AddressToListFragment.class);
		view(R.id.btnNext).performClick();
		OrderSummaryFragment summary = shown(OrderSummaryFragment.class);
		// A visible priceFixed means the server's quote has arrived; the summary is returned only
		// then.
		assertTrue("priced", host.waitFor(() -> view(R.id.priceFixed).getVisibility() == View.VISIBLE, 10000));
		return summary;
	}

	/** Long press (edit mode), then the first row's handle dragged below the second row. */
	private void dragFirstBelowSecond(ListView rows) {
		// The listener is called directly to enter edit mode, which shows each row's dropItem
		// handle.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		host.idle(200);
		View handle = rows.getChildAt(0).findViewById(R.id.dropItem);
		assertEquals(View.VISIBLE, handle.getVisibility());
		int[] at = new int[2], base = new int[2];
		handle.getLocationInWindow(at);
		rows.getLocationInWindow(base);
		// Coordinates are relative to the list: a handle at window (300, 420) of size 40×40 in a
		// list at (0, 400) gives x 320, y 40.
		float x = at[0] - base[0] + handle.getWidth() / 2f, y = at[1] - base[1] + handle.getHeight() / 2f;
		// Two pixels above the second row's bottom, so the drop lands inside that row.
		float to = rows.getChildAt(1).getBottom() - 2;
		long t = SystemClock.uptimeMillis();
		// Down, move and up 100 ms apart form a single drag of the handle.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, to, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, to, 0));
		host.idle(200);
	}

	/** Registration as a person does it: the phone on the registration screen, then the code the SMS brought. */
	private void registerOnTheScreens() throws InterruptedException {
		shown(RegisterPhoneFragment.class);
		type(R.id.etActivationCode, PHONE.substring(2));
		view(R.id.btnReady).performClick();
		shown(ActivationPinFragment.class);
		type(R.id.etActivationCode, host.server.dispatch.sentCodes.get(PHONE));
		view(R.id.confirm).performClick();
		// Only leaving the PIN screen is awaited; the screen that follows depends on the caller.
		assertTrue("registered", host.waitFor(() -> !(screen() instanceof ActivationPinFragment), 10000));
	}

	private Dispatch.Order createdOrder() throws InterruptedException {
		// Exactly one stored order is expected, so the iterator's first value is that order.
		assertTrue("order created", host.waitFor(() -> host.server.dispatch.orders.size() == 1, 10000));
		return host.server.dispatch.orders.values().iterator().next();
	}

	/** The summary's "order" from an unregistered app: it asks to register, the person does, and orders again. */
	private Dispatch.Order orderAfterRegistering() throws InterruptedException {
		// The first tap from an unregistered app must not create an order; the app answers with
		// the register question instead.
		view(R.id.btnNext).performClick();
		assertTrue("asks to register", host.waitFor(
				() -> host.activity.getString(R.string.question_need_autorization).equals(dialogText()), 10000));
		assertTrue(host.server.dispatch.orders.isEmpty());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		registerOnTheScreens();
		shown(OrderSummaryFragment.class);
		view(R.id.btnNext).performClick();
		return createdOrder();
	}

	// ---- the jobs ----

	@Test
	@Config(instrumentedPackages = "fresh.j7")
	public void j7PicksThePickupOnTheMap() throws Exception {
		// Kept to check that a refused "next" leaves this same fragment shown.
		AddressFromMapFragment map = shown(AddressFromMapFragment.class);
		// open country: the geocoder knows no address there, and "next" is refused
		map().getController().setCenter(new GeoPoint(55.80, 37.75));
		// The wait's result is ignored; after the idle the text must be empty for certain.
		host.waitFor(() -> text(R.id.short_text).isEmpty(), 8000);
		host.idle(1000);
		assertEquals("", text(R.id.short_text));
		view(R.id.btnNext).performClick();
		assertEquals(host.activity.getString(R.string.create_order__error__no_addr_from), dialogText());
		assertEquals(map, screen());

		assertTrue("address under the pin", panTo(55.7590, 37.6110, "Тверская улица, 7"));
		view(R.id.btnNext).performClick();
		shown(AddressFromConfirmFragment.class);
		// The confirm screen shows the address with its city, longer than the map's short text.
		assertEquals("Москва, Тверская улица, 7", text(R.id.idAddressName));
	}

	@Test
	@Config(instrumentedPackages = "fresh.j8")
	public void j8PicksThePickupByTextSearch() throws Exception {
		shown(AddressFromMapFragment.class);
		view(R.id.findAddress).performClick();
		shown(AddressSearchFromFragment.class);
		search("Покровка 17", "улица Покровка, 17");
		shown(AddressFromConfirmFragment.class);
		assertEquals("Москва, улица Покровка, 17", text(R.id.idAddressName));
	}

	@Test
	@Config(instrumentedPackages = "fresh.j9")
	public void j9ConfirmsThePickupWithEntranceAndComment() throws Exception {
		pickup();
		// no destination: "next" goes straight to the summary
		view(R.id.btnNext).performClick();
		shown(OrderSummaryFragment.class);
		// The summary joins the name, the entrance typed in pickup and the comment.
		assertEquals("Тверская улица, 7 (подъезд 3) у аптеки", text(R.id.idAddressFromName));
	}

	@Test
	@Config(instrumentedPackages = "fresh.j9e")
	public void j9EditsThePickupFromTheSummary() throws Exception {
		summary();
		view(R.id.editItemFrom).performClick();
		shown(AddressFromConfirmFragment.class);
		view(R.id.idAddressName).performClick();
		shown(AddressSearchFromFragment.class);
		// The search opens filled with the pickup's current name.
		assertEquals("Тверская улица, 7", text(R.id.search));
		search("Арбат 51", "улица Арбат, 51");
		shown(OrderSummaryFragment.class);
		// A new pickup address keeps the entrance and comment confirmed before.
		assertEquals("улица Арбат, 51 (подъезд 3) у аптеки", text(R.id.idAddressFromName));
		assertTrue("priced", host.waitFor(() -> view(R.id.priceFixed).getVisibility() == View.VISIBLE, 10000));
		// The sent order carries the edited pickup as its first address.
		assertEquals("улица Арбат, 51", orderAfterRegistering().addresses.get(0).getString("name"));
	}

	@Test
	@Config(instrumentedPackages = "fresh.j10")
	public void j10EditsTheDestinations() throws Exception {
		pickup();
		search("Арбат 24", "улица Арбат, 24");
		shown(AddressToListFragment.class);
		ListView rows = (ListView) view(R.id.items);
		clickRow(rows, 1); // the "add address" row
		shown(AddressToSearchFragment.class);
		search("Покровка 5", "улица Покровка, 5");
		shown(AddressToListFragment.class);
		rows = (ListView) view(R.id.items);
		// Two destinations plus the "add address" row.
		assertEquals(3, rows.getAdapter().getCount());

		// edit the first destination
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.editItem).performClick();
		shown(AddressToSearchFragment.class);
		search("Кутузовский 26", "Кутузовский проспект, 26");
		shown(AddressToListFragment.class);
		rows = (ListView) view(R.id.items);
		// Editing replaces row 0 in place rather than adding a row.
		assertEquals("Кутузовский проспект, 26", ((ru.calbeto.maximaclient.app.Address) rows.getAdapter().getItem(0)).name);

		dragFirstBelowSecond(rows);
		// The drag swaps the two destinations.
		assertEquals("улица Покровка, 5", ((ru.calbeto.maximaclient.app.Address) rows.getAdapter().getItem(0)).name);
		assertEquals("Кутузовский проспект, 26", ((ru.calbeto.maximaclient.app.Address) rows.getAdapter().getItem(1)).name);

		// delete the first row
		rows.getChildAt(0).findViewById(R.id.delete).performClick();
		host.idle(200);
		// The deleted first row was Покровка, leaving one destination and the add row.
		assertEquals(2, rows.getAdapter().getCount());
		view(R.id.btnNext).performClick();
		shown(OrderSummaryFragment.class);
		assertEquals("Кутузовский проспект, 26", text(R.id.idAddressToName));
	}

	@Test
	@Config(instrumentedPackages = "fresh.j11")
	public void j11ChoosesOptionsAndTariff() throws Exception {
		summary();
		view(R.id.set_options).performClick();
		shown(OrderOptionsFragment.class);
		ListView options = (ListView) view(R.id.extraOptions);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			View row = options.getAdapter().getView(i, null, options);
			// Each option's title is the first TextView of its row.
			titles.add(String.valueOf(((TextView) find(row, TextView.class)).getText()));
		}
		int tariff = titles.indexOf("Тариф"), baggage = titles.indexOf("Багаж");
		// Both indexes above zero mean neither option is the first row.
		assertTrue(titles.toString(), tariff > 0 && baggage > 0 && titles.contains("Детское кресло"));
		clickRow(options, baggage);
		clickRow(options, tariff);
		shown(OrderValuesFragment.class);
		ListView values = (ListView) view(R.id.optionValues);
		assertEquals(3, values.getAdapter().getCount());
		clickRow(values, 1); // Комфорт
		// cmdMainNavigation goes back one screen at a time: values, then options, then summary.
		view(R.id.cmdMainNavigation).performClick();
		shown(OrderOptionsFragment.class);
		assertTrue(host.shownTexts().contains("Комфорт"));
		view(R.id.cmdMainNavigation).performClick();
		shown(OrderSummaryFragment.class);
		assertEquals(" Комфорт   С багажом ", text(R.id.options));
	}

	@Test
	@Config(instrumentedPackages = "fresh.j12")
	public void j12OrdersForATime() throws Exception {
		summary();
		view(R.id.set_options).performClick();
		shown(OrderOptionsFragment.class);
		clickRow((ListView) view(R.id.extraOptions), 2); // "to a time": the wheels' time
		view(R.id.cmdMainNavigation).performClick();
		shown(OrderSummaryFragment.class);
		// Registering here comes from the drawer, not from a refused order.
		host.activity.findViewById(R.id.btnDrawerRegister).performClick();
		registerOnTheScreens();
		shown(OrderSummaryFragment.class);
		view(R.id.btnNext).performClick();
		// A non-empty dateTime on the stored order marks it preliminary.
		assertFalse("preliminary", createdOrder().dateTime.isEmpty());
	}

	@Test
	@Config(instrumentedPackages = "fresh.j14")
	public void j14SeesThePrice() throws Exception {
		summary();
		assertEquals("150 руб.", text(R.id.priceFixedValue));
		view(R.id.set_options).performClick();
		shown(OrderOptionsFragment.class);
		clickRow((ListView) view(R.id.extraOptions), 4); // Багаж, +50
		view(R.id.cmdMainNavigation).performClick();
		shown(OrderSummaryFragment.class);
		// 150 plus the baggage's 50 gives 200.
		assertTrue("re-priced", host.waitFor(() -> "200 руб.".equals(text(R.id.priceFixedValue))
				&& view(R.id.priceFixed).getVisibility() == View.VISIBLE, 10000));

		// the dispatcher does not answer: the summary keeps waiting and says why
		view(R.id.set_options).performClick();
		shown(OrderOptionsFragment.class);
		// A second tap on the same row, with the server stopped before going back, so the
		// summary's new quote request fails.
		clickRow((ListView) view(R.id.extraOptions), 4);
		host.server.stop();
		view(R.id.cmdMainNavigation).performClick();
		shown(OrderSummaryFragment.class);
		// The message is the resource text with its placeholder removed; the toast must start with
		// it.
		String failed = host.activity.getString(R.string.create_order__error__on_get_pre_order_pricing).replace("%s", "");
		assertTrue("failure shown", host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed), 10000));
		// The waiting indicator stays visible while no price has arrived.
		assertEquals(View.VISIBLE, view(R.id.waiting_price).getVisibility());
	}

	/** The summary shows the price the stand-in quotes for what it shows. */
	private void priced(String price) throws InterruptedException {
		shown(OrderSummaryFragment.class);
		// The price text and the visible price block must both hold within 10 s.
		assertTrue(price, host.waitFor(() -> price.equals(text(R.id.priceFixedValue))
				&& view(R.id.priceFixed).getVisibility() == View.VISIBLE, 10000));
	}

	@Test
	@Config(instrumentedPackages = "fresh.j14r")
	public void j14RepricesAfterReorderAndBack() throws Exception {
		pickup();
		search("Арбат 24", "улица Арбат, 24");
		shown(AddressToListFragment.class);
		clickRow((ListView) view(R.id.items), 1); // add address
		shown(AddressToSearchFragment.class);
		search("Покровка 5", "улица Покровка, 5");
		shown(AddressToListFragment.class);
		view(R.id.btnNext).performClick();
		priced("210 руб."); // Тверская 7 → Арбат 24 → Покровка 5
		view(R.id.cmdMainNavigation).performClick();
		shown(AddressToListFragment.class);
		dragFirstBelowSecond((ListView) view(R.id.items));
		view(R.id.btnNext).performClick();
		priced("220 руб."); // Тверская 7 → Покровка 5 → Арбат 24

		view(R.id.set_options).performClick();
		shown(OrderOptionsFragment.class);
		clickRow((ListView) view(R.id.extraOptions), 4); // Багаж, +50
		view(R.id.cmdMainNavigation).performClick();
		// The reordered route's 220 plus the baggage's 50.
		priced("270 руб.");
		view(R.id.cmdMainNavigation).performClick(); // back resets the options
		shown(AddressToListFragment.class);
		view(R.id.btnNext).performClick();
		// With the options reset the quote returns to the route's own 220.
		priced("220 руб.");
	}

	@Test
	@Config(instrumentedPackages = "fresh.j16")
	public void j16CreatesTheOrder() throws Exception {
		summary();
		Dispatch.Order order = orderAfterRegistering();
		// The order belongs to the only client the registration created.
		assertEquals(host.server.dispatch.clientsByUid.keySet().iterator().next(), order.uid);
		assertEquals("Тверская улица, 7", order.addresses.get(0).getString("name"));
		assertEquals("3", order.addresses.get(0).getString("entrance"));
		assertEquals("у аптеки", order.addresses.get(0).getString("comment"));
		assertEquals("улица Арбат, 24", order.addresses.get(1).getString("name"));
		// A created order switches the app to the active order's search screen.
		shown(ActiveOrderSearchFragment.class);
	}

	@Test
	@Config(instrumentedPackages = "fresh.j29")
	public void j29OffersSavedAddressesInSearch() throws Exception {
		// sending the order saves its addresses, even when the dispatcher then asks to register
		summary();
		view(R.id.btnNext).performClick();
		assertTrue(host.waitFor(() -> host.activity.getString(R.string.question_need_autorization).equals(dialogText()), 10000));
		// Dismissing the question instead of registering leaves no order, yet the addresses were
		// saved.
		ShadowDialog.getLatestDialog().dismiss();
		view(R.id.cmdMainNavigation).performClick();
		shown(AddressToListFragment.class);
		clickRow((ListView) view(R.id.items), 1); // add another destination
		shown(AddressToSearchFragment.class);
		// Before typing, both sent addresses are offered as saved rows.
		assertTrue(rowOf("Тверская улица, 7", true) >= 0 && rowOf("улица Арбат, 24", true) >= 0);
		type(R.id.search, "Арбат");
		// A found row appears once the geocoders answer the query.
		assertTrue(host.waitFor(() -> rowOf("улица Арбат, 2", false) >= 0, 10000));
		// Saved rows come first, so the matching saved Арбат 24 takes index 0.
		assertEquals(0, rowOf("улица Арбат, 24", true));
		// A saved address that does not match the query is dropped from the list.
		assertEquals(-1, rowOf("Тверская улица, 7", true));
	}
}
