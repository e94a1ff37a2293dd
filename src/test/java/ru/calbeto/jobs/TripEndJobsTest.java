package ru.calbeto.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.daimajia.swipe.SwipeLayout;

import ru.calbeto.host.AppHost;
import ru.calbeto.maximaclient.adapter.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.AddressFromConfirmFragment;
import ru.calbeto.maximaclient.fragments.AddressFromMapFragment;
import ru.calbeto.maximaclient.fragments.AddressToListFragment;
import ru.calbeto.maximaclient.fragments.AddressToSearchFragment;
import ru.calbeto.maximaclient.fragments.OrderSummaryFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.util.CipherHelper;
import ru.calbeto.util.ErrorReporter;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.Card;
import ru.tinkoff.acquiring.sdk.PaidInTests;
import ru.tinkoff.acquiring.sdk.PayFormActivity;
import standin.Dispatch;

/**
 * The end of a trip: rating it, paying it by card, the cards, the pay-by-card switch and the referral screen.
 * Each test starts the app as a new process would: its own Robolectric sandbox (a distinct instrumentation
 * config gives a fresh class loader), so the app's statics of one test don't carry over to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class TripEndJobsTest {

	/**
	 * Set by the AppHost callback and used for the rest of the test.
	 */
	private AppHost host;
	private Dispatch.Client client;
	private Dispatch.Order order;

	@After
	public void stop() {
		// This runs before the null check, so the payment flag is reset even when the host failed
		// to start.
		PaidInTests.set(false);
		if (host != null) {
			host.stop();
		}
	}

	/**
	 * A registered client on a trip the stand-in placed (paid by card: the number of the default card, or null); the app picks it up and follows it.
	 * extended: the app as built with its extended mode on (asset app_params "p_s").
	 */
	private void startOnTrip(String byCard, boolean extended) throws Exception {
		host = new AppHost(h -> {
			AppConfig.positionSaved = extended;
			client = h.registeredClient("+79161234567");
			// Only a card trip gets a default card in the profile. With byCard null the profile
			// stays as registered, and the order is marked "0", not paid by card.
			if (byCard != null) {
				defaultCardLinkedEarlier(byCard);
			}
			Map<String, String> p = AppHost.route();
			p.put("is_payment_by_card", byCard != null ? "1" : "0");
			try {
				order = h.server.dispatch.create(client.uid, p);
				// The order goes straight to RUNNING, so the app finds a trip already under way
				// and shows "В пути".
				h.server.dispatch.advance(order.id, Dispatch.RUNNING);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The wait covers the whole app start as well as the app picking up and showing the order.
		assertTrue("the trip is followed", host.waitFor(() -> host.shownTexts().contains("В пути"), 20000));
	}

	/** The driver ends the trip; the app shows the finished-trip screen. */
	private void finishTrip() throws Exception {
		// The rating bar is looked up on each check because it may not exist until the
		// finished-trip screen is inflated.
		host.server.dispatch.advance(order.id, Dispatch.COMPLETED);
		assertTrue("finished screen", host.waitFor(() -> host.activity.findViewById(R.id.ratingTotal) != null
				&& host.activity.findViewById(R.id.ratingTotal).isShown(), 30000));
	}

	/** A finger on the bar where the given star is. */
	private void touchStars(RatingBar bar, int stars) {
		// Aims at the middle of the wanted star inside the padding. For example, with 10 px
		// padding on each side, a width of 220 and 5 stars, stars = 3 gives x = 10 + 200 × 2.5 / 5
		// = 110.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / bar.getNumStars();
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down event followed by an up event 50 ms later at the same point makes a tap, and
		// RatingBar takes its value from where the touch falls.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.idle(100);
	}

	/**
	 * Depth-first search for the first shown TextView whose whole text equals the given text. A
	 * hidden view ends its branch, because none of its descendants can be shown either. Buttons
	 * match too, since they extend TextView.
	 */
	private View shownWithText(View root, String text) {
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = shownWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the row of a list that shows the text (the row is the clickable parent). */
	private void clickRow(String text) {
		// Climbs from the matching text to its nearest ancestor that has a click listener. If no
		// ancestor has one, the climb reaches the decor view, whose parent is not a View, and the
		// cast there throws.
		View v = shownWithText(host.activity.getWindow().getDecorView(), text);
		assertTrue("shown: " + text, v != null);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		host.idle(100);
	}

	@Test
	@Config(instrumentedPackages = "fresh.process.ratesAFinishedTrip")
	public void ratesAFinishedTrip() throws Exception {
		startOnTrip(null, false);
		finishTrip();
		// Three stars makes the app show the list of reasons for a low score.
		touchStars((RatingBar) host.activity.findViewById(R.id.ratingTotal), 3);
		assertTrue("reasons shown", host.activity.findViewById(R.id.less_score_reasons).isShown());
		clickRow("Долгая подача");
		// "Другое" opens a dialog for free text, and that dialog is the latest one read below.
		clickRow("Другое");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.reason)).setText("шумно в салоне");
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.idle(100);
		host.activity.findViewById(R.id.btnMain).performClick();
		assertTrue("rating sent", host.waitFor(() -> order.score == 3, 10000));
		// The reasons are expected in the order chosen, with the typed text standing in for
		// "Другое".
		assertEquals(List.of("Долгая подача", "шумно в салоне"), order.ratingReasons);
		assertTrue("screen closed", host.waitFor(() -> host.activity.findViewById(R.id.ratingTotal) == null
				|| !host.activity.findViewById(R.id.ratingTotal).isShown(), 10000));
		// The thank-you toast comes with the screen closing, after the rating has been sent.
		assertEquals("Спасибо за оценку!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The client linked a card in an earlier session and made it the default one: the bank keeps the card, the
	 * server keeps it in the profile (change_profile_extra), and the app takes it from there on its profile sync.
	 */
	private Card defaultCardLinkedEarlier(String cardNumber) {
		// The card id and rebill id are joined by a newline and encrypted with the app's two keys.
		// managesPaymentCards decrypts the same format after a card is made default in the app.
		Card card = PaidInTests.linkedEarlier(client.uid, cardNumber);
		try {
			client.extra.put("PAYMENT_PARAMS", CipherHelper.getInstance().encrypt(card.getCardId() + "\n" + card.getRebillId(),
					AppConfig.encryptionKeyA, AppConfig.encryptionKeyB));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The hash goes up together with the extra, just as the name change does in the profile
		// sync job.
		client.hash++;
		return card;
	}

	@Test
	@Config(instrumentedPackages = "fresh.process.paysTheTripByCard")
	public void paysTheTripByCard() throws Exception {
		// Because a default card is given, the order is marked as paid by card, and the main
		// button offers to pay by card.
		startOnTrip("4000000000000333", false);
		finishTrip();
		// an error another part of the app reports meanwhile is no payment result
		ErrorReporter.report(new IllegalStateException("not a payment"));
		assertEquals(host.activity.getString(R.string.complited_order__pay_by_card), ((TextView) host.activity.findViewById(R.id.btnMain)).getText().toString());
		touchStars((RatingBar) host.activity.findViewById(R.id.ratingTotal), 5);

		// the bank declines: the person is told, the dispatcher hears of no payment, the screen stays
		host.activity.findViewById(R.id.btnMain).performClick();
		// The toast joins the app's payment-error prefix, a newline and the decline message. Until
		// a payment succeeds, the order stays "started".
		assertTrue("declined", host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
				.equals("Ошибка при выполнении платежа: \nПлатёж отклонён: оплата картой недоступна"), 10000));
		assertEquals("started", order.paymentStatus);
		assertFalse(host.server.calls.contains("card_payment_finished"));
		assertTrue(host.activity.findViewById(R.id.btnMain).isShown());

		// With payments set to succeed, the same button charges the card. The order becomes
		// "paid", the five-star rating arrives, and the screen closes.
		PaidInTests.set(true);
		host.activity.findViewById(R.id.btnMain).performClick();
		assertTrue("paid", host.waitFor(() -> "paid".equals(order.paymentStatus), 10000));
		assertTrue("rated", host.waitFor(() -> order.score == 5, 10000));
		assertTrue("screen closed", host.waitFor(() -> host.activity.findViewById(R.id.ratingTotal) == null
				|| !host.activity.findViewById(R.id.ratingTotal).isShown(), 10000));
	}

	@Test
	@Config(instrumentedPackages = "fresh.process.paysWithTheTestCardThroughTheForm")
	public void paysWithTheTestCardThroughTheForm() throws Exception {
		// the acquirer's test card: the app takes the payment through the card form, not by a charge
		startOnTrip("4300000000000777", false);
		finishTrip();
		host.activity.findViewById(R.id.btnMain).performClick();
		// peek leaves the started intent in place so that payInForm can take it.
		assertTrue("form opened", host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null, 10000));
		payInForm("4300000000000777");
		assertTrue("reported unpaid", host.waitFor(() -> "failed".equals(order.paymentStatus), 10000));
	}

	/** The payment form the app opened: a person types the card and presses "Pay"; Android hands its result back. */
	private void payInForm(String cardNumber) {
		// get, unlike peek, removes the intent, so each started form is handled once.
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertTrue("payment form opened", started != null && started.intent.getComponent().getClassName().equals(PayFormActivity.class.getName()));
		// The form is built from the app's own intent, so it receives the extras the app put
		// there.
		PayFormActivity form = Robolectric.buildActivity(PayFormActivity.class, started.intent).setup().get();
		List<EditText> fields = new ArrayList<>();
		collect(form.getWindow().getDecorView(), EditText.class, fields);
		// The fields follow the layout's tree order: card number, expiry, then security code.
		fields.get(0).setText(cardNumber);
		fields.get(1).setText("12/30");
		fields.get(2).setText("123");
		clickText(form.getWindow().getDecorView(), "Оплатить");
		assertTrue("form closed", form.isFinishing());
		// Hands the form's result code and data to the app for the same intent, as Android does
		// once the form has finished.
		shadowOf(host.activity).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		host.idle(100);
	}

	/**
	 * Adds v and then its descendants in depth-first order, whether or not they are shown.
	 */
	private static <T> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), type, found);
		}
	}

	/**
	 * Works like clickRow but searches only under the given root, so it can reach the separate
	 * payment form or a single card row.
	 */
	private void clickText(View root, String text) {
		View v = shownWithText(root, text);
		assertTrue("shown: " + text, v != null);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		host.idle(100);
	}

	/** The row of the card list that shows the text (its swipe row). */
	private View cardRow(String text) {
		// Returns null when the text is not shown. managesPaymentCards relies on this to check
		// that a card is absent.
		View v = shownWithText(host.activity.getWindow().getDecorView(), text);
		while (v != null && !(v instanceof SwipeLayout)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** A finger drags the row to the left, uncovering its buttons. */
	private void swipeLeft(View row) {
		// Starts 10 px in from the right edge and moves in five steps, each a sixth of the width
		// and 20 ms apart. For a 600 px row it goes 590, 490, 390, 290, 190, 90 and lifts at 90.
		float y = row.getHeight() / 2f, x = row.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 6f, y, 0));
		}
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - row.getWidth() * 5 / 6f, y, 0));
		// The idle gives the row time to settle open before its delete button is clicked.
		host.idle(300);
	}

	/**
	 * String.valueOf turns a missing toast into "null", so the comparison does not throw when no
	 * toast has shown.
	 */
	private boolean toastIs(String text) {
		return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	@Config(instrumentedPackages = "fresh.process.managesPaymentCards")
	public void managesPaymentCards() throws Exception {
		// Default mode with no trip: the drawer's cards button leads to the cards screen, which is
		// recognised by its cash row "Наличные".
		host = new AppHost(h -> client = h.registeredClient("+79161234567"));
		assertTrue("cards offered", host.waitFor(() -> host.activity.findViewById(R.id.btnMyBankCards).getVisibility() == View.VISIBLE, 15000));
		host.activity.findViewById(R.id.btnMyBankCards).performClick();
		assertTrue("cards screen", host.waitFor(() -> host.shownTexts().contains("Наличные"), 10000));

		// the bank declines: nothing is linked and the person is told why
		host.activity.findViewById(R.id.btnAddCard).performClick();
		payInForm("4000000000000333");
		// The toast is the link-error prefix followed by the decline message.
		assertTrue("declined", host.waitFor(() -> toastIs(host.activity.getString(R.string.bank_cards__link_card_error__prefix)
				+ "Платёж отклонён: оплата картой недоступна"), 5000));
		// Cards are listed masked, showing the first six and last four digits around six
		// asterisks: 4000000000000333 is shown as 400000******0333.
		assertEquals(null, cardRow("400000******0333"));

		PaidInTests.set(true);
		host.activity.findViewById(R.id.btnAddCard).performClick();
		payInForm("4000000000000333");
		assertTrue("linked card listed", host.waitFor(() -> cardRow("400000******0333") != null, 10000));
		// Index 0 is the one card linked above; its id and rebill id are what the profile is
		// compared against.
		Card card = new AcquiringSdk("", "", "").getCardList(client.uid)[0];

		// Tapping the card makes it the default: the app saves the encrypted id and rebill id in
		// the profile extra and shows a check mark.
		clickText(cardRow("400000******0333"), "400000******0333");
		assertTrue("made default", host.waitFor(() -> client.extra.containsKey("PAYMENT_PARAMS"), 10000));
		assertEquals(card.getCardId() + "\n" + card.getRebillId(), CipherHelper.getInstance().decrypt(client.extra.get("PAYMENT_PARAMS"),
				AppConfig.encryptionKeyA, AppConfig.encryptionKeyB));
		assertTrue("checked", host.waitFor(() -> cardRow("400000******0333").findViewById(R.id.icon_check).isShown(), 5000));

		swipeLeft(cardRow("400000******0333"));
		// The delete button is reachable only after the swipe has uncovered it, and it asks for
		// confirmation in an AlertDialog.
		cardRow("400000******0333").findViewById(R.id.delete).performClick();
		host.idle(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("removed", host.waitFor(() -> cardRow("400000******0333") == null, 10000));
		// Removing the row also unlinks the card on the SDK side, so the client's list is empty.
		assertEquals(0, new AcquiringSdk("", "", "").getCardList(client.uid).length);
	}

	@Test
	@Config(instrumentedPackages = "fresh.process.extendedModeRatingIsSentBeforeTheReferralOffer")
	public void extendedModeRatingIsSentBeforeTheReferralOffer() throws Exception {
		// In extended mode the rating is sent first, and the referral screen, recognised by R plus
		// the client's id, follows.
		startOnTrip(null, true);
		finishTrip();
		touchStars((RatingBar) host.activity.findViewById(R.id.ratingTotal), 4);
		host.activity.findViewById(R.id.btnMain).performClick();
		assertTrue("rating sent", host.waitFor(() -> order.score == 4, 10000));
		assertTrue("referral screen", host.waitFor(() -> host.shownTexts().contains("R" + client.id), 10000));
	}

	@Test
	@Config(instrumentedPackages = "fresh.process.showsTheReferralScreen")
	public void showsTheReferralScreen() throws Exception {
		// Extended mode with no trip: the drawer's referral button must become visible and lead to
		// the referral screen.
		host = new AppHost(h -> {
			AppConfig.positionSaved = true;
			client = h.registeredClient("+79161234567");
		});
		assertTrue("referral offered", host.waitFor(() -> host.activity.findViewById(R.id.btnRef).getVisibility() == View.VISIBLE, 15000));
		host.activity.findViewById(R.id.btnRef).performClick();
		assertTrue("referral screen", host.waitFor(() -> host.shownTexts().contains("R" + client.id), 10000));
	}

	// ---- the order summary (the new-order screens as a person goes through them) ----

	private Fragment screen() {
		// Returns the fragment now in the container, or null before any is there; shown's
		// isInstance check is false for null, so getView is never called on it.
		return host.activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private void shown(Class<? extends Fragment> type) throws InterruptedException {
		assertTrue(type.getSimpleName() + " shown", host.waitFor(() -> type.isInstance(screen()) && screen().getView() != null, 10000));
	}

	/**
	 * Searches only the current screen's view tree, so a matching id in the drawer or in an
	 * earlier fragment is not picked up.
	 */
	private View view(int id) {
		return screen().getView().findViewById(id);
	}

	/** Pickup Тверская 7 on the map, destination Арбат 24 by search: the summary with its price. */
	private void orderSummary() throws InterruptedException {
		shown(AddressFromMapFragment.class);
		List<MapView> maps = new ArrayList<>();
		// The MapView is found by type inside map_item, not by an id.
		collect(host.activity.findViewById(R.id.map_item), MapView.class, maps);
		maps.get(0).getController().setCenter(new GeoPoint(55.7590, 37.6110));
		// Centering the map at 55.7590, 37.6110 makes the app resolve the pickup as "Тверская
		// улица, 7".
		assertTrue(host.waitFor(() -> "Тверская улица, 7".equals(((TextView) view(R.id.short_text)).getText().toString()), 8000));
		view(R.id.btnNext).performClick();
		shown(AddressFromConfirmFragment.class);
		view(R.id.btnNext).performClick();
		shown(AddressToSearchFragment.class);
		((EditText) view(R.id.search)).setText("Арбат 24");
		// Search results arrive asynchronously, so the test waits for the row to appear and then
		// clicks it by position; rowOf gives -1 while the row is missing.
		assertTrue("found", host.waitFor(() -> rowOf("улица Арбат, 24") >= 0, 10000));
		((ListView) view(R.id.items)).performItemClick(null, rowOf("улица Арбат, 24"), 0);
		shown(AddressToListFragment.class);
		view(R.id.btnNext).performClick();
		shown(OrderSummaryFragment.class);
		assertTrue("priced", host.waitFor(() -> view(R.id.priceFixed).getVisibility() == View.VISIBLE, 10000));
	}

	/**
	 * A linear scan for an exact name match; it returns -1 when no row matches.
	 */
	private int rowOf(String name) {
		ListView list = (ListView) view(R.id.items);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((AddressItem) list.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	@Config(instrumentedPackages = "fresh.process.switchesPaymentByCardOnTheSummary")
	public void switchesPaymentByCardOnTheSummary() throws Exception {
		host = new AppHost(h -> {
			client = h.registeredClient("+79161234567");
			PaidInTests.linkedEarlier(client.uid, "4000000000000333");
		});
		// Card payment must be active before the summary is reached, or the pay-by-card item would
		// not be offered.
		assertTrue("card payment on", host.waitFor(() -> TinkoffSettings.isActive(), 15000));
		orderSummary();
		assertTrue(view(R.id.itemPaymentByCard).isShown());

		// a card is linked but none chosen for paying: the app offers the cards screen
		view(R.id.itemPaymentByCard).performClick();
		// The dialog is recognised by its text asking the person to choose a default card.
		assertTrue("asks to choose", host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& shownWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
						host.activity.getString(R.string.payment_by_card__need_select_default_card)) != null, 5000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("cards screen", host.waitFor(() -> cardRow("400000******0333") != null, 10000));
		clickText(cardRow("400000******0333"), "400000******0333");
		assertTrue("made default", host.waitFor(() -> cardRow("400000******0333").findViewById(R.id.icon_check).isShown(), 10000));
		// Closing the cards screen goes back to the summary, which is checked again before the
		// switch is tapped.
		host.activity.findViewById(R.id.btnClose).performClick();
		shown(OrderSummaryFragment.class);

		view(R.id.itemPaymentByCard).performClick();
		// The switch's state is read from the resource its icon drawable was created from,
		// swither_on.
		assertTrue("switched on", host.waitFor(() -> shadowOf(((ImageView) view(R.id.icon_payment_by_card_switcher)).getDrawable())
				.getCreatedFromResId() == R.drawable.swither_on, 5000));
		view(R.id.btnNext).performClick();
		assertTrue("order created", host.waitFor(() -> host.server.dispatch.orders.size() == 1, 10000));
		assertTrue("paid by card", host.server.dispatch.orders.values().iterator().next().paidByCard);
	}
}
