/*
 * Shows the orders held by the MainScreen state as a swipeable list sorted by trip id, and passes
 * a tapped order back to a MainScreen to be selected again. onCreateView builds the list, the
 * adapter and the pull-to-refresh handler; the adapter sorts the list it is given in place when
 * constructed and binds every row from scratch in fillValues. A pull to refresh calls
 * reloadOrders, and message code 46 in handleMessage ends the spinner. The MainScreen is looked up
 * through ScreenController and cached in archiveService once found.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.MainScreen;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.maximaclient.org458.disp2.R;

public class ArchiveOrdersFragment extends BaseFragment2 {

	ListView listView;
	ArchiveOrdersAdapter adapter;
	private View waitingView;

	View emptyView;

	SwipeRefreshLayout refreshLayout;
	/**
	 * Filled lazily by getArchiveService; stays null until a lookup succeeds.
	 */
	MainScreen archiveService;

	public ArchiveOrdersFragment() {

	}

	private void onItemClicked(int position, long id) {
		// The click id is ignored; only the position picks the order.
		repeatOrderAt(position);
	}

	private void repeatOrder(Order order) {
		// Looks the MainScreen up again through findState rather than using the cached
		// archiveService.
		MainScreen state = (MainScreen) ScreenController.getInstance().findState(
				MainScreen.class, null);

		// Any exception here, including one from a failed lookup, reaches the catch in
		// repeatOrderAt and is shown as an error.
		state.selectOrder(order);

	}

	private boolean matchesFilter(Trip order) {
		// Returns false for every trip, so bindItem hides the flag row whenever that row is
		// present.
		return false;
	}

	public static ArchiveOrdersFragment newInstance() {
		ArchiveOrdersFragment f = new ArchiveOrdersFragment();
		return f;
	}

	/**
	 * Rows are recreated in generateView and filled in fillValues; the swipe library calls both,
	 * so there is no getView here.
	 */
	class ArchiveOrdersAdapter extends BaseSwipeAdapter {

		final int firstType = 0;
		final int secondType = 1;

		LayoutInflater inflater;

		class ArchiveOrderViewHolder {
			public View contactInfoLayout;
			public TextView contactInfoText;
			public View commentLayout;
			public TextView commentText;
			public View routeLayout;
			public TextView routeText;
			public View idLayout;
			public TextView idText;
			public View tariffLayout;
			public TextView tariffText;
			public View winTripLayout;
			public TextView winTripText;
			public View discountLayout;
			public TextView discountText;
			public View remarkLayout;
			public TextView remarkText;
			public View costFactLayout;
			public TextView costFactText;
			public View deleteButton;
			public View repeatButton;
			public View flagLayout;
			public View contentLayout;

		}

		/**
		 * Same list object the constructor received, so sorting it also reorders the caller's
		 * list.
		 */
		List<Order> orders;

		public ArchiveOrdersAdapter(LayoutInflater inflater, List<Order> orders) {
			this.inflater = inflater;
			this.orders = orders;
			// Sorting mutates the passed list in place; trip ids 7, 3, 5 become 3, 5, 7.
			Collections.sort(this.orders, comparator);
			// Single mode in the swipe library lets only one row be swiped open at a time.
			this.setMode(Attributes.Mode.Single);

		}

		@Override
		public View generateView(int arg0, ViewGroup arg1) {
			// attachToRoot is false so the ListView, not the inflater, adds the row to the parent.
			return inflater.inflate(R.layout.list_item__archive_order, arg1, false);
		}

		/**
		 * Orders are ranked by trip id, ascending, whatever their state.
		 */
		Comparator<Order> comparator = new Comparator() {

			public int compareOrders(Order order1, Order order2) {

				// Only the trip id is compared, so orders in any state are mixed together by id.
				int res = compareByKey(order1.getIdent(), order2.getIdent());

				return res;
			}

			public int compare(Object arg0, Object arg1) {

				// The anonymous Comparator is raw, so the casts are needed and a non-Order element
				// throws ClassCastException.
				Order order1 = (Order) arg0;
				Order order2 = (Order) arg1;

				return compareOrders(order1, order2);
			}
		};

		/**
		 * flagLayout is not looked up here, so it stays null and bindItem skips it.
		 */
		private void bindViews(ArchiveOrderViewHolder holder, View view) {

			holder.repeatButton = view.findViewById(R.id.repeat);
			holder.deleteButton = view.findViewById(R.id.delete);
			holder.contentLayout = view.findViewById(R.id.llContent);
			holder.contactInfoLayout = view.findViewById(R.id.llContactInfo);
			holder.contactInfoText = (TextView) view.findViewById(R.id.tvContactInfo);
			holder.commentLayout = view.findViewById(R.id.llComment);
			holder.commentText = (TextView) view.findViewById(R.id.tvInfoComment);
			holder.routeLayout = view.findViewById(R.id.llRoute);
			holder.routeText = (TextView) view.findViewById(R.id.tvRoute);
			holder.remarkLayout = view.findViewById(R.id.llRemark);
			holder.remarkText = (TextView) view.findViewById(R.id.tvRemark);
			holder.idLayout = view.findViewById(R.id.llID);
			holder.idText = (TextView) view.findViewById(R.id.tvId);
			holder.tariffLayout = view.findViewById(R.id.llTariff);
			holder.tariffText = (TextView) view.findViewById(R.id.tvTariff);
			holder.winTripLayout = view.findViewById(R.id.llWinTrip);
			holder.winTripText = (TextView) view.findViewById(R.id.tvWinTrip);
			holder.discountLayout = view.findViewById(R.id.llDiscount);
			holder.discountText = (TextView) view.findViewById(R.id.tvDiscount);
			holder.costFactLayout = view.findViewById(R.id.llCostFact);
			holder.costFactText = (TextView) view.findViewById(R.id.tvCostFact);

		}

		/**
		 * Compares with > and < instead of subtracting, so extremes do not overflow: 1 against
		 * Integer.MIN_VALUE gives 1, where 1 - MIN_VALUE would wrap to a negative value.
		 */
		int compareInts(int a, int b) {
			int res = 0;
			if (a > b)
				res = 1;
			else if (a < b)
				res = -1;

			return res;
		}

		int compareByKey(Trip a, Trip b) {
			int res = 0;
			int ida = a.tripId;
			int idb = b.tripId;

			res = compareInts(ida, idb);

			return res;
		}

		@Override
		public int getViewTypeCount() {
			// One row type, matching getItemViewType, which always returns 0.
			return 1;
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so it follows the sorted order rather than the order itself.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		private void bindItem(int position, Order order, ArchiveOrderViewHolder holder) {

			// Tags carry the trip on the action buttons and the position on the content area, so a
			// handler can tell which row was touched.
			if (holder.repeatButton != null)
				holder.repeatButton.setTag(order.getIdent());
			if (holder.contentLayout != null)
				holder.contentLayout.setTag(position);

			if (holder.deleteButton != null)
				holder.deleteButton.setTag(order.getIdent());

			if (holder.flagLayout != null) {
				if (matchesFilter(order.getIdent()))
					holder.flagLayout.setVisibility(View.VISIBLE);
				else
					holder.flagLayout.setVisibility(View.GONE);
			}

			// Concatenating with "" turns the trip into text via its toString.
			holder.idText.setText("" + order.getIdent());

			holder.contactInfoLayout.setVisibility(View.GONE);

			// The route row shows only when the order has at least one address; null and empty
			// lists both hide it.
			if (order.getAddresses() != null && order.getAddresses().size() > 0) {
				holder.routeLayout.setVisibility(View.VISIBLE);
				holder.routeText.setText(Address.joinNames(order.getAddresses()));
			} else {
				holder.routeLayout.setVisibility(View.GONE);
			}

			holder.costFactText.setText(StringUtils.formatDecimal(order.getCost(), 1));

			// The creation value goes into the remark row; when it is blank the text is cleared as
			// well as hidden.
			if (!StringUtils.isBlank(order.getCreated())) {
				holder.remarkLayout.setVisibility(View.VISIBLE);
				holder.remarkText.setText(order.getCreated());
			} else {
				holder.remarkLayout.setVisibility(View.GONE);
				holder.remarkText.setText("");
			}

		}

		@Override
		public void fillValues(int position, View view) {

			Order order = (Order) getItem(position);
			// A new holder and fresh findViewById calls on every fill; nothing is cached on the
			// row view.
			ArchiveOrderViewHolder holder = new ArchiveOrderViewHolder();
			bindViews(holder, view);
			bindItem(position, order, holder);

		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipeItem;
		}

	}

	private void updateEmptyView() {
		// Needs the adapter built, so it is called only at the end of onCreateView.
		emptyView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
	}

	private void refreshEmptyState() {
		updateEmptyView();
	}

	/**
	 * Failures are logged and shown as a toast rather than thrown out of the refresh callback. The
	 * spinner stops when message 46 arrives, or at once when the request fails.
	 */
	private void reloadOrders() {
		try {
			// The service answers later; code 46 in handleMessage is what stops the spinner on
			// success.
			getArchiveService().requestStatus();
		} catch (Exception e) {
			LogUtils.logError(e);
			refreshLayout.setRefreshing(false);
			this.postToast(e.getMessage());
		}

	}

	MainScreen getArchiveService() {
		if (this.archiveService == null) {
			// A null result is not cached, so the next call tries the lookup again.
			archiveService = (MainScreen) ScreenController.getInstance().findStateOfType(
					MainScreen.class);
		}
		return this.archiveService;
	}

	void repeatOrderAt(int position) {

		try {
			// An out-of-range position or a failed cast lands in the catch below.
			Order order = (Order) adapter.getItem(position);

			repeatOrder(order);

		} catch (Exception e) {
			ErrorReporter
					.showError(this.getActivity(), String.format(getString(R.string.error_on_touch_order_fr),
							e.getMessage()), e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_archive_orders_new, container, false);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadOrders();

			}
		});
		listView = (ListView) view.findViewById(R.id.list);

		emptyView = (View) view.findViewById(R.id.rlEmpty);
		// Hidden until refreshEmptyState decides from the adapter count once the list is set up.
		emptyView.setVisibility(View.GONE);
		waitingView = (View) view.findViewById(R.id.rlWaiting);

		// Needs the fragment attached to an activity and the MainScreen found; the adapter then
		// sorts that screen's order list in place.
		adapter = new ArchiveOrdersAdapter(this.getActivity().getLayoutInflater(), getArchiveService()
				.getOrders());

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClicked(position, id);
			}
		});

		// Runs after setAdapter so the count it checks is the loaded one.
		refreshEmptyState();

		return view;
	}

	@Override
	protected void handleMessage(Envelope m) {
		switch (m.code) {
		// Code 46 is consumed here and not passed to the base class; every other code is.
		case 46:
			refreshLayout.setRefreshing(false);
			break;
		default:
			super.handleMessage(m);
			break;
		}

	}

}
