/*
 * Shows the HistoryScreen's orders in a list whose rows use one of three layouts chosen by order
 * state, keeps the list current from incoming messages, and opens a tapped order through
 * HistoryScreen.openItem. The adapter owns a Vector created in onCreateView; each change (replace,
 * append, update, remove) goes through the adapter, which re-sorts the whole list and notifies the
 * ListView. refreshState shows the waiting view while the service reports more to load and
 * otherwise copies its trips into the list. Message codes 11 to 14 replace, remove, update or
 * append orders and hide the waiting view, and every message, handled or not, then reaches the
 * base class.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.OrderNotifications;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.HistoryScreen;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.maximaclient.org458.disp2.R;

public class OrdersFragment extends BaseFragment2 {

	ListView listView;
	OrdersAdapter adapter;
	View waitingView;
	/**
	 * Shared with the adapter: it is the same Vector the adapter sorts and edits.
	 */
	List<Order> orders;
	/**
	 * Read once in onCreateView; used to hide the contact row when the order's phone is the user's
	 * own.
	 */
	private String currentUserPhone;
	/**
	 * Cached by getOrdersService once a lookup succeeds.
	 */
	HistoryScreen ordersService;
	
	public OrdersFragment() {

	}

	private void onItemClicked(int position, long id) {

		try {
			// Any row that is not an Order2 fails the cast and is reported through the catch.
			Order2 item = (Order2) adapter.getItem(position);
			getOrdersService().openItem(item);
		} catch (Exception e) {
			ErrorReporter.showError(
					this.getActivity(),
					String.format(getString(R.string.error_on_touch_order_fr),
							e.getMessage()), e);
		}
	}

	public static OrdersFragment newInstance() {
		OrdersFragment f = new OrdersFragment();
		return f;
	}

	class OrdersAdapter extends BaseAdapter {

		class OrderViewHolder {
			public View contactInfoLayout;
			public TextView contactInfoText;
			public View commentLayout;
			public TextView commentText;
			public View addrFromLayout;
			public TextView addrFromText;
			public View addrToLayout;
			public TextView addrToText;
			public View idLayout;
			public TextView idText;
			public View tariffLayout;
			public TextView tariffText;
			public TextView stateText;
			public View winTripLayout;
			public TextView winTripText;
			public View discountLayout;
			public TextView discountText;
			public View costPlanLayout;
			public TextView costPlanText;
			public View crewPlanLayout;
			public TextView crewPlanText;
			public View timedSignLayout;
			public View crewLayout;
			public TextView crewText;
			public View completeDateLayout;
			public TextView completeDateText;
			public View costFactLayout;
			public TextView costFactText;
		}

		/**
		 * Row type values must run from 0 to typeCount - 1, as ListView uses them as indexes for
		 * view recycling.
		 */
		final int typeCreated = 0;
		final int typeActive = 1;
		final int typeCompleted = 2;

		final int typeCount = 3;

		LayoutInflater inflater;

		List<Order> orders;

		public OrdersAdapter(LayoutInflater inflater, List<Order> orders) {
			this.inflater = inflater;
			this.orders = orders;
			// Sorts the passed list in place, so the fragment's orders field is reordered too.
			Collections.sort(this.orders, comparator);
		}

		/**
		 * Ranks: active and unfinished 0, active and finished 1, inactive and unfinished 2,
		 * inactive and finished 3; any non-Order2 order gets 2.
		 */
		private int orderRank(Order order) {
			if (!(order instanceof Order2))
				return 2;
			int rank = ((Order2) order).isActive() ? 0 : 2;
			// Finished adds one to the base rank, e.g. an inactive finished order gets 2 + 1 = 3.
			return ((Order2) order).isFinishedState() ? rank + 1 : rank;
		}

		/**
		 * Orders are ranked active first and finished after unfinished, then by trip id,
		 * ascending. An order that is not Order2 ranks as neither active nor finished.
		 */
		Comparator<Order> comparator = new Comparator() {

			public int compareOrders(Order order1, Order order2) {

				// active orders are first, finished orders after unfinished ones
				int res = compareInts(orderRank(order1), orderRank(order2));
				// Equal ranks fall back to trip id: two inactive unfinished orders with trip ids
				// 10 and 4 sort as 4 then 10.
				if (res == 0)
					res = compareByKey(order1.getIdent(), order2.getIdent());

				return res;
			}

			public int compare(Object arg0, Object arg1) {

				// Raw Comparator, so elements are cast here and a non-Order element throws
				// ClassCastException.
				Order order1 = (Order) arg0;
				Order order2 = (Order) arg1;

				return compareOrders(order1, order2);
			}
		};

		private void bindOrderInfo(Order2 order, OrderViewHolder holder) {

			holder.idText.setText("" + order.getIdent());
			holder.stateText.setText(OrderNotifications.getStateText(getResources(),
					order.getState(), order.isPreliminary));
			
			// Since && binds tighter than ||, the row shows when either number is non-blank and
			// differs from the user's; the text then takes callbackPhone whenever it is non-blank,
			// and phone only otherwise.
			if (!StringUtils.isBlank(order.callbackPhone)
					&& !isSameContact(currentUserPhone, order.callbackPhone)
					|| (!StringUtils.isBlank(order.phone) && !isSameContact(
							currentUserPhone, order.phone))) {
				holder.contactInfoLayout.setVisibility(View.VISIBLE);
				holder.contactInfoText
						.setText(!StringUtils.isBlank(order.callbackPhone) ? order.callbackPhone
								: order.phone);
			} else {
				holder.contactInfoLayout.setVisibility(View.GONE);
			}

			if (!StringUtils.isBlank(order.comment)) {
				holder.commentLayout.setVisibility(View.VISIBLE);
				holder.commentText.setText(order.comment);
			} else {
				holder.commentLayout.setVisibility(View.GONE);
			}

			// First and last address fill the from and to rows separately; a null address hides
			// its row.
			Address addressFrom = order.getFirstAddress();

			if (addressFrom != null) {
				holder.addrFromLayout.setVisibility(View.VISIBLE);
				holder.addrFromText.setText(addressFrom.name);
			} else
				holder.addrFromLayout.setVisibility(View.GONE);

			Address addressTo = order.getLastAddress();
			if (addressTo != null) {
				holder.addrToLayout.setVisibility(View.VISIBLE);
				holder.addrToText.setText(addressTo.name);
			} else
				holder.addrToLayout.setVisibility(View.GONE);

			if (!StringUtils.isBlank(order.tariff)) {
				holder.tariffLayout.setVisibility(View.VISIBLE);
				holder.tariffText.setText(order.tariff);
			} else
				holder.tariffLayout.setVisibility(View.GONE);

			if (order.hasWinTrip()) {
				holder.winTripLayout.setVisibility(View.VISIBLE);
				holder.winTripText.setText(order.getWinTripInfo());
			} else
				holder.winTripLayout.setVisibility(View.GONE);

			if (order.hasDiscount()) {
				holder.discountLayout.setVisibility(View.VISIBLE);
				holder.discountText.setText(order.getDiscountInfo());
			} else
				holder.discountLayout.setVisibility(View.GONE);
		}

		/**
		 * Finds the views every row layout shares; type-specific views are looked up in getView.
		 */
		private void bindCommonViews(OrderViewHolder holder, View view) {

			holder.contactInfoLayout = (View) view
					.findViewById(R.id.llContactInfo);
			holder.contactInfoText = (TextView) view
					.findViewById(R.id.tvContactInfo);

			holder.commentLayout = (View) view.findViewById(R.id.llComment);
			holder.commentText = (TextView) view
					.findViewById(R.id.tvInfoComment);

			holder.addrFromLayout = (View) view.findViewById(R.id.llAddrFrom);
			holder.addrFromText = (TextView) view.findViewById(R.id.tvAddrFrom);

			holder.addrToLayout = (View) view.findViewById(R.id.llAddrTo);
			holder.addrToText = (TextView) view.findViewById(R.id.tvAddrTo);

			holder.idLayout = (View) view.findViewById(R.id.llID);
			holder.idText = (TextView) view.findViewById(R.id.tvId);

			holder.tariffLayout = (View) view.findViewById(R.id.llTariff);
			holder.tariffText = (TextView) view.findViewById(R.id.tvTariff);

			holder.winTripLayout = (View) view.findViewById(R.id.llWinTrip);
			holder.winTripText = (TextView) view.findViewById(R.id.tvWinTrip);

			holder.discountLayout = (View) view.findViewById(R.id.llDiscount);
			holder.discountText = (TextView) view.findViewById(R.id.tvDiscount);

			holder.stateText = (TextView) view.findViewById(R.id.tvState);

		}

		/**
		 * True when both are blank or they are equal ignoring case; "" against "123" gives false,
		 * "ab" against "AB" gives true.
		 */
		private boolean isSameContact(String phone, String callbackPhone) {
			if (StringUtils.isBlank(phone) && StringUtils.isBlank(callbackPhone))
				return true;
			if (!StringUtils.isBlank(phone)
					&& phone.equalsIgnoreCase(callbackPhone))
				return true;
			if (!StringUtils.isBlank(callbackPhone)
					&& callbackPhone.equalsIgnoreCase(phone))
				return true;

			return false;
		}

		/**
		 * Uses comparisons instead of subtraction so extreme trip ids cannot overflow the result.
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

		public void replaceOrders(List<Order> loadedOrders) {
			// Clearing and refilling keeps the same list object that the fragment's orders field
			// points to.
			orders.clear();
			addOrdersAndSort(loadedOrders);
		}

		public void addOrdersAndSort(List<Order> loadedOrders) {
			// No duplicate check: an order already in the list is added a second time.
			orders.addAll(loadedOrders);
			Collections.sort(orders, comparator);
			this.notifyDataSetChanged();
		}

		/**
		 * Behaves like addOrdersAndSort, but accepts a list typed as Order2.
		 */
		public void appendArchived(List<Order2> loadedOrders) {
			orders.addAll(loadedOrders);
			Collections.sort(orders, comparator);
			this.notifyDataSetChanged();
		}

		public void removeOrders(List<Trip> removedOrderIds) {
			boolean orderRemoved = false;
			// A null or empty list leaves the data alone and sends no change notice.
			if ((removedOrderIds != null) && (removedOrderIds.size() > 0)) {
				// Walks backwards so removing index i never shifts the rows still to be checked.
				for (int i = orders.size() - 1; i >= 0; i--) {
					for (Trip o : removedOrderIds) {

						if (o.matches(orders.get(i).getIdent())) {
							orders.remove(i);
							orderRemoved = true;
							// Stops at the first matching trip, since the row at i is already
							// gone.
							break;
						}
					}
				}

			}

			if (orderRemoved)
				this.notifyDataSetChanged();
		}

		public void updateOrders(List<Order> loadedOrders) {
			boolean orderUpdated = false;
			if ((loadedOrders != null) && (loadedOrders.size() > 0)) {
				// Each update replaces only the first current order whose trip matches; an update
				// with no match is dropped, not added.
				for (int i = 0; i < loadedOrders.size(); i++) {
					Order update = loadedOrders.get(i);

					for (int j = 0; j < orders.size(); j++) {
						Order currOrder = orders.get(j);
						if (currOrder.getIdent().matches(update.getIdent())) {
							orders.set(j, update);
							orderUpdated = true;
							break;
						}
					}
				}

			}

			// Re-sorts even when nothing matched, but notifies only when an order was replaced.
			Collections.sort(orders, comparator);

			if (orderUpdated)
				this.notifyDataSetChanged();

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
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			int res = 0;

			// Every item must be an Order2; other orders fail this cast.
			Order2 order = (Order2) getItem(position);

			// Created and Unknown use the created layout, Leave, Running, Stop and Wait the active
			// layout, and every other state the completed layout.
			switch (order.getState()) {
			case Created:
			case Unknown:
				res = typeCreated;
				break;
			case Leave:
			case Running:
			case Stop:
			case Wait:
				res = typeActive;
				break;
			default:
				res = typeCompleted;
				break;
			}

			return res;

		}

		@Override
		public int getViewTypeCount() {
			return typeCount;
		}

		/**
		 * A recycled convertView is reused only with its holder from the tag; ListView hands back
		 * views of the same type, so the type-specific holder fields are filled.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			int viewType = getItemViewType(position);

			OrderViewHolder holder;

			if (convertView == null) {
				holder = new OrderViewHolder();

				// Each type inflates its own layout, runs bindCommonViews, then finds the views
				// only that layout has.
				switch (viewType) {

				case typeCreated:
					view = inflater.inflate(
							R.layout.order_item_info_created, parent, false);

					bindCommonViews(holder, view);

					holder.costPlanLayout = (View) view
							.findViewById(R.id.llCostPlan);
					holder.costPlanText = (TextView) view
							.findViewById(R.id.tvCostPlan);

					holder.crewPlanLayout = (View) view
							.findViewById(R.id.llCrewPlan);
					holder.crewPlanText = (TextView) view
							.findViewById(R.id.tvCrewPlan);

					holder.timedSignLayout = (View) view
							.findViewById(R.id.flTimedSign);

					break;
				case typeActive:

					view = inflater.inflate(
							R.layout.order_item_info_active, parent, false);

					bindCommonViews(holder, view);

					holder.crewLayout = (View) view.findViewById(R.id.llCrew);
					holder.crewText = (TextView) view.findViewById(R.id.tvCrew);

					break;

				case typeCompleted:
					// Inflated without a parent, unlike the other two types.
					view = inflater.inflate(R.layout.order_item_info_complited,
							null);

					bindCommonViews(holder, view);

					holder.completeDateLayout = (View) view
							.findViewById(R.id.llCompliteDate);
					holder.completeDateText = (TextView) view
							.findViewById(R.id.tvCompliteDate);

					holder.costFactLayout = (View) view
							.findViewById(R.id.llCostFact);
					holder.costFactText = (TextView) view
							.findViewById(R.id.tvCostFact);

					break;

				default:
					break;
				}

				view.setTag(holder);

			}

			// Read back from the tag both for a new view and for a recycled one.
			holder = (OrderViewHolder) view.getTag();

			Order2 order = (Order2) getItem(position);

			// Common fields first, then the block for this row's type.
			bindOrderInfo(order, holder);

			switch (viewType) {

			case typeCreated:

				if (order.hasPlan()) {
					holder.costPlanLayout.setVisibility(View.VISIBLE);
					// "%s" formats the plan with its toString.
					holder.costPlanText.setText(String.format("%s",
							order.getPlan()));

				} else
					holder.costPlanLayout.setVisibility(View.GONE);

				if (order.hasCrewPlan()) {
					holder.crewPlanLayout.setVisibility(View.VISIBLE);
					CarInfo crew = order.getCrewPlan();
					// The crew plan's mark, color and number fill the format string in that order.
					holder.crewPlanText.setText(String.format(
							getString(R.string.order_info_crew_plan_info),
							crew.mark, crew.color, crew.number));

				} else
					holder.crewPlanLayout.setVisibility(View.GONE);

				if (order.isSpecifiedTime) {
					holder.timedSignLayout.setVisibility(View.VISIBLE);

				} else
					holder.timedSignLayout.setVisibility(View.GONE);

				break;

			case typeActive:

				holder.crewLayout.setVisibility(View.VISIBLE);
				// The crew is dereferenced without a null check.
				CarInfo crew = order.getCrew();
				holder.crewText.setText(String.format(
						getString(R.string.order_info_crew_fact_info),
						crew.mark, crew.color, crew.number));

				break;

			case typeCompleted:

				// Fact cost and completion date are set without hiding their rows when empty.
				holder.costFactText.setText(order.getFact());
				holder.completeDateText.setText(order.getCompleteDate());

				break;
			default:
				break;
			}

			return view;
		}
	}

	private void handleUpdate(List<Order> trips) {
		// Hides the waiting view before the full list is replaced.
		setWaitingVisible(false);
		adapter.replaceOrders(trips);
	}

	public void setWaitingVisible(boolean visible) {
		if (visible)
			waitingView.setVisibility(View.VISIBLE);
		else
			waitingView.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	private void refreshState() {
		// While the service reports more to load, the waiting view shows and the list is left
		// unchanged.
		setWaitingVisible(getOrdersService().hasMore());
		if (!getOrdersService().hasMore())
			adapter.replaceOrders(getOrdersService().getTrips());
	}

	HistoryScreen getOrdersService() {
		// A null lookup is not cached, so the next call looks again.
		if (ordersService == null)
			this.ordersService = (HistoryScreen) ScreenController.getInstance()
					.findStateOfType(HistoryScreen.class);
		return ordersService;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_orders, container, false);

		listView = (ListView) view.findViewById(R.id.list);

		// ListView shows this view itself whenever the adapter is empty.
		listView.setEmptyView(view.findViewById(R.id.rlEmpty));
		waitingView = (View) view.findViewById(R.id.rlWaiting);

		currentUserPhone = ClientProfile.getInstance().getPhone();

		// Created anew with each view, so a recreated view starts from an empty list before
		// refreshState.
		orders = new Vector<Order>();
		adapter = new OrdersAdapter(this.getActivity().getLayoutInflater(),
				orders);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onItemClicked(position, id);
			}
		});

		// Needs the adapter set, since it may replace the orders at once.
		refreshState();

		return view;
	}

	@Override
	protected void handleMessage(Envelope m) {
		switch (m.code) {
		// Payload types follow the code: 11 and 13 carry orders, 12 trips to remove, 14 Order2
		// rows to append.
		case 11:
			handleUpdate((List<Order>) m.payload);
			break;
		case 12:
			setWaitingVisible(false);
			adapter.removeOrders((List<Trip>) m.payload);
			break;
		case 13:
			setWaitingVisible(false);
			adapter.updateOrders((List<Order>) m.payload);
			break;
		case 14:
			setWaitingVisible(false);
			adapter.appendArchived((List<Order2>) m.payload);
			break;
		}

		// Called for every code, including those handled above.
		super.handleMessage(m);
	}

}
