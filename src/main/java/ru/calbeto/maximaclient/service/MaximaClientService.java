/*
 * Runs a long-lived Android service that the app's screens bind to, sends every server request,
 * and turns the replies into Envelope events for the registered UI dispatchers. Replies come back
 * through onResult/onFailure, and are routed by comparing the request id against per-kind id
 * fields, so each sender must store its id before or right after it sends. Periodic work runs on a
 * shared TaskScheduler: the active-orders timer, the per-order tracker, the crew poll and the
 * background ping. A location thread and a monitor thread run beside it, and the monitor stops the
 * service once nothing is bound and no task is left. Shared state is guarded by separate locks:
 * handlersLock for the dispatcher list, ordersLock for the timer and active-order edits,
 * addressesLock for favorite addresses, and monitorLock for the monitor's wait/notify.
 */
package ru.calbeto.maximaclient.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.adapter.SavedAddressItem;
import ru.calbeto.maximaclient.app.AddressDisplayMode;
import ru.calbeto.maximaclient.app.AddressDisplayModeMapper;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.ConnectionInitializer;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.api.RequestListener;
import ru.calbeto.maximaclient.app.api.RequestParams;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.params.Param;
import ru.calbeto.maximaclient.app.order.Item;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.OrderNotifications;
import ru.calbeto.maximaclient.app.order.OrderSource;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.app.task.BackgroundTask;
import ru.calbeto.maximaclient.app.task.NetworkTask;
import ru.calbeto.maximaclient.background.BackgroundMonitor;
import ru.calbeto.maximaclient.db.ConnectionsStore;
import ru.calbeto.maximaclient.db.DatabaseHelper;
import ru.calbeto.maximaclient.db.NewsStorage;
import ru.calbeto.maximaclient.db.OrdersCache;
import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.DetailsEnvelope;
import ru.calbeto.maximaclient.event.Dispatcher;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.FlagsEnvelope;
import ru.calbeto.maximaclient.event.HandlerDispatcher;
import ru.calbeto.maximaclient.event.EntriesEnvelope;
import ru.calbeto.maximaclient.event.RangeEnvelope;
import ru.calbeto.maximaclient.event.RequestEnvelope;
import ru.calbeto.maximaclient.event.SessionEnvelope;
import ru.calbeto.maximaclient.event.StatusEnvelope;
import ru.calbeto.maximaclient.event.TimedEnvelope;
import ru.calbeto.maximaclient.event.VectorEnvelope;
import ru.calbeto.maximaclient.util.net.HttpClient;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.maximaclient.notice.Notice;
import ru.calbeto.maximaclient.fragments.OrderStatus;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.ActivationScreen;
import ru.calbeto.maximaclient.activeorder.ActiveOrderPresenter;
import ru.calbeto.maximaclient.activeorder.DebugScreen;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.api.ApiUrls;
import ru.calbeto.maximaclient.response.BitmapHolder;
import ru.calbeto.maximaclient.response.JsonResponse;
import ru.calbeto.maximaclient.response.ClientConfig;
import ru.calbeto.maximaclient.response.ClientInfoResponse;
import ru.calbeto.maximaclient.response.CrewStatusResponse;
import ru.calbeto.maximaclient.response.CrewsOnlineResponse;
import ru.calbeto.maximaclient.response.DirectCallResponse;
import ru.calbeto.maximaclient.response.DriverInfo;
import ru.calbeto.maximaclient.response.MessagesResponse;
import ru.calbeto.maximaclient.response.OrderListResponse;
import ru.calbeto.maximaclient.response.OrderStateResponse;
import ru.calbeto.maximaclient.response.OrdersResponse;
import ru.calbeto.maximaclient.response.OrganizationResponse;
import ru.calbeto.maximaclient.response.ServiceDeskResponse;
import ru.calbeto.maximaclient.response.SyncResponse;
import ru.calbeto.maximaclient.response.TripInfoResponse;
import ru.calbeto.maximaclient.response.UserProfile2;
import ru.calbeto.util.BlurUtils;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.FileNameUtils;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;
import ru.calbeto.util.geo.LocationListener2;
import ru.calbeto.util.geo.LocationTracker;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.scheduler.PausableTask;
import ru.calbeto.scheduler.Task;
import ru.calbeto.scheduler.TaskScheduler;

/**
 * Acts as the RequestListener for most requests, so the id fields below decide which handler a
 * reply reaches. It also receives connection-setup, instance-cache, order-source and network-task
 * callbacks, and forwards each as an envelope or a follow-up request.
 */
public class MaximaClientService extends Service implements LocationListener, ConnectionInitializer.ConnectionListener,
	RequestListener, InstanceCache.Listener, OrderSource.SourceListener, NetworkTask.Callback {

	private NotificationManager notificationManager;
	/**
	 * Intent for the screen to open. prepareLaunchIntent sets it, and openScreen replaces it with
	 * one for another class.
	 */
	private Intent launchIntent;
	/**
	 * The monitor thread waits on this object for up to 30 seconds at a time, and shutdownMonitor
	 * notifies it so the wait ends at once.
	 */
	final Object monitorLock = new Object();

	SharedPreferences prefs;

	DatabaseHelper dbHelper;
	SQLiteDatabase database;

	Thread monitorThread;

	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	Vector<SavedAddressItem> favoriteAddresses;

	/**
	 * Each id field holds the id of the latest request of its kind, and 0 means none. onResult and
	 * onFailure compare an incoming id against them to pick a handler.
	 */
	long noopRequestId = 0;
	long syncRequestId = 0;
	long clientInfoRequestId = 0;
	long addressRequestId = 0;
	/**
	 * Ids of the detail requests that processOrders sends, one per server. Their replies are
	 * routed to handleOrderDetailsResult.
	 */
	Vector<Long> currentOrdersRequestIds = new Vector<Long>();

	LocalBinder binder = new LocalBinder();

	ActiveOrdersTimer activeOrdersTimer;
	OrderTracker orderTracker;

	BackgroundMonitorTask backgroundMonitorTask;
	/**
	 * Schedules the wake-up alarm in onDestroy, and onStart/onStartCommand cancel it when the
	 * service runs again.
	 */
	BackgroundMonitor backgroundMonitor = new BackgroundMonitor();

	/**
	 * Boxed id of the pending driver-photo request. requestDriverPhoto cancels the old request
	 * before it replaces this id, and handleDriverPhotoResponse reports the photo under it.
	 */
	Long driverPhotoRequestId = 0l;
	/**
	 * Driver id and photo checksum of the pending photo request. The response handler uses them to
	 * name the saved file and to update the driver's row.
	 */
	int driverId = 0;
	long driverPhotoCrc = 0;
	long geoRequestId = 0;
	long lastQueryId = 0;
	long orderInfoRequestId = 0;
	long orderDetailRequestId = 0;
	long messagesRequestId = 0;
	long configRequestId = 0;

	/**
	 * Guards creation and teardown of activeOrdersTimer and in-place edits of the active-order
	 * vector.
	 */
	final Object ordersLock = new Object();

	long ordersListRequestId = 0;
	long cancelRequestId;
	long profileRequestId = 0;

	/**
	 * Created in onCreate, so it posts to the thread that runs the service's lifecycle callbacks.
	 * Config and profile handlers use it to run work there.
	 */
	Handler handler;

	PollTask pollTask;

	private void startLocationPolling() {
		// Tracking is started on every call. Only the thread start below is limited to once.
		LocationTracker.getInstance().startTracking();

		try {
			// A Thread object can be started only once, so a thread already started keeps
			// running and is not started again.
			if (locationThread.getState() == Thread.State.NEW)
				locationThread.start();
		} catch (Exception e) {
			LogUtils.logError(e);
		}
	}

	ru.calbeto.maximaclient.util.net.RequestListener httpListener = new ru.calbeto.maximaclient.util.net.RequestListener() {
		@Override
		public void onResponse(HttpRequest request) {
			dispatchEnvelope(new CommandResult(request.getId(), request));
		}

		@Override
		public void onFailure(HttpRequest request, String errorMessage) {
			dispatchEnvelope(new CommandResult(request.getId(), request, true, errorMessage));
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

	};

	RequestListener cancelListener = new RequestListener() {
		@Override
		public void onResult(long requestId, Object response) {
			JsonResponse cancelResponse = JsonResponse.from(response);
			if (cancelResponse.isError())
				dispatchEnvelope(new TimedEnvelope(requestId, false, cancelResponse.getMessage()));
			else
				dispatchEnvelope(new TimedEnvelope(requestId, true, cancelResponse.getMessage()));
		}

		@Override
		public void onFailure(long requestId, String errorMessage, Object details) {
			dispatchEnvelope(new TimedEnvelope(requestId, false, errorMessage));
		}

	};

	/**
	 * Runs every 5 seconds until stopRequested. On the debug or activation screen it always asks
	 * for a location refresh. On the active-order screen it asks only while the order is Unknown,
	 * Leave, Created or Wait, and on any other screen it does nothing. An interrupt only cuts one
	 * sleep short and is reported, so the loop keeps going; only stopRequested ends it.
	 */
	Thread locationThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				while (!stopRequested) {
					Screen currentScreen = ScreenController.getInstance().onRefresh();

					if (!(currentScreen instanceof DebugScreen) && !(currentScreen instanceof ActivationScreen)) {
						if (currentScreen instanceof ActiveOrderPresenter) {
							ActiveOrderPresenter activeOrderActivityState = (ActiveOrderPresenter) ScreenController.getInstance()
									.findStateOfType(ActiveOrderPresenter.class);
							if (activeOrderActivityState != null) {
								OrderStatus orderStatus = activeOrderActivityState.requestParams().getState();
								if (orderStatus == OrderStatus.Unknown || orderStatus == OrderStatus.Leave
										|| orderStatus == OrderStatus.Created || orderStatus == OrderStatus.Wait)
									requestLocationIfNeeded();
							}
						}
					} else {
						requestLocationIfNeeded();
					}

					try {
						Thread.sleep(5 * 1000);
					} catch (InterruptedException e) {
						// An interrupt from stopLocationPolling lands here. The loop then checks
						// stopRequested again rather than exiting.
						ErrorReporter.reportError(getString(R.string.error_on_location_requesting_timeout), e);
					}
				}
			} catch (Exception e) {
				ErrorReporter.reportError(getString(R.string.error_on_location_requesting), e);
			}
		}
	});

	private void startMonitorThread() {
		// Any earlier monitor thread is interrupted before a new one replaces it. That ends its
		// current 30-second wait early, but only stopRequested makes it return.
		if (monitorThread != null && !monitorThread.isInterrupted())
			monitorThread.interrupt();

		monitorThread = new Thread(new Runnable() {
			@Override
			public void run() {
				monitorLoop();
			}

		}, "Мониторинг состояния службы");

		monitorThread.start();
	}

	// Shuts the service down once nothing is bound and no scheduled tasks remain
	private void monitorLoop() {
		try {
			// The loop keeps waiting while the scheduler still has tasks, or a client is bound, or
			// no unbind has happened yet, or the last unbind was under 45 seconds ago. Example:
			// the last client unbound 50 seconds ago and no tasks remain, so the next wake-up
			// leaves the loop and shuts down. Because of the 30-second wait, the actual stop can
			// come up to 30 seconds after that point.
			do {
				synchronized (monitorLock) {
					try {
						monitorLock.wait(30 * 1000);
					} catch (InterruptedException e) {
						LogUtils.logError(e);
					}
				}
				if (stopRequested) {
					return;
				}
			} while (hasPendingTasks() || isIdle());

			shutdownMonitor();
		} catch (Exception e) {
			ErrorReporter.reportWarning("Ошибка при работе мониторинга службы", e);
		}
	}

	private void shutdownMonitor() {
		// The flag is set first so that the location thread and the monitor loop both see it on
		// their next check. Each later step has its own try block, so one failing step does not
		// skip the rest.
		stopRequested = true;
		stopLocationPolling();

		synchronized (monitorLock) {
			// Wakes the monitor thread from its wait so that it sees stopRequested and returns.
			monitorLock.notify();
		}

		try {
			if (monitorThread != null && !monitorThread.isInterrupted() && monitorThread.isAlive())
				monitorThread.interrupt();
		} catch (Exception e) {
			ErrorReporter.reportWarning("Ошибка при остановке мониторинга службы", e);
		}
		TaskScheduler.getInstance().stop();

		try {
			HttpClient.stop();
		} catch (Exception e) {
			ErrorReporter.reportWarning("Ошибка при остановке HTTP-контролера", e);
		}

		try {
			stopSelf();
		} catch (Exception e) {
			ErrorReporter.reportWarning("Ошибка при остановке службы", e);
		}

		try {
			ConnectionInitializer.getInstance(this, this).stop();
		} catch (Exception e) {
			ErrorReporter.reportWarning("Ошибка при остановке службы", e);
		}
	}

	private boolean isIdle() {
		// True while any binding is open, or before the first unbind (unbindTime 0), or for 45
		// seconds after the last unbind. Example: bindCount 0 and an unbind 30,000 ms ago gives
		// 30,000 < 45,000, so the value is true.
		return bindCount != 0 || unbindTime == 0 || System.currentTimeMillis() - unbindTime < 45 * 1000;
	}

	private boolean hasPendingTasks() {
		return TaskScheduler.getInstance().hasTasks();
	}

	private void saveOrderNotifications() {
		// Works on a new vector holding the same orders, so changes to the cache's own vector
		// during the loop do not affect it. A null cache result falls through to the empty-string
		// branch.
		Vector<Order> activeOrders = copyOrders(getActiveOrders());

		if (activeOrders != null && activeOrders.size() > 0) {
			StringBuilder sb = new StringBuilder();
			// Each active order becomes "trip;smsNotify;callNotify#", as the background job writes it, and
			// the segments are joined back to back. Every active order must be an Order2 here.
			// With no active orders an empty string is stored.
			for (Order order : activeOrders) {
				sb.append(String.format("%s;%s;%s#", order.getIdent().toString(), ((Order2) order).smsNotify,
						((Order2) order).callNotify));
			}

			// commit writes synchronously, because this runs from onDestroy and the value must be
			// stored before the process may end.
			prefs.edit()
				.putString("orders_notification_numbers", sb.toString())
				.commit();
		} else {
			prefs.edit()
				.putString("orders_notification_numbers", "")
				.commit();
		}
	}

	private void prepareLaunchIntent() {
		// Opens the main activity in a new task and clears any activities above an existing
		// instance, since the intent is started from a service context.
		launchIntent = new Intent(this, getMainActivityClass());
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		noop();
	}

	/**
	 * Receivers of dispatched envelopes. Handler-based entries are wrapped in HandlerDispatcher,
	 * and every access goes through handlersLock.
	 */
	Vector<Dispatcher> uiHandlers = new Vector<Dispatcher>();
	/**
	 * Ids of detail requests; a reply with one of them is routed to handleOrderDetailsResponse.
	 */
	Vector<Long> detailRequestIds = new Vector<Long>();
	final Object handlersLock = new Object();
	final Object addressesLock = new Object();

	private void removeDeadHandlers() {
		synchronized (handlersLock) {
			if (uiHandlers != null) {
				// Walks backwards so that removing an element does not shift the indexes still to
				// be visited.
				for (int i = uiHandlers.size() - 1; i >= 0; i--) {
					Dispatcher d = uiHandlers.elementAt(i);
					if (d.isDead())
						uiHandlers.removeElementAt(i);
				}
			}
		}
	}

	private Vector<Order> getActiveOrders() {
		return OrdersCache.getInstance().getOrders(true);
	}

	/**
	 * Reply to an order-info request. Only the first returned order is used. A minimal copy of it
	 * is built, holding the ident and the tariff, service, car-class and plan ids, and is re-sent
	 * as an update. The reply to that update goes to handleOrderStateResponse, which is matched by
	 * orderDetailRequestId. Failures are reported as StatusEnvelope code 2, or code 3 when no
	 * server instance is known for the order.
	 */
	private void handleOrderInfoResponse(Object response) {
		OrderListResponse orderListResponse = OrderListResponse.fromObject(response);
		try {
			if (orderListResponse.isError()) {
				dispatchEnvelope(new StatusEnvelope(2, true, orderListResponse.getMessage()));
				return;
			}

			Vector<Order2> orders = orderListResponse.getOrders();
			if (orders == null || orders.size() == 0) {
				dispatchEnvelope(new StatusEnvelope(2, true,
					getString(R.string.error_no_such_order_on_server)));

				return;
			}

			// The new id is stored before sending, so that onResult can match the update's reply
			// to handleOrderStateResponse.
			orderDetailRequestId = IdGenerator.nextLongId();

			final CachedInstance okrug = InstanceCache.getInstance().fetchInstance(orders.get(0).getIdent(), null);
			if (okrug == null)
				dispatchEnvelope(new StatusEnvelope(3, true,
					getString(R.string.error_on_recive_server_address)));
			else {
				Order2 order = orders.get(0);
				Order2 updatedOrder = new Order2();

				updatedOrder.setIdent(order.getIdent());
				updatedOrder.tariff = order.tariff;
				updatedOrder.serviceId = order.serviceId;
				updatedOrder.carClassId = order.carClassId;
				updatedOrder.tariffPlanId = order.tariffPlanId;
				updatedOrder.tariffId = order.tariffId;

				// The same id is passed both as the request id and as a further argument to
				// sendOrderUpdate.
				RequestParams.getInstance().sendOrderUpdate(orderDetailRequestId,
						okrug.serverAddress,
						ClientProfile.getInstance().getUid(),
						updatedOrder,
						orderDetailRequestId,
						this);
			}
		} catch (Exception e) {
			LogUtils.logError(e);
			dispatchEnvelope(new StatusEnvelope(0, true, e.getMessage()));
		}
	}

	private void saveScoreComments(Dictionary<Integer, Vector<Review>> scores) {
		// One ContentValues object is reused for every row; each put overwrites the same four keys
		// before the insert.
		ContentValues cv = new ContentValues();

		// The delete and all inserts share one transaction. If any step throws, endTransaction
		// runs without the success mark and rolls everything back, deleted rows included.
		database.beginTransaction();
		try {
			database.execSQL("delete from table_scores_comments");

			Enumeration<Integer> keys = scores.keys();
			while (keys.hasMoreElements()) {
				Integer key = keys.nextElement();
				Vector<Review> comments = scores.get(key);
				for (Review comment : comments) {
					cv.put("id", comment.getId());
					cv.put("score", comment.getScore());
					cv.put("order_view", comment.getOrder());
					cv.put("name", comment.getText());
					database.insert("table_scores_comments", null, cv);
				}
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.logError(e);
			// Removing the stored checksum makes the next config or sync reply differ from it, so
			// the table is rewritten again then.
			prefs.edit().remove(AppConfig.scoresCrcKey).commit();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Splits the server's list into deleted and live orders. Live orders are grouped by server
	 * address into a comma-separated trip-id list, and one detail request is sent per server after
	 * the old ones are cancelled. Example: trips 101 and 102 on server A and 201 on B give {A:
	 * "101,102", B: "201"}, which means two requests with two new ids in requestIds. Deleted
	 * orders that match an active order are removed from it and from the cache, and are reported
	 * together under the given envelope kind.
	 */
	private final void processOrders(Vector<Order> orders, Vector<Order> activeOrders, Vector<Long> requestIds,
			int kind) {

		Vector<Order> changedOrders = new Vector<Order>();
		boolean hasChanges = false;
		if (orders != null && orders.size() > 0) {
			HashMap<String, String> pairs = new HashMap<String, String>();
			for (int i = 0; i < orders.size(); i++) {
				Order order = orders.elementAt(i);
				if (order.deleted)
					changedOrders.add(order);
				else {
					String query;
					// With a saved position each order goes to the server of its own instance, and
					// orders without a known instance are skipped. Otherwise every order goes to
					// the current address.
					if (AppConfig.positionSaved) {
						CachedInstance okrug = resolveInstanceForTrip(order.getIdent());
						if (okrug == null) {
							continue;
						}
						query = okrug.serverAddress;
					} else
						query = AppConfig.currentAddress;

					if (!pairs.containsKey(query)) {
						pairs.put(query, "" + order.getIdent().tripId);
					} else {
						String oldOnes = pairs.get(query);
						oldOnes += "," + order.getIdent().tripId;
						pairs.put(query, oldOnes);
					}
				}
			}

			// Earlier requests in this group are cancelled and forgotten, so a late reply to one
			// of them no longer matches requestIds.
			for (Long rid : requestIds) {
				RequestParams.getInstance().cancelRequest(rid);
			}
			requestIds.clear();

			for (String server : pairs.keySet()) {
				long rid = IdGenerator.nextLongId();
				requestIds.add(rid);
				RequestParams.getInstance().checkThreeStrings(rid, server, ClientProfile.getInstance().getUid(),
						pairs.get(server), this);
			}
		}

		Vector<Trip> deletedItems = new Vector<Trip>();
		if (activeOrders != null && activeOrders.size() > 0 && changedOrders.size() > 0) {
			synchronized (ordersLock) {
				for (Order changedOrder : changedOrders) {
					// Scans backwards because matched elements are removed in place.
					for (int i = activeOrders.size() - 1; i >= 0; i--) {
						Order activeOrder = activeOrders.elementAt(i);
						if (activeOrder.getIdent().matches(changedOrder.getIdent())) {
							activeOrders.removeElementAt(i);
							deletedItems.add(changedOrder.getIdent());
							OrdersCache.getInstance().deleteOrder(changedOrder.getIdent());
							hasChanges = true;
						}
					}
				}
			}
		}

		if (hasChanges) {
			dispatchEnvelope(new Envelope(kind, deletedItems));
		}
	}

	/**
	 * Merges a list reply for the listRequestIds group into the cached orders. Deleted orders are
	 * removed from the cache and reported as kind 43. Orders that isOrderChanged reports as
	 * changed replace the cached entry and are saved, then reported as kind 44. Orders whose
	 * idents are in neither set are added to the cache and reported as kind 45.
	 */
	private void handleOrdersUpdate(OrderListResponse orderList) {
		Vector<Order2> orders = orderList.getOrders();
		if (orders != null && orders.size() > 0) {
			Vector<Trip> updatedItems = new Vector<Trip>();
			Vector<Trip> deletedItems = new Vector<Trip>();
			Vector<Order> altered = new Vector<Order>();
			Vector<Order> currentOrders = OrdersCache.getInstance().loadOrders(false, true);

			// Each incoming order is compared against every cached order. The idents of all cached
			// orders go into updatedItems, so getOrdersExcluding leaves out anything already
			// cached.
			for (Order order : orders) {
				if (order.deleted) {
					deletedItems.add(order.getIdent());
					OrdersCache.getInstance().deleteOrder(order.getIdent());
					updatedItems.add(order.getIdent());
				}

				Order2 order2 = (Order2) order;

				if (currentOrders != null)
					synchronized (currentOrders) {
						if (currentOrders != null) {
							for (int i = currentOrders.size() - 1; i >= 0; i--) {
								Order2 orderFromServer = (Order2) currentOrders.elementAt(i);
								updatedItems.add(orderFromServer.getIdent());

								if (OrderNotifications.isOrderChanged(order, orderFromServer)) {
									currentOrders.set(i, order);
									altered.add(order);
									OrdersCache.getInstance().saveOrder(order);
								}
							}
						}
					}
			}

			if (deletedItems != null && deletedItems.size() > 0)
				dispatchEnvelope(new Envelope(43, deletedItems));

			if (altered != null && altered.size() > 0)
				dispatchEnvelope(new Envelope(44, altered));

			Vector<Order2> new_orders = orderList.getOrdersExcluding(updatedItems);
			if (new_orders != null && new_orders.size() > 0) {
				for (Order2 o : new_orders) {
					OrdersCache.getInstance().addOrder(o);
				}
				currentOrders.addAll(new_orders);
				dispatchEnvelope(new Envelope(45, new_orders));
			}
		}
	}

	/**
	 * Keeps at most one address lookup pending: the previous one is cancelled, and the reply is
	 * matched by addressRequestId and routed to handleAddressResponse.
	 */
	private void requestAddressInfo(long rid, GeoPoint2 position) {
		if (addressRequestId != 0) {
			RequestParams.getInstance().cancelRequest(addressRequestId);
		}
		addressRequestId = rid;
		RequestParams.getInstance().requestWithLocation(addressRequestId, AppConfig.currentAddress,
				ClientProfile.getInstance().getUid(),
				position, this);
	}

	/**
	 * The previous photo request is cancelled first. If the trip has no server instance the method
	 * returns without sending anything, and the stored id, driver id and checksum keep their old
	 * values.
	 */
	private void requestDriverPhoto(long rid, Trip trip, int id, long crc) {
		if (driverPhotoRequestId != 0) {
			RequestParams.getInstance().cancelRequest(driverPhotoRequestId);
		}

		CachedInstance okrug = resolveInstanceForTrip(trip);
		if (okrug == null || StringUtils.isBlank(okrug.serverAddress)) {
			return;
		}

		driverPhotoRequestId = rid;
		driverId = id;
		driverPhotoCrc = crc;
		RequestParams.getInstance().requestWithContext(this, driverPhotoRequestId, okrug.serverAddress, id, this);
	}

	/**
	 * Reply to the order update sent by handleOrderInfoResponse. On success the returned order is
	 * added to the cache and StatusEnvelope code 3 reports no error. A reply that cannot be
	 * parsed, or an error reply, is reported under the same code with the message.
	 */
	private void handleOrderStateResponse(Object response) {
		OrderStateResponse stateResponse = null;

		try {
			stateResponse = OrderStateResponse.fromObject(response);
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
			dispatchEnvelope(new StatusEnvelope(3, true,
				String.format("Ошибка при обработке ответа сервера:\n%s", e.getMessage())));
			return;
		}

		if (stateResponse.isError())
			dispatchEnvelope(new StatusEnvelope(3, true, stateResponse.getMessage()));
		else {
			OrdersCache.getInstance().addOrder(stateResponse.order);
			dispatchEnvelope(new StatusEnvelope(3, false, ""));
		}
	}

	/**
	 * Detail reply for the current orders. It removes deleted orders, replaces changed ones, adds
	 * new ones, and reports them as kinds 12, 13 and 14. While the app is not visible it also
	 * updates system notifications as states change. Crews of orders whose car is on the way or
	 * waiting are collected and sent as kind 37, keyed by car id.
	 */
	private void handleOrderDetailsUpdate(OrderListResponse orderList) {
		Vector<Order2> orders = orderList.getOrders();
		if (orders != null && orders.size() > 0) {
			Vector<Trip> updatedItems = new Vector<Trip>();
			Vector<Trip> deletedItems = new Vector<Trip>();
			Vector<Order> altered = new Vector<Order>();
			Vector<Order> currentOrders = OrdersCache.getInstance().loadOrders(true, true);
			Vector<CarInfo> cars = new Vector<CarInfo>();

			for (Order order : orders) {
				if (order.deleted) {
					deletedItems.add(order.getIdent());
					// A deleted order's notification is cancelled only when no screen is visible.
					// The notification id is the trip id.
					if (!AppConfig.isVisibleNow())
						notificationManager.cancel(order.getIdent().tripId);

					OrdersCache.getInstance().deleteOrder(order.getIdent());
					updatedItems.add(order.getIdent());
				}

				Order2 order2 = (Order2) order;

				if (order2.isCarOnTheWay() || order2.isCarWaiting()) {
					CarInfo car = order2.getCrew();
					if (car != null)
						cars.add(car);

					// The planned crew counts only when it has a position, so a crew without
					// coordinates never reaches the map event.
					CarInfo nextCar = order2.getCrewPlan();
					if (nextCar != null && !GeoPoint2.isEmpty(nextCar.position))
						cars.add(nextCar);
				}

				if (currentOrders != null)
					synchronized (currentOrders) {
						if (currentOrders != null) {
							for (int i = currentOrders.size() - 1; i >= 0; i--) {
								Order2 orderFromServer = (Order2) currentOrders.elementAt(i);
								updatedItems.add(orderFromServer.getIdent());

								if (OrderNotifications.isOrderChanged(order, orderFromServer)) {
									currentOrders.set(i, order);
									altered.add(order);
									OrdersCache.getInstance().saveOrder(order);

									Order2 updatedOrder2 = (Order2) order;
									// While the app is visible, changes are left to the screens
									// and no notification is posted.
									if (AppConfig.isVisibleNow())
										continue;

									// When the state changed, the new state picks the
									// notification: Created, Running and Stop remove it, Leave and
									// Wait show the crew notice, Complited shows the completed
									// notice, and Canceled shows the cancellation notice. When the
									// state is the same but the order has just become finished,
									// the completed notice is shown.
									if (orderFromServer.state != order.state) {

										switch (order.state) {
										case Created:
											notificationManager.cancel(order.getIdent().tripId);
											break;

										case Leave:
											OrderNotifications.showCrewLeftNotification(this,
												notificationManager,
												updatedOrder2.getIdent(),
												updatedOrder2.getCrew());
											break;

										case Wait:
											OrderNotifications.showCrewWaitingNotification(this,
												notificationManager,
												updatedOrder2.getIdent(),
												updatedOrder2.getCrew());
											break;

										case Running:
											notificationManager.cancel(order.getIdent().tripId);
											break;

										case Stop:
											notificationManager.cancel(order.getIdent().tripId);
											break;

										case Complited:
											OrderNotifications.showOrderCompletedNotification(this, notificationManager, updatedOrder2);
											break;

										case Canceled:
											OrderNotifications.showCanceledNotification(this, notificationManager, order.getIdent());
											break;

										default:
											break;
										}
									} else if (orderFromServer.isFinished() != order.isFinished()) {
										if (order.isFinished())
											OrderNotifications.showOrderCompletedNotification(this, notificationManager,
													updatedOrder2);
									}
								}
							}
						}
					}
			}

			if (deletedItems != null && deletedItems.size() > 0)
				dispatchEnvelope(new Envelope(12, deletedItems));

			if (altered != null && altered.size() > 0)
				dispatchEnvelope(new Envelope(13, altered));

			Vector<Order2> new_orders = orderList.getOrdersExcluding(updatedItems);
			if (new_orders != null && new_orders.size() > 0) {
				for (Order2 o : new_orders) {
					OrdersCache.getInstance().addOrder(o);
				}
				currentOrders.addAll(new_orders);
				dispatchEnvelope(new Envelope(14, new_orders));

				for (Order2 o : new_orders) {
					// New orders also get a notification, following the same rules as
					// handleOrderNotification.
					handleOrderNotification(o);
				}
			}

			if (cars != null && cars.size() > 0) {
				Map<Object, CarInfo> carMap = new HashMap<Object, CarInfo>();
				// The first crew seen for a car id is kept, so a car that appears as both the
				// current and the planned crew shows up once.
				for (CarInfo highlightedCar : cars) {
					if (!carMap.containsKey(highlightedCar.carId))
						carMap.put(highlightedCar.carId, highlightedCar);
				}

				dispatchEnvelope(new Envelope(37, carMap));
			}
		}
	}

	private void handleServiceDeskResponse(Object response) {
		ServiceDeskResponse serviceDeskResult = ServiceDeskResponse.fromObject(response);
		try {
			if (serviceDeskResult.isError()) {
				LogUtils.logWarning(serviceDeskResult.getMessage());
			} else {
				// Shows the tickets on the screen code that requestEnvelopeForCity stored when it
				// sent the request.
				if (serviceDeskResult.getTickets() != null)
					ScreenController.getInstance().showItems(screenCode, serviceDeskResult.getTickets());
			}
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	private void handleOrdersUpdateResult(Object response) {
		OrderListResponse orderList = OrderListResponse.fromObject(response);
		try {
			if (orderList.isError()) {
				LogUtils.logWarning(orderList.getMessage());
			} else {
				handleOrdersUpdate(orderList);
			}
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Also handles the reply to messagesExtraRequestId, but the result is always reported under
	 * messagesRequestId. Successful news is stored in NewsStorage before it is dispatched.
	 */
	private void handleMessagesResponse(Object response) {
		MessagesResponse messages = MessagesResponse.fromObject(response);
		try {
			if (messages.isError()) {
				dispatchEnvelope(new CommandResult(messagesRequestId, null, true, messages.getMessage()));
			} else {
				Vector<Notice> versionMessages = messages.getMessages();
				NewsStorage.getInstance().saveNews(versionMessages);
				dispatchEnvelope(new CommandResult(messagesRequestId, versionMessages));
			}
		} catch (Exception e) {
			LogUtils.logError(e);
			dispatchEnvelope(new CommandResult(messagesRequestId, null, true, e.getMessage()));
		}
	}

	// These kinds are delivered only to the topmost handler
	private boolean isFinalStatusCode(int code) {
		return code == 9 || code == 2 || code == 8 || code == 800 || code == 1;
	}

	/**
	 * Reply to requestByAddress. It fills the instance that matches the reply's origin and
	 * destination ids with the server's city settings, then sends kind 36. Trip rating is enabled
	 * only when both the local setting and the server allow it. An error reply triggers a fresh
	 * config request.
	 */
	private void handleTripInfoResponse(Object response) {
		TripInfoResponse tripInfo = TripInfoResponse.fromObject(response);
		try {
			if (tripInfo.isError()) {
				requestOrdersUpdate();
			} else {
				CachedInstance okrug = InstanceCache.getInstance().fetchInstance(null,
						tripInfo.idOrigin,
						tripInfo.idDestination,
						this);
				if (okrug == null || StringUtils.isBlank(okrug.serverAddress)) {
					LogUtils.logDebug("Информация о подключении не найдена: o:" + tripInfo.idOrigin
							+ " d:" + tripInfo.idDestination);
					return;
				}

				okrug.configure(tripInfo.cityCoords, tripInfo.dispName, tripInfo.callback,
						tripInfo.ykey,
						AppConfig.getBoolParam(this, AppConfig.allowTripRatingsKey, true) ? tripInfo.useTripRating : false,
						tripInfo.allowCallToDriver, tripInfo.callToDriverMode,
						StringUtils.isBlank(tripInfo.addrMain) ? "" : tripInfo.addrMain.toLowerCase(),
						tripInfo.scoresCrc, tripInfo.scores);

				dispatchEnvelope(new Envelope(36));
			}

		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Reply to the config request. It copies the server settings into AppConfig, rewrites the
	 * score comments when their checksum changes, applies new HTTP timeouts, passes the
	 * card-payment settings on, and asks the user about updates. Location polling and the orders
	 * timer start only when no forced update is required. Kind 42 is sent at the end.
	 */
	private void handleClientConfigResponse(Object response) {
		ClientConfig clientConfig = ClientConfig.fromObject(response);
		try {
			final ClientConfig config = clientConfig;
			if (config.isError()) {
				// An error reply sends the config request again right away.
				requestOrdersUpdate();
			} else {
				AppConfig.ordersPollIntervalSec = config.currentOrdersRefraresh;
				AppConfig.orderTrackIntervalSec = config.activeOrderRefresh;
				AppConfig.dispatcherName = config.dispName;

				if (!GeoPoint2.isEmpty(config.cityCoords) && !config.cityCoords.isSameAs(AppConfig.cachedLocation)) {
				}

				AppConfig.cachedLocation = config.cityCoords;
				AppConfig.yandexKey = config.ykey;
				AppConfig.callbackAvailable = config.callback;
				AppConfig.serviceOptions = config.tariffPlanId;
				AppConfig.phoneMask = config.phoneMask;
				AppConfig.useTripRating = AppConfig.getBoolParam(this, AppConfig.allowTripRatingsKey, true) ? config.useTripRating : false;
				AppConfig.cardPaymentOptions = config.allowFastAddrSearch;
				AppConfig.bonusOptions = config.addrSearchModeOnline;

				AppConfig.serviceDeskUrl = config.serviceDeskUrl;
				AppConfig.serviceDeskEnabled = config.allowServiceDesk;
				AppConfig.defaultZoom = config.idO;
				AppConfig.maxZoom = config.idD;

				// Stored in preferences because onDestroy reads it later to schedule the
				// background alarm.
				prefs.edit().putInt("background_monitoring_interval_sec", config.backgroundMonitorSec).commit();

				AppConfig.allowCallToDriver = config.allowCallToDriver;
				AppConfig.callToDriverMode = config.callToDriverMode;
				AppConfig.searchRadiusKm = config.addrSearchRadiusKm;
				AppConfig.cityFilter = StringUtils.isBlank(config.addrMain) ? "" : config.addrMain.toLowerCase();

				// A checksum of 0 is used when none is stored yet. The new checksum is saved
				// before the table is rewritten, and saveScoreComments removes it again if the
				// rewrite fails.
				long crc = prefs.getLong(AppConfig.scoresCrcKey, 0);
				if (config.scoresCrc != crc) {
					prefs.edit().putLong(AppConfig.scoresCrcKey, config.scoresCrc).commit();
					saveScoreComments(config.scores);
				}

				boolean changed = false;

				// Server values are in seconds and are stored in milliseconds. Example:
				// writeTimeout 20 sets the connect timeout to 20,000 ms. Zero or negative values
				// are ignored, and the client restarts only when a value actually changed.
				if (config.writeTimeout > 0 && HttpClient.connectTimeoutMs != config.writeTimeout * 1000) {
					HttpClient.connectTimeoutMs = config.writeTimeout * 1000;
					changed = true;
				}

				if (config.readTimeout > 0 && HttpClient.readTimeoutMs != config.readTimeout * 1000) {
					HttpClient.readTimeoutMs = config.readTimeout * 1000;
					changed = true;
				}

				if (changed)
					HttpClient.restart();

				TinkoffSettings.setConfig(config.paymentCardsAllowed,
						config.terminalId,
						config.terminalPass,
						config.terminalPublicKey);

				// With a forced update and a link, both buttons send kind 60, and "yes" opens the
				// link first. Without a link, one close button sends kind 60. An optional update
				// with a link offers "yes" to open it, and without a link it only shows a notice.
				if (config.needUpdate) {
					if (!StringUtils.isBlank(config.updateUrl)) {
						dispatchEnvelope(new RequestEnvelope(StringUtils.isBlank(config.updateMessage) ?
							getString(R.string.need_update) : config.updateMessage,
							R.drawable.question,
							getString(R.string.common_text_cancel), 0, new RequestEnvelope.Callback() {
								@Override
								public void run() {
									dispatchEnvelope(new Envelope(60));
								}

							},
							getString(R.string.common_text_yes), new RequestEnvelope.Callback() {
								@Override
								public void run() {
									openUrl(config.updateUrl);
									dispatchEnvelope(new Envelope(60));
								}

							}));
					} else {
						dispatchEnvelope(new RequestEnvelope(StringUtils.isBlank(config.updateMessage) ?
							getString(R.string.update_avilible) : config.updateMessage,
							R.drawable.attention,
							"",
							R.string.common_text_close,
							new RequestEnvelope.Callback() {
								@Override
								public void run() {
									dispatchEnvelope(new Envelope(60));
								}

							}, "", null));
					}
				} else if (config.updateAvailable) {
					if (!StringUtils.isBlank(config.updateUrl)) {
						dispatchEnvelope(new RequestEnvelope(StringUtils.isBlank(config.updateMessage) ?
							getString(R.string.update_avilible_query) : config.updateMessage,
							R.drawable.question,
							getString(R.string.common_text_cancel), 0, null,
							getString(R.string.common_text_yes), new RequestEnvelope.Callback() {
								@Override
								public void run() {
									openUrl(config.updateUrl);
								}

							}));
					} else {
						dispatchEnvelope(new RequestEnvelope(StringUtils.isBlank(config.updateMessage) ?
							getString(R.string.update_avilible) : config.updateMessage,
							R.drawable.attention,
							"", R.string.common_text_close));
					}
				}

				if (!config.needUpdate) {
					startOrdersTimer();
					// Posted to the handler's thread, where startLocationPolling starts location
					// tracking and the location thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							startLocationPolling();
						}
					});
				}

				dispatchEnvelope(new Envelope(42));
			}

		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	private void openUrl(String url) {
		try {
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The service has no activity of its own, so the browser intent needs
			// FLAG_ACTIVITY_NEW_TASK.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ErrorReporter.reportError(e.getMessage());
		}
	}

	private void handleOrderDetailsResult(Object response) {
		OrderListResponse orderList = OrderListResponse.fromObject(response);
		try {
			if (orderList.isError()) {
				LogUtils.logWarning(orderList.getMessage());
			} else {
				handleOrderDetailsUpdate(orderList);
			}
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Maps a server address to the id of its pending trip-info request; a reply whose id is among
	 * the values goes to handleTripInfoResponse.
	 */
	HashMap<String, Long> pendingByAddress = new HashMap<String, Long>();
	long directCallRequestId = 0;
	long driverInfoRequestId = 0;

	private void requestByAddress(String query) {
		// At most one trip-info request is pending per address: an earlier one for the same
		// address is cancelled and its map entry is overwritten.
		if (pendingByAddress.containsKey(query)) {
			RequestParams.getInstance().cancelRequest(pendingByAddress.get(query).longValue());
		}

		long rid = IdGenerator.nextLongId();
		pendingByAddress.put(query, rid);
		RequestParams.getInstance().fetchByName(rid, query, this);
	}

	/**
	 * Reply to requestAddressInfo. When both ids are non-zero, a new cached instance is built from
	 * the reply, stored, and made the current location. A zero id clears the current location
	 * instead, which OrderSource then reports through onLocationChanged2.
	 */
	private void handleAddressResponse(Object response) {
		OrganizationResponse orgResponse = OrganizationResponse.fromObject(response);
		try {
			if (orgResponse.isError()) {
				LogUtils.logWarning(orgResponse.getMessage());
				dispatchEnvelope(new CommandResult(addressRequestId, response, true, orgResponse.getMessage()));
			} else {
				if (orgResponse.idOrigin != 0 && orgResponse.idDestination != 0) {
					CachedInstance okrug = new CachedInstance(orgResponse.idOrigin, orgResponse.idDestination,
							orgResponse.address,
							orgResponse.location, orgResponse.radius, System.currentTimeMillis(),
							orgResponse.bonusFactor);
					okrug.setRetryCount(orgResponse.searchMode);
					InstanceCache.getInstance().storeInstance(okrug);
					OrderSource.getInstance().setLocation(okrug);
				} else {
					OrderSource.getInstance().setLocation((CachedInstance) null);
				}
			}
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Reply to the client-info request that onConnected sends when a client id is stored but no
	 * uid. On success it stores and saves the profile, sends kind 26, and then asks for the
	 * current orders.
	 */
	private void handleClientInfoResponse(Object response) {
		ClientInfoResponse clientInfo = ClientInfoResponse.fromObject(response);
		try {
			if (clientInfo.isError()) {
				dispatchEnvelope(new Envelope(9, clientInfo.getMessage()));
			} else {
				ClientProfile.getInstance().setProfile(
					clientInfo.hash,
					clientInfo.id,
					clientInfo.uid,
					clientInfo.phone,
					clientInfo.referalCode,
					clientInfo.name,
					clientInfo.surname,
					clientInfo.patronymic);

				ClientProfile.getInstance().saveToPreferences(this, prefs);
				dispatchEnvelope(new Envelope(26));
				requestDriversUpdate();
			}
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Reply to requestClientIdentity. A changed user id resets the profile, cached orders and
	 * screen states. Otherwise the stored profile is replaced when the server reports changes or
	 * the uid, hash or id differ, and only the bonuses are refreshed when nothing else changed.
	 * Confirmation messages and service-desk answers are handled in both cases. Kind 42 is sent
	 * only when the push setting changed.
	 */
	private void handleUserProfileResponse(Object response) {
		UserProfile2 userProfile = UserProfile2.fromObject(response);
		try {
			if (userProfile.isError() || userProfile.needAuthorization) {
				LogUtils.logWarning(userProfile.getMessage());
			} else {
				boolean changed = false;
				if (userProfile.isIdChanged()) {
					ClientProfile.getInstance().reset();
					OrdersCache.getInstance().clearOrders(false);
					ClientProfile.getInstance().saveToPreferences(this, prefs);
					ScreenController.getInstance().clearStates();
					dispatchEnvelope(new Envelope(26));
				} else {
					boolean pushChanged = false;
					boolean profileChanged = false;
					if (ClientProfile.getInstance().isPushEnabled() != userProfile.allowPromoInput) {
						ClientProfile.getInstance().setPushEnabled(userProfile.allowPromoInput);
						pushChanged = true;
					}

					// The short path applies only when nothing changed and uid, hash and client id
					// all match; updateBonuses decides whether a save and kind 26 follow.
					if (!userProfile.hasProfileChanges() &&
						!userProfile.hasPaymentChanges() &&
						!StringUtils.isBlank(ClientProfile.getInstance().getUid()) &&
						ClientProfile.getInstance().getClientHash() == userProfile.hash &&
						ClientProfile.getInstance().getClientId() == userProfile.userId) {
						if (AppConfig.positionSaved && ClientProfile.getInstance().updateBonuses(
								userProfile.bonusesActivated,
								userProfile.bonusesAvailable,
								userProfile.bonusesReserved,
								userProfile.bonusesForActivation)) {
							ClientProfile.getInstance().saveDefault();
							dispatchEnvelope(new Envelope(26));
							profileChanged = true;
						}
					} else {
						ClientProfile.getInstance().setProfile(userProfile.hash,
								userProfile.userId,
								userProfile.uid,
								userProfile.phone,
								userProfile.referralCode,
								userProfile.name,
								userProfile.surname,
								userProfile.patronymic);

						if (AppConfig.positionSaved)
							ClientProfile.getInstance().setBonuses(userProfile.bonusesActivated,
									userProfile.bonusesAvailable,
									userProfile.bonusesReserved,
									userProfile.bonusesForActivation);

						ClientProfile.getInstance().setDefcard(userProfile.paymentFirstLine,
								userProfile.paymentSecondLine);

						ClientProfile.getInstance().saveToPreferences(this, prefs);
						dispatchEnvelope(new Envelope(26));
						profileChanged = true;
					}

					// a push setting change alone still has to be persisted
					if (!profileChanged && pushChanged) {
						ClientProfile.getInstance().saveDefault();
					}
					changed = pushChanged;
				}

				if (userProfile.hasConfirmMessages()) {
					dispatchEnvelope(new EntriesEnvelope(userProfile.getConfirmMessages()));
				}

				if (userProfile.serviceDeskAnswers) {
					// The counter is copied into a final local so that the posted Runnable can use
					// it; it becomes the screen code passed to requestEnvelopeForCity.
					final int newMessages = userProfile.serviceDeskMessagesCounter;

					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								requestEnvelopeForCity(newMessages);
							} catch (Exception e) {
								LogUtils.logError(e);
							}
						}
					});
				}

				if (changed)
					dispatchEnvelope(new Envelope(42));
			}
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Reply to requestDriverPhoto. The image is saved under a hashed file name in the drivers
	 * folder of the app's external files directory. Then the stored small-photo checksum is
	 * updated to driverPhotoCrc and the file path is sent as a RangeEnvelope.
	 */
	private void handleDriverPhotoResponse(Object response) {
		BitmapHolder holder = (BitmapHolder) response;
		try {
			BitmapHolder photoResponse = BitmapHolder.cast(response);
			File oFile;
			if (AppConfig.positionSaved)
				oFile = new File(getExternalFilesDir(null).getAbsolutePath() + File.separator + "drivers",
						FileNameUtils.hashName("small_foto_" + driverId));
			else
				oFile = new File(getExternalFilesDir(null).getAbsolutePath() + File.separator + "drivers",
						FileNameUtils.hashName("small_foto_" + driverId));

			if (photoResponse != null) {
				BlurUtils.saveImage(photoResponse.bitmap, oFile.getAbsolutePath(), true);

				// Recording the checksum only after saving lets loadDriverPhoto reuse the file
				// next time without downloading it again.
				database.execSQL("update table_drivers_foto_info set crc_small_photo = ? where id_driver=?"
						, new String[]{"" + driverPhotoCrc, "" + driverId});

				dispatchEnvelope(new RangeEnvelope(oFile.getAbsolutePath(), driverPhotoRequestId.longValue(), driverPhotoCrc));
			}
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Error replies report failure with direct call allowed. Otherwise the server's message is
	 * used, or a standard waiting-for-callback text when the message is blank.
	 */
	private void handleDirectCallResponse(Object response) {
		try {
			DirectCallResponse directCallResponse = DirectCallResponse.fromObject(response);
			if (directCallResponse.isError())
				dispatchEnvelope(new DetailsEnvelope(false, true, directCallResponse.getMessage(),
						directCallResponse.directPhone));
			else if (!StringUtils.isBlank(directCallResponse.getMessage()))
				dispatchEnvelope(new DetailsEnvelope(true, directCallResponse.allowDirectCall, directCallResponse.getMessage(),
						directCallResponse.directPhone));
			else
				dispatchEnvelope(new DetailsEnvelope(true, directCallResponse.allowDirectCall,
						getString(R.string.request_callback_waiting_callback), directCallResponse.directPhone));
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	private void handleDriverInfoResponse(Object response) {
		try {
			DriverInfo driverInfo = DriverInfo.fromObject(response);
			if (driverInfo.isError())
				dispatchEnvelope(new FlagsEnvelope(false, driverInfo.allowDirectCall, driverInfo.getMessage()));
			else if (!StringUtils.isBlank(driverInfo.getMessage()))
				dispatchEnvelope(new FlagsEnvelope(true, driverInfo.allowDirectCall, driverInfo.getMessage()));
			else
				dispatchEnvelope(new FlagsEnvelope(true, driverInfo.allowDirectCall,
						getString(R.string.request_callback_waiting_callback_for_driver)));
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	// The response to this request carries nothing to process
	private void ignoreResponse(Object response) {
	}

	/**
	 * Reply to the current-orders request from requestDriversUpdate. An order that the server
	 * marks finished while the cache still has it unfinished is taken out of the list and sent as
	 * kind 13. The rest go to processOrders, which requests details per server and reports
	 * deletions as kind 12.
	 */
	private void handleCurrentOrders(Object response) {
		try {
			OrdersResponse responseOrders = OrdersResponse.fromObject(response);
			if (responseOrders.isError())
				LogUtils.logWarning(String.format(getString(R.string.error_get_current_orders_list), responseOrders.getMessage()));
			else {

				Vector<Order> orders = new Vector<Order>();
				orders.addAll(responseOrders.getOrders());
				Vector<Order> newlyFinishedOrders = new Vector<Order>();

				if (orders != null) {
					// Walks backwards because newly finished orders are removed from the list in
					// place.
					for (int i = orders.size() - 1; i >= 0; i--) {
						Order order = orders.elementAt(i);
						if (order.isFinished()) {
							Order cachedOrder = OrdersCache.getInstance().getOrder(order.getIdent(), true);
							if (cachedOrder != null && !cachedOrder.isFinished()) {
								orders.removeElementAt(i);
								newlyFinishedOrders.add(order);
							}
						}
					}

					if (newlyFinishedOrders != null && newlyFinishedOrders.size() > 0) {
						dispatchEnvelope(new Envelope(13, newlyFinishedOrders));
					}
				}

				processOrders(orders, getActiveOrders(), currentOrdersRequestIds, 12);
			}
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	private void handleOrderDetailsResponse(Object response) {
		try {
			OrderListResponse responseOrders = OrderListResponse.fromObject(response);
			if (!responseOrders.isError())
				handleOrderDetailsUpdate(responseOrders);
			else
				LogUtils.logWarning(String.format(getString(R.string.error_get_current_orders_detail_info), responseOrders.getMessage()));
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Reply to a sync request. On success it applies the timing, city, phone-mask, rating, call
	 * and search settings, the score checksum and the HTTP timeouts the same way as the config
	 * reply, then makes sure the orders timer exists. The CommandResult is sent in every case,
	 * error replies included.
	 */
	private void handleSyncResponse(Object response) {
		try {
			boolean changed = false;
			SyncResponse responseSync = SyncResponse.fromObject(response);
			if (!responseSync.isError()) {
				AppConfig.ordersPollIntervalSec = responseSync.currentOrdersRefresh;
				AppConfig.orderTrackIntervalSec = responseSync.activeOrderRefresh;
				AppConfig.dispatcherName = responseSync.dispName;
				AppConfig.cachedLocation = responseSync.cityCoords;
				AppConfig.yandexKey = responseSync.ykey;
				AppConfig.callbackAvailable = responseSync.callback;
				AppConfig.serviceOptions = responseSync.tariffPlanId;
				AppConfig.phoneMask = responseSync.phoneMask;
				AppConfig.useTripRating = AppConfig.getBoolParam(this, AppConfig.allowTripRatingsKey, true) ? responseSync.useTripRating : false;

				prefs.edit().putInt("background_monitoring_interval_sec", responseSync.backgroundMonitorSec).commit();

				AppConfig.allowCallToDriver = responseSync.allowCallToDriver;
				AppConfig.callToDriverMode = responseSync.callToDriverMode;
				AppConfig.searchRadiusKm = responseSync.addrSearchRadiusKm;
				AppConfig.cityFilter = StringUtils.isBlank(responseSync.addrMain) ? "" : responseSync.addrMain.toLowerCase();

				long crc = prefs.getLong(AppConfig.scoresCrcKey, 0);
				if (responseSync.scoresCrc != crc) {
					prefs.edit().putLong(AppConfig.scoresCrcKey, responseSync.scoresCrc).commit();
					saveScoreComments(responseSync.scores);
				}

				if (responseSync.writeTimeout > 0 && HttpClient.connectTimeoutMs != responseSync.writeTimeout * 1000) {
					HttpClient.connectTimeoutMs = responseSync.writeTimeout * 1000;
					changed = true;
				}

				if (responseSync.readTimeout > 0 && HttpClient.readTimeoutMs != responseSync.readTimeout * 1000) {
					HttpClient.readTimeoutMs = responseSync.readTimeout * 1000;
					changed = true;
				}

				if (changed)
					HttpClient.restart();

				startOrdersTimer();
			}

			dispatchEnvelope(new CommandResult(syncRequestId, responseSync));
		} catch (IllegalArgumentException e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Sends the config request; its reply goes to handleClientConfigResponse, and any earlier
	 * config request is cancelled.
	 */
	private void requestOrdersUpdate() {
		if (configRequestId != 0)
			RequestParams.getInstance().cancelRequest(configRequestId);
		configRequestId = IdGenerator.nextLongId();
		RequestParams.getInstance().submitByName(configRequestId, AppConfig.currentAddress, this);
	}

	/**
	 * Asks the current server for the state of the active orders. Only registered clients send it,
	 * and the previous request is cancelled. The ids are joined with commas, so idents A and B
	 * give "A,B", and an empty cache sends "". A new id is taken even when the current address is
	 * blank and nothing is sent.
	 */
	private void requestDriversUpdate() {
		if (!ClientProfile.getInstance().isRegistered())
			return;

		if (ordersListRequestId != 0)
			RequestParams.getInstance().cancelRequest(ordersListRequestId);

		ordersListRequestId = IdGenerator.nextLongId();

		if (!StringUtils.isBlank(AppConfig.currentAddress)) {
			Vector<Order> activeOrders = getActiveOrders();
			String csvList = "";
			boolean notFirstOrder = false;
			if (activeOrders != null) {
				for (Order order : activeOrders) {
					if (notFirstOrder)
						csvList += "," + order.getIdent().toString();
					else {
						csvList = order.getIdent().toString();
						notFirstOrder = true;
					}
				}
			}

			RequestParams.getInstance().removeThreeStrings(ordersListRequestId, AppConfig.currentAddress,
					ClientProfile.getInstance().getUid(),
					csvList, this);
		}
	}

	private void stopLocationPolling() {
		try {
			LocationTracker.getInstance().stopTracking();
		} catch (Exception e) {
			LogUtils.logError(e);
		}

		try {
			if (locationThread != null) {
				// Interrupting only shortens the current sleep; the thread keeps looping until
				// stopRequested is set.
				locationThread.interrupt();
			}
		} catch (Exception e) {
			LogUtils.logError(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.logDebug("Service: onBind()");

		// A new binding clears the unbind time, which keeps isIdle true until the next unbind.
		unbindTime = 0;
		bindCount++;

		return binder;
	}

	long unbindTime = 0;

	boolean stopRequested = false;

	int bindCount = 0;

	/**
	 * Startup loads the profile before the database, because the database step may fail, and then
	 * only logs the error. Next it starts the wake lock, the monitor thread, the scheduler, the
	 * orders timer and the background task, then registers with ServiceProxy and ScreenController
	 * and sets up location. The debug build shortens the background task's unreachable-server
	 * timeout to 60 seconds.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		AppConfig.serviceRunning = true;
		OrderSource.getInstance().setListener(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ClientProfile.getInstance().loadFromPreferences(this, prefs);

		try {
			dbHelper = new DatabaseHelper(this);
			database = dbHelper.getWritableDatabase();
			loadFavoriteAddresses();
		} catch (SQLiteException e) {
			LogUtils.logError("Ошибка при открытии базы", e);
		}

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		prepareLaunchIntent();
		acquireWakeLock();
		startMonitorThread();
		TaskScheduler.getInstance().start();
		startOrdersTimer();

		backgroundMonitorTask = new BackgroundMonitorTask();
		if (getResources().getBoolean(R.bool.is_debug))
			backgroundMonitorTask.errorTimeoutMs = 60 * 1000;

		TaskScheduler.getInstance().schedule(backgroundMonitorTask, true);
		handler = new Handler();

		ServiceProxy.getInstance().setService(this);
		ScreenController.getInstance().attachService(this);

		// Each fix is saved as the default position. It is forwarded as kind 27 only when the
		// point is valid and the current screen is the debug or active-order screen.
		LocationTracker.getInstance().setup(this, new LocationListener2() {
			@Override
			public void onLocation(GeoPoint2 position) {
				try {
					AppConfig.defaultLat = position.latitude;
					AppConfig.defaultLon = position.longitude;
					AppConfig.saveLastLocation(getApplicationContext(), position);

					if (!GeoUtils.isInvalidPoint(position) && (ScreenController.getInstance().onRefresh() instanceof DebugScreen
							|| ScreenController.getInstance().onRefresh() instanceof ActiveOrderPresenter))
						dispatchEnvelope(new Envelope(27, position));
				} catch (Exception e) {
					ErrorReporter.reportWarning(getString(R.string.error_on_location_changed_processing), e);
				}
			}
		});

		try {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// A check result of 0 is PackageManager.PERMISSION_GRANTED. GPS updates are requested
			// every 5,000 ms or every 1 m only when both location permissions are granted and GPS
			// is enabled.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
					&& android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0
					&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, this);
			}
		} catch (Exception e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * Teardown saves the notification settings of active orders and closes the databases. It
	 * schedules the background alarm, every 15 seconds in debug mode or at the server-provided
	 * interval otherwise, and stores the current instances in ConnectionsStore. Everything sits in
	 * one try block, so a failure skips the steps after it.
	 */
	@Override
	public void onDestroy() {
		try {
			LogUtils.logDebug("Service: onDestroy()");
			ServiceProxy.getInstance().setService(null);

			releaseWakeLock();
			try {
				((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
			} catch (Exception e) {
				LogUtils.logError(e);
			}
			saveOrderNotifications();

			if (dbHelper != null)
				dbHelper.close();

			if (database != null)
				database.close();

			if (notificationManager != null)
				notificationManager.cancel(getNotificationId());

			if (backgroundMonitor != null) {
				if (AppConfig.isDebugMode(this)) {
					backgroundMonitor.startAlarm(this, 15);
				} else {
					backgroundMonitor.startAlarm(this, prefs.getInt("background_monitoring_interval_sec",
							BackgroundMonitor.defaultIntervalSec));
				}
			}

			NewsStorage.getInstance().close();
			ConnectionsStore.getInstance().replaceConnections(InstanceCache.getInstance().getInstances());
			ConnectionsStore.getInstance().close();
			AppConfig.serviceRunning = false;
		} catch (Exception e) {
			LogUtils.logError(e);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only the first valid fix is needed, so updates stop as soon as one arrives.
		if (!GeoUtils.isInvalidCoordinate(location.getLatitude(), location.getLongitude()))
			locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A running service makes the background alarm unnecessary, so each start cancels it.
		backgroundMonitor.cancelAlarm(this);
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.logDebug("Service: onStartCommand()");

		backgroundMonitor.cancelAlarm(this);
		// START_NOT_STICKY tells the system not to recreate the service after it is killed; the
		// alarm set in onDestroy restarts the background work instead.
		return START_NOT_STICKY;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtils.logDebug("Service: onUnBind()");

		bindCount--;
		// The count never goes below zero. When the last client leaves, the unbind time starts the
		// 45-second idle window checked in isIdle.
		if (bindCount <= 0) {
			bindCount = 0;
			unbindTime = System.currentTimeMillis();
		}

		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder {
		public MaximaClientService getService() {
			return MaximaClientService.this;
		}
	}

	/**
	 * Called once the connection setup finishes. A stored client id without a uid triggers a
	 * client-info fetch; otherwise the profile is requested. The current orders and the config are
	 * always requested afterwards.
	 */
	@Override
	public void onConnected() {
		int clientId = prefs.getInt("client_id", 0);
		String uid = ClientProfile.getInstance().getUid();
		if (clientId > 0 && StringUtils.isBlank(uid)) {
			clientInfoRequestId = IdGenerator.nextLongId();
			RequestParams.getInstance().sendClientInfo(clientInfoRequestId, clientId, this);
		} else {
			requestClientIdentity();
		}
		requestDriversUpdate();
		requestOrdersUpdate();
	}

	@Override
	public void onResult(long requestId, Object response) {
		// Requests sent by the connection setup carry their own ids and are handed back to it
		// before any id below is checked.
		if (ConnectionInitializer.getInstance(this, this).isOwnRequest(requestId)) {
			ConnectionInitializer.getInstance(this, this).onRequestSuccess(requestId, response);
		} else {
			// The checks run in this order and the first match wins. Unset id fields hold 0, so a
			// reply with id 0 takes the first branch. A reply whose id matches nothing is passed
			// on as a plain CommandResult.
			if (noopRequestId == requestId) {
				ignoreResponse(response);
				dispatchEnvelope(new CommandResult(requestId, response));
			} else if (ordersListRequestId == requestId)
				handleCurrentOrders(response);
			else if (configRequestId == requestId)
				handleClientConfigResponse(response);
			else if (clientInfoRequestId == requestId)
				handleClientInfoResponse(response);
			else if (messagesRequestId == requestId || messagesExtraRequestId == requestId)
				handleMessagesResponse(response);
			else if (profileRequestId == requestId)
				handleUserProfileResponse(response);
			else if (detailRequestIds.contains(requestId))
				handleOrderDetailsResponse(response);
			else if (syncRequestId == requestId)
				handleSyncResponse(response);
			else if (requestId == directCallRequestId)
				handleDirectCallResponse(response);
			else if (requestId == driverPhotoRequestId.longValue())
				handleDriverPhotoResponse(response);
			else if (requestId == driverInfoRequestId)
				handleDriverInfoResponse(response);
			else if (requestId == serviceDeskRequestId)
				handleServiceDeskResponse(response);
			else if (requestId == addressRequestId)
				handleAddressResponse(response);
			else if (currentOrdersRequestIds.contains(requestId))
				handleOrderDetailsResult(response);
			else if (listRequestIds.contains(requestId))
				handleOrdersUpdateResult(response);
			else if (orderInfoRequestId == requestId)
				handleOrderInfoResponse(response);
			else if (orderDetailRequestId == requestId)
				handleOrderStateResponse(response);
			else if (pendingByAddress.containsValue(requestId))
				handleTripInfoResponse(response);
			else
				dispatchEnvelope(new CommandResult(requestId, response));
		}
	}

	@Override
	public void onFailure(long requestId, String errorMessage, Object response) {
		if (ConnectionInitializer.getInstance(this, this).isOwnRequest(requestId)) {
			ConnectionInitializer.getInstance(this, this).onRequestFailure(requestId, errorMessage, response);
		} else {
			// Direct-call and driver-call failures tell a socket timeout apart from other errors.
			// A client-info timeout sends a new request under a new id. Profile and config
			// failures are dropped without an event, and the rest become status envelopes or
			// failed CommandResults.
			if (requestId == directCallRequestId) {
				if (RequestParams.isSocketTimeout(errorMessage))
					dispatchEnvelope(new DetailsEnvelope(false, true, getString(R.string.error_server_not_response),
							AppConfig.callbackAvailable));
				else
					dispatchEnvelope(new DetailsEnvelope(false, true, errorMessage, AppConfig.callbackAvailable));
			} else if (clientInfoRequestId == requestId) {
				if (RequestParams.isSocketTimeout(errorMessage)) {
					RequestParams.getInstance().cancelRequest(clientInfoRequestId);
					clientInfoRequestId = IdGenerator.nextLongId();

					RequestParams.getInstance().sendClientInfo(clientInfoRequestId, prefs.getInt("client_id", 0), this);
				}
			} else if (profileRequestId != requestId && configRequestId != requestId) {
				if (orderInfoRequestId == requestId)
					dispatchEnvelope(new StatusEnvelope(2, true, errorMessage));
				else if (orderDetailRequestId == requestId)
					dispatchEnvelope(new StatusEnvelope(3, true, errorMessage));
				else if (requestId == driverInfoRequestId) {
					if (RequestParams.isSocketTimeout(errorMessage))
						dispatchEnvelope(new FlagsEnvelope(false, true, getString(R.string.error_server_not_response)));
					else
						dispatchEnvelope(new FlagsEnvelope(false, true, errorMessage));
				} else
					dispatchEnvelope(new CommandResult(requestId, response, true, errorMessage));
			}
		}
	}

	public void pingServer(long requestId, String address) {
		RequestParams.getInstance().sendPing(requestId, address, this);
	}

	public void requestWithParams(long requestId, String url, String formatParams, String requestString) {
		RequestParams.getInstance().requestRegistration(requestId, url, formatParams, requestString, this);
	}

	public void postWithParams(long requestId, String url, String formatParams, String requestString) {
		RequestParams.getInstance().confirmRegistration(requestId, url, formatParams, requestString, this);
	}

	/**
	 * Sends to the instance's server address. The caller's instance id serves as the request id.
	 */
	public void requestOrderInstance(long instanceId, CachedInstance instance) {
		RequestParams.getInstance().sendOrderInstance(instanceId, instance.serverAddress, this);
	}

	/**
	 * Without a server instance for the trip, a failed CommandResult carrying a "server not set"
	 * message is sent under the caller's id, and no request goes out.
	 */
	public void requestOrderStatusCheck(long requestId, Trip trip) {
		CachedInstance okrug = resolveInstanceForTrip(trip);

		if (okrug == null)
			dispatchEnvelope(new CommandResult(requestId, null, true,
				getString(R.string.active_order__cancel__error__server_not_set)));
		else
			RequestParams.getInstance().syncByName(requestId, okrug.serverAddress, this);
	}

	public void requestOrderDetails(long requestId, Trip trip) {
		CachedInstance okrug = resolveInstanceForTrip(trip);

		if (okrug == null)
			dispatchEnvelope(new CommandResult(requestId, null, true,
				getString(R.string.active_order__cancel__error__server_not_set)));
		else
			RequestParams.getInstance().updateItem(requestId, okrug.serverAddress, trip, this);
	}

	/**
	 * Uses the saved photo when the stored checksum matches. A different checksum resets the
	 * stored value to 0, deletes the file and downloads again. A file without a database row gets
	 * a row with zero checksums and is downloaded again. Example: stored checksum 5 and requested
	 * 7 means reset, delete and download, while 7 and 7 sends the cached path at once.
	 */
	public void loadDriverPhoto(long requestId, Trip trip, int id, long crc) {
		String fileName = FileNameUtils.hashName("small_foto_" + id);
		File file = new File(getExternalFilesDir(null).getAbsolutePath() + File.separator + "drivers", fileName);
		if (file.exists()) {
			Cursor cursor = database.query("table_drivers_foto_info", null, "id_driver=?", new String[]{"" + id},
					null, null, null);
			boolean resetCrc;
			boolean download;
			try {
				if (cursor != null && cursor.moveToFirst()) {
					long storedCrc = cursor.getLong(cursor.getColumnIndex("crc_small_photo"));
					resetCrc = storedCrc != crc;
					download = storedCrc != crc;
				} else {
					ContentValues cv = new ContentValues();
					database.beginTransaction();
					try {
						cv.put("id_driver", id);
						cv.put("crc_small_photo", 0);
						cv.put("crc_photo", 0);
						database.insert("table_drivers_foto_info", null, cv);
						database.setTransactionSuccessful();
					} finally {
						database.endTransaction();
					}
					download = true;
					resetCrc = false;
				}
			} finally {
				// The cursor is closed in every case; the insert for a missing row runs before
				// this, inside the same try block.
				cursor.close();
			}

			if (resetCrc) {
				database.execSQL("update table_drivers_foto_info set crc_small_photo = 0 where id_driver=?",
						new String[]{"" + id});
				file.delete();
			}

			if (download)
				requestDriverPhoto(requestId, trip, id, crc);
			else
				dispatchEnvelope(new RangeEnvelope(file.getAbsolutePath(), requestId, crc));
		} else {
			requestDriverPhoto(requestId, trip, id, crc);
		}
	}

	/**
	 * Cancellation goes to the trip's own server. The reply is handled by cancelListener, which
	 * sends it as a TimedEnvelope with a success flag rather than going through onResult.
	 */
	public void requestOrderCancel(long requestId, Order order, Item reason) {
		CachedInstance okrug = resolveInstanceForTrip(order.getIdent());

		if (okrug == null || StringUtils.isBlank(okrug.serverAddress)) {
			dispatchEnvelope(new TimedEnvelope(requestId, false,
				getString(R.string.error__order_cancel__no_server_connection)));
			return;
		}

		RequestParams.getInstance().sendOrderCancel(requestId, okrug.serverAddress, ClientProfile.getInstance().getUid(),
				order.getIdent().tripId, reason, cancelListener);
	}

	/**
	 * Uses the current order-source location rather than the trip's instance. With a saved
	 * position the error names the order's first address; otherwise it gives a generic "server not
	 * set" text. Any exception becomes a failed CommandResult under the caller's id.
	 */
	public void requestOrderUpdate(long requestId, Order2 order, long newCarModelId) {
		try {
			CachedInstance okrug = getCurrentInstance().resolveLocation();
			if (okrug == null || StringUtils.isBlank(okrug.serverAddress)) {
				if (AppConfig.positionSaved) {
					dispatchEnvelope(new CommandResult(requestId, null, true, order.getFirstAddress().name + "\n"
							+ getString(R.string.quick_area_not_supported)));
				} else {
					dispatchEnvelope(new CommandResult(requestId, null, true, getString(R.string.error_server_not_set)));
				}
				return;
			}

			RequestParams.getInstance().sendOrderUpdate(requestId, okrug.serverAddress, ClientProfile.getInstance().getUid(),
					order, newCarModelId, this);
		} catch (Exception e) {
			LogUtils.logError(e);
			dispatchEnvelope(new CommandResult(requestId, null, true, e.getMessage()));
		}
	}

	public void requestOrderCalculation(long requestId, Order2 order, long newCarModelId) {
		try {
			CachedInstance okrug = getCurrentInstance().resolveLocation();
			if (okrug == null || StringUtils.isBlank(okrug.serverAddress)) {
				if (AppConfig.positionSaved) {
					dispatchEnvelope(new CommandResult(requestId, null, true, order.getFirstAddress().name + "\n"
							+ getString(R.string.quick_area_not_supported)));
				} else {
					dispatchEnvelope(new CommandResult(requestId, null, true, getString(R.string.error_server_not_set)));
				}
				return;
			}

			RequestParams.getInstance().sendOrderCalculation(requestId, okrug.serverAddress, ClientProfile.getInstance().getUid(),
					order, newCarModelId, this);
		} catch (Exception e) {
			LogUtils.logError(e);
			dispatchEnvelope(new CommandResult(requestId, null, true, e.getMessage()));
		}
	}

	/**
	 * Also uses the current order-source location, with only the generic error when no server is
	 * set.
	 */
	public void requestOrderUpdateWithOptions(long requestId, Order2 order, Vector<Param> options) {
		try {
			CachedInstance okrug = getCurrentInstance().resolveLocation();
			if (okrug == null || StringUtils.isBlank(okrug.serverAddress)) {
				dispatchEnvelope(new CommandResult(requestId, null, true, getString(R.string.error_server_not_set)));
				return;
			}

			RequestParams.getInstance().requestProductCart(requestId, okrug.serverAddress, order, options, this);
		} catch (Exception e) {
			LogUtils.logError(e);
			dispatchEnvelope(new CommandResult(requestId, null, true, e.getMessage()));
		}
	}

	/**
	 * With add true, the handler moves to the front of the list unless it already is the first
	 * handler-based entry. With add false, it is appended only when absent. dispatchEnvelope sends
	 * final codes to the handler-based entry nearest the end, so the chosen mode decides which
	 * screen receives them.
	 */
	public void registerHandler(Handler handler, boolean add) {
		synchronized (handlersLock) {
			if (add) {
				Handler firstHandler = null;

				if (uiHandlers.size() > 0) {
					for (Dispatcher dt : uiHandlers) {
						if (dt instanceof HandlerDispatcher) {
							firstHandler = ((HandlerDispatcher) dt).getHandler();
							break;
						}
					}
				}

				if (!(firstHandler != null && firstHandler == handler)) {
					int idx = findHandlerIndex(handler);
					if (idx != -1)
						uiHandlers.removeElementAt(idx);

					uiHandlers.insertElementAt(new HandlerDispatcher(handler), 0);
				}
			} else {
				if (findHandlerIndex(handler) == -1)
					uiHandlers.add(new HandlerDispatcher(handler));
			}
		}
	}

	public void unregisterHandler(Handler handler) {
		synchronized (handlersLock) {
			int idx = findHandlerIndex(handler);
			if (idx != -1)
				uiHandlers.removeElementAt(idx);
		}
	}

	/**
	 * Duplicates are rejected by contains, that is by equals, and null is ignored.
	 */
	public void addDispatcher(Dispatcher dispatcher) {
		synchronized (handlersLock) {
			if (dispatcher != null && !uiHandlers.contains(dispatcher))
				uiHandlers.add(dispatcher);
		}
	}

	public void removeDispatcher(Dispatcher dispatcher) {
		synchronized (handlersLock) {
			if (dispatcher != null && uiHandlers.contains(dispatcher))
				uiHandlers.remove(dispatcher);
		}
	}

	/**
	 * Repeating scheduler task for the order list and profile. Its interval shortens while active
	 * orders exist, and it runs until markCompleted.
	 */
	class ActiveOrdersTimer implements PausableTask {

		public ActiveOrdersTimer(int timerInterval) {
			// A zero argument keeps the default of 45,000 ms.
			intervalMs = timerInterval == 0 ? intervalMs : timerInterval;
		}

		public boolean running = false;
		int intervalMs = 45000;
		boolean completed = false;
		boolean hasOrders = false;

		// Polls more often while there are active orders
		@Override
		public int getInterval() {
			// Example: 45,000 ms with active orders gives max(11,250, 5,000) = 11,250 ms. A 12,000
			// ms setting gives max(3,000, 5,000) = 5,000 ms, so polling never gets shorter than 5
			// seconds.
			return hasOrders ? Math.max(intervalMs / 4, 5 * 1000) : intervalMs;
		}

		public void setPaused(boolean paused) {
			// Stores the argument in running, which isRunning reports to the scheduler; the next
			// execute overwrites it.
			this.running = paused;
		}

		@Override
		public void execute() {
			// The profile and order-list requests go out only once a server address is known.
			if (!StringUtils.isBlank(AppConfig.currentAddress)) {
				requestClientIdentity();
				requestDriversUpdate();
			}

			List<Order> orders = OrdersCache.getInstance().getOrders(true);
			boolean hadOrders = hasOrders;
			hasOrders = orders != null && orders.size() > 0;

			// Set true only on the run where active orders appear or disappear. Example: none
			// before and two now gives true, while two before and three now gives false.
			running = hadOrders == hasOrders ? false : true;
		}

		@Override
		public boolean isDone() {
			return completed;
		}

		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public void pause() {
			setPaused(false);
		}

		public void markCompleted() {
			this.completed = true;
		}

		@Override
		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Repeating task that polls the server for one order's crew and state and sends a
	 * SessionEnvelope for each reply. It ends once the order is finished or markCompleted is
	 * called, which startOrderTracking does before it schedules a replacement.
	 */
	class OrderTracker implements PausableTask, RequestListener {

		public boolean paused = false;
		protected Order order;
		private boolean wasFinished;
		protected boolean completed;
		private long lastRequestId;

		public OrderTracker(Order order2) {
			this.order = order2;
			this.wasFinished = order2.isFinished();
			this.completed = false;
			this.lastRequestId = 0;
		}

		@Override
		public int getInterval() {
			// The interval is read from AppConfig on every call, so a new value from the server
			// applies on the next run. Example: 10 seconds gives 10,000 ms.
			return AppConfig.orderTrackIntervalSec * 1000;
		}

		@Override
		public void onResult(long requestId, Object response) {
			try {
				CrewStatusResponse result = CrewStatusResponse.fromObject(response);
				if (result == null || result.info == null)
					return;

				Order oldOrder = order;
				boolean oldFinished = wasFinished;

				// A changed order from the server replaces the tracked one and is saved. Otherwise
				// the tracked order is written into the reply, so later code always finds an order
				// there.
				if (result.info.order != null && result.info.changedOrder) {
					order = result.info.order;
					OrdersCache.getInstance().saveOrder(order);
				} else
					result.info.order = (Order2) order;

				wasFinished = order.isFinished();

				if (result.info.changedOrder) {
					// The updated order is also written into the matching slot of the active
					// orders, so other readers see its new state.
					synchronized (ordersLock) {
						Vector<Order> activeOrders = getActiveOrders();

						if (activeOrders != null && activeOrders.size() > 0)
							for (int i = 0; i < activeOrders.size(); i++) {
								if (activeOrders.get(i).getIdent().matches(order.getIdent())) {
									activeOrders.set(i, order);
									break;
								}
							}
					}
				}

				// The order details are sent only when they changed. Service details are added
				// only with a saved position and a service in the reply, and ready means an
				// operation id above 0.
				SessionEnvelope envelope = new SessionEnvelope(result.info.changedOrder ? result.info : null,
						result.crewsOnline, result.info.crew);

				if (AppConfig.positionSaved && result.info.hasService) {
					envelope.details = result.info.trip;

					envelope.ready = result.info.operationId > 0;
					envelope.retries = result.info.operationId;
					envelope.message = result.info.serviceMessage;
				}

				dispatchEnvelope(envelope);

				// A notification is considered when the state changed or the order has just become
				// finished; handleOrderNotification itself skips this while the app is visible.
				if (result.info.oldState != result.info.newState
					|| ((oldOrder != null) && (!oldFinished && wasFinished))) {
					handleOrderNotification(result.info.order);
				}

				if (order.state == OrderStatus.Complited) {
					markCompleted();
				}
			} catch (Exception e) {
				LogUtils.logError(e);
			}
		}

		@Override
		public void onFailure(long requestId, String message, Object details) {
		}

		public void setPaused(boolean paused) {
			this.paused = paused;
		}

		@Override
		public void execute() {
			// Only one status request per tracker is pending; the previous one is cancelled before
			// a new id is taken.
			if (lastRequestId != 0) {
				RequestParams.getInstance().cancelRequest(lastRequestId);
			}

			CachedInstance okrug = resolveInstanceForTrip(order.getIdent());

			if (okrug == null || StringUtils.isBlank(okrug.serverAddress))
				return;

			lastRequestId = IdGenerator.nextLongId();
			// Sends the known state code and hash together with the last known device position.
			RequestParams.getInstance().requestLocatedOrder(lastRequestId, okrug.serverAddress, order.getIdent().tripId,
					OrderNotifications.getStateCode(order.state), order.hash,
					new GeoPoint2(AppConfig.defaultLat, AppConfig.defaultLon),
					ClientProfile.getInstance().getUid(), this);
		}

		@Override
		public boolean isDone() {
			return completed || order == null || order.isFinishedState();
		}

		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public void pause() {
			setPaused(false);
		}

		public void markCompleted() {
			this.completed = true;
		}

		@Override
		public boolean isRunning() {
			return paused;
		}

	}

	Vector<Long> listRequestIds = new Vector<Long>();
	long serviceDeskRequestId = 0;
	int screenCode = 0;
	int pendingCount = 0;

	long messagesExtraRequestId = 0;

	/**
	 * Every 15 seconds it asks the current order's server for online crews near the device and
	 * sends them as a VectorEnvelope. The debug screen's instance is used first, then the
	 * active-order screen's. With neither screen present the task stops itself.
	 */
	class PollTask implements Task {
		protected boolean done = false;
		private long lastRequestId = 0;

		public PollTask() {
		}

		@Override
		public int getInterval() {
			return 15 * 1000;
		}

		@Override
		public void execute() {
			// The previous crew request is cancelled, so only the latest reply is delivered.
			if (lastRequestId != 0) {
				RequestParams.getInstance().cancelRequest(lastRequestId);
			}

			CachedInstance okrug;
			DebugScreen debugScreen = (DebugScreen) ScreenController.getInstance().findStateOfType(DebugScreen.class);
			if (debugScreen != null)
				okrug = debugScreen.getCachedInstance();
			else {
				ActiveOrderPresenter activeOrderActivityState = (ActiveOrderPresenter) ScreenController.getInstance()
						.findStateOfType(ActiveOrderPresenter.class);
				if (activeOrderActivityState == null) {
					stop();
					return;
				}

				okrug = InstanceCache.getInstance().fetchInstance(activeOrderActivityState.requestParams().getIdent(), null);
			}

			if (okrug != null) {
				lastRequestId = IdGenerator.nextLongId();
				RequestParams.getInstance().requestGeoPoint(lastRequestId, okrug.serverAddress, AppConfig.defaultLat,
						AppConfig.defaultLon,
					new RequestListener() {
						@Override
						public void onResult(long requestId, Object result) {
							try {
								CrewsOnlineResponse response = CrewsOnlineResponse.fromObject(result);
								if (response != null)
									dispatchEnvelope(new VectorEnvelope(response.crews));
							} catch (Exception e) {
								LogUtils.logError(e);
							}
						}

						@Override
						public void onFailure(long requestId, String errorMessage, Object details) {
						}
					});
			}
		}

		@Override
		public boolean isDone() {
			return done;
		}

		@Override
		public boolean isRepeatable() {
			return true;
		}

		public void stop() {
			done = true;
		}
	}

	/**
	 * Runs every minute, or every 15 seconds in debug builds, and only for registered clients with
	 * a known address. It pings the current server, reconnects after failures that last past
	 * errorTimeoutMs, and checks stale instances for the active orders.
	 */
	class BackgroundMonitorTask extends BackgroundTask {
		public int errorTimeoutMs = 3 * 60 * 1000;
		/**
		 * Example: debug gives 0.25 × 60 × 1000 = 15,000 ms, and release gives 60,000 ms.
		 */
		int intervalMs = (int) ((MaximaClientService.this.getResources().
				getBoolean(R.bool.is_debug) ? 0.25 : 1.0) * 60 * 1000);

		boolean cancelled = false;
		long lastRequestId = 0;
		boolean errorReported = false;
		long errorStartTime = 0;

		public BackgroundMonitorTask() {
		}

		@Override
		public int getInterval() {
			return intervalMs;
		}

		@Override
		protected void doInBackground() {
			if (ClientProfile.getInstance().isRegistered()) {
				if (lastRequestId != 0) {
					RequestParams.getInstance().cancelRequest(lastRequestId);
				}

				lastRequestId = IdGenerator.nextLongId();

				if (!StringUtils.isBlank(AppConfig.currentAddress)) {
					RequestParams.getInstance().sendPing(0, AppConfig.currentAddress,
						new RequestListener() {
							@Override
							public void onResult(long requestId, Object result) {
								errorReported = false;
								errorStartTime = 0;
							}

							// Reconnects when the server stays unreachable longer than the timeout
							@Override
							public void onFailure(long requestId, String errorMessage, Object details) {
								try {
									long timeNow = System.currentTimeMillis();

									// The first failure only records its time. A later failure
									// more than errorTimeoutMs after it clears the address and
									// reconnects. errorReported stays true until a successful
									// ping, so each further failure past the window reconnects
									// again.
									if (!errorReported) {
										errorReported = true;
										errorStartTime = timeNow;
									} else if ((timeNow - errorStartTime) > errorTimeoutMs) {
										AppConfig.currentAddress = "";
										reconnect();
									}
								} catch (Exception e) {
									LogUtils.logError(e);
								}
							}
						});

					if (AppConfig.positionSaved) {
						// Trips are reduced to origin and destination with the third value set to
						// 0, so duplicates collapse and each pair is checked once.
						Vector<Trip> trips = new Vector<Trip>();
						for (Order order : getActiveOrders()) {
							Trip trip = order.getIdent();
							Trip newTrip = new Trip(trip.originId, trip.destId, 0);
							if (!trips.contains(newTrip))
								trips.add(newTrip);
						}

						final CachedInstance okrug = InstanceCache.getInstance().findStaleInstance(trips);
						if (okrug != null) {
							// A stale instance that already covers all the trips is only touched.
							// Otherwise its server is pinged: on success the instance is stored
							// again and its trip info refreshed, and on failure it is only
							// touched.
							if (okrug.containsTrips(trips)) {
								InstanceCache.getInstance().touchInstance(okrug);
							} else {
								RequestParams.getInstance().sendPing(lastRequestId, okrug.serverAddress, new RequestListener() {
									@Override
									public void onResult(long requestId, Object result) {
										InstanceCache.getInstance().storeInstance(okrug);
										requestByAddress(okrug.serverAddress);
									}

									@Override
									public void onFailure(long requestId, String errorMessage, Object details) {
										InstanceCache.getInstance().touchInstance(okrug);
									}
								});
							}
						}
					}
				}
			}
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Cancels any pending geo request before sending one under the caller's id; the reply reaches
	 * onResult and, with no id match, goes out as a CommandResult.
	 */
	public void setGeoRequestId(long requestId) {
		if (geoRequestId != 0) {
			RequestParams.getInstance().cancelRequest(geoRequestId);
		}

		geoRequestId = requestId;
		RequestParams.getInstance().requestBare(geoRequestId, this);
	}

	/**
	 * Returns a nearby cached instance with a server address and makes it the current location.
	 * Otherwise it starts an address lookup under the given id and returns null; the answer
	 * arrives later through handleAddressResponse.
	 */
	public CachedInstance resolveInstance(long requestId, GeoPoint2 location) {
		CachedInstance okrug = InstanceCache.getInstance().findNearby(location);
		if (okrug == null || StringUtils.isBlank(okrug.serverAddress)) {
			requestAddressInfo(requestId, location);
			okrug = null;
		} else
			OrderSource.getInstance().setLocation(okrug);

		return okrug;
	}

	public void requestInstance(GeoPoint2 location) {
		resolveInstance(IdGenerator.nextLongId(), location);
	}

	public CachedInstance resolveInstanceForTrip(Trip trip) {
		return InstanceCache.getInstance().fetchInstance(trip, this);
	}

	/**
	 * Returns null for null. Otherwise it returns a new vector holding the same order objects, so
	 * the orders themselves are shared.
	 */
	Vector<Order> copyOrders(Vector<Order> orders) {
		Vector<Order> copy;
		if (orders == null)
			copy = null;
		else {
			copy = new Vector<Order>();
			copy.addAll(orders);
		}

		return copy;
	}

	// Returns the position of the first handler-based dispatcher
	int findHandlerIndex(Handler handler) {
		// Handlers are compared by identity, and -1 means no dispatcher wraps this handler.
		if (uiHandlers.size() > 0)
			for (Dispatcher dt : uiHandlers) {
				if (dt instanceof HandlerDispatcher && ((HandlerDispatcher) dt).getHandler() == handler) {
					return uiHandlers.indexOf(dt);
				}
			}

		return -1;
	}

	public void openScreen(Class<?> screen, Bundle params) {
		notificationManager.cancel(getNotificationId());
		// The new intent only clears activities above the target, without FLAG_ACTIVITY_NEW_TASK,
		// and the service notification is removed first.
		launchIntent = new Intent(this, screen);

		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		noop();
	}

	public void restartService() {
		// Posted to the handler's thread. The location thread is not started again, because it is
		// no longer NEW, so only location tracking restarts.
		handler.post(new Runnable() {
			@Override
			public void run() {
				stopLocationPolling();
				startLocationPolling();
			}
		});
	}

	public void acquireWakeLock() {
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// PARTIAL_WAKE_LOCK keeps the CPU running until releaseWakeLock
		// runs in onDestroy.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ru.calbeto.maximaclient");
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		try {
			if (wakeLock != null) {
				// The field is cleared after release so that a second call does nothing.
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception e) {
			LogUtils.logError(e);
		}
	}

	@Override
	public void onRequestError(String message) {
		dispatchEnvelope(new Envelope(2, message));
	}

	@Override
	public void onErrorMessage(String message) {
		dispatchEnvelope(new Envelope(9, message));
	}

	@Override
	public void onNoConnection(String message) {
		dispatchEnvelope(new Envelope(2, message));
		// After a no-connection report, a NetworkTask is scheduled with this service as both
		// context and callback; onReady later reconnects.
		TaskScheduler.getInstance().schedule(new NetworkTask(this, this));
	}

	@Override
	public void onProgress(String message) {
	}

	/**
	 * Rebuilds the in-memory list from the favorites table, newest id first. It reads the database
	 * field directly, so it must run after the database opens.
	 */
	void loadFavoriteAddresses() {
		favoriteAddresses = new Vector<SavedAddressItem>();
		Cursor cursor = database.query("table_faivorite_addreses",
				null, null, null, null, null, "id desc");
		try {
			if ((cursor != null) && cursor.moveToFirst()) {
				do {
					String shortName, longName, kind;
					double lat;
					double lon;
					int idAddr, itemId, nameMode;

					shortName = cursor.getString(cursor.getColumnIndex("short_name"));
					longName = cursor.getString(cursor.getColumnIndex("full_name"));
					kind = cursor.getString(cursor.getColumnIndex("kind"));

					lat = cursor.getDouble(cursor.getColumnIndex("lat"));
					lon = cursor.getDouble(cursor.getColumnIndex("lon"));
					idAddr = cursor.getInt(cursor.getColumnIndex("id_addr"));
					itemId = cursor.getInt(cursor.getColumnIndex("id"));
					nameMode = cursor.getInt(cursor.getColumnIndex("name_mode"));

					SavedAddressItem item = new SavedAddressItem(itemId, idAddr, longName, shortName, kind, lat, lon,
								AddressDisplayModeMapper.intToMode(nameMode));
					favoriteAddresses.add(item);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns a new vector so that callers can iterate it while the list is changed under
	 * addressesLock.
	 */
	public Vector<SavedAddressItem> getFavoriteAddresses() {
		synchronized (addressesLock) {
			Vector<SavedAddressItem> addresses = new Vector<SavedAddressItem>();
			addresses.addAll(favoriteAddresses);

			return addresses;
		}
	}

	public void addFavoriteAddress(int idAddr, String shortName, String fullName, String kind, double lat, double lon,
			AddressDisplayMode mode) {
		SavedAddressItem item;
		synchronized (addressesLock) {
			// Addresses are unique by full name, ignoring case, and a duplicate returns before any
			// database write.
			for (SavedAddressItem existing : favoriteAddresses) {
				if (existing.getFullAddress().equalsIgnoreCase(fullName))
					return;
			}
			item = new SavedAddressItem(0, idAddr, fullName, shortName, kind, lat, lon, mode);
			favoriteAddresses.add(item);
		}

		ContentValues cv = new ContentValues();
		database.beginTransaction();
		try {
			cv.put("short_name", shortName);
			cv.put("full_name", fullName);
			cv.put("kind", kind);
			cv.put("lat", lat);
			cv.put("lon", lon);
			cv.put("name_mode", AddressDisplayModeMapper.modeToInt(mode));
			cv.put("id_addr", idAddr);
			// The in-memory item gets the row id returned by insert, which is -1 if the insert
			// failed; removeFavoriteAddress matches on that value.
			item.savedId = (int) database.insert("table_faivorite_addreses", null, cv);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * The row is deleted first, then the first in-memory item with the same saved id is removed.
	 */
	public void removeFavoriteAddress(int id) {
		database.delete("table_faivorite_addreses", "id=?", new String[]{"" + id});
		synchronized (addressesLock) {
			for (int i = 0; i < favoriteAddresses.size(); i++) {
				if (favoriteAddresses.get(i).savedId == id) {
					favoriteAddresses.removeElementAt(i);
					break;
				}
			}
		}
	}

	public Vector<Notice> getPrefsVector() {
		return NewsStorage.getInstance().loadNews();
	}

	public void saveNewsItem(Notice item) {
		// Despite its name, it deletes the news item from storage.
		NewsStorage.getInstance().deleteNews(item);
	}

	public void startBackgroundUpdates() {
		LocationTracker.getInstance().startTracking();
	}

	public void startLocationUpdates() {
		LocationTracker.getInstance().refreshTracking();
	}

	public void stopLocationTracking() {
		LocationTracker.getInstance().stopTracking();
	}

	/**
	 * The previous tracker is marked completed, so its isDone turns true before the new tracker is
	 * scheduled. A null order only stops tracking.
	 */
	public void startOrderTracking(Order order) {
		if (orderTracker != null)
			orderTracker.markCompleted();

		if (order != null)
			TaskScheduler.getInstance().schedule(orderTracker = new OrderTracker(order), true);
	}

	public void stopOrderTracking(Order order) {
		if (orderTracker != null)
			orderTracker.markCompleted();
	}

	/** The screen is back: the timers run again, and the connection starts if there is none yet. */
	public void resumeService() {
		// Both tasks get false through setPaused. For the timer that stores running false, and for
		// the tracker it clears paused.
		if (activeOrdersTimer != null)
			activeOrdersTimer.setPaused(false);
		if (orderTracker != null)
			orderTracker.setPaused(false);
		// the background job of the same process leaves an address but stops the HTTP client
		if (StringUtils.isBlank(AppConfig.currentAddress) || HttpClient.client == null)
			reconnect();
	}

	public void pauseTasks() {
		if (activeOrdersTimer != null)
			activeOrdersTimer.setPaused(true);

		if (orderTracker != null)
			orderTracker.setPaused(true);
	}

	/**
	 * Creates the timer only when none exists, so repeated config and sync replies do not add
	 * more. The poll interval is read once at creation.
	 */
	void startOrdersTimer() {
		synchronized (ordersLock) {
			if (activeOrdersTimer == null) {
				activeOrdersTimer = new ActiveOrdersTimer(AppConfig.ordersPollIntervalSec * 1000);
				TaskScheduler.getInstance().schedule(activeOrdersTimer, true);
			}
		}
	}

	/**
	 * Completes the orders timer and cancels the background task before the full shutdown, so
	 * neither keeps the scheduler's task list from emptying.
	 */
	public void releaseResources() {
		synchronized (ordersLock) {
			if (activeOrdersTimer != null) {
				activeOrdersTimer.markCompleted();
				activeOrdersTimer = null;
			}
		}

		if (backgroundMonitorTask != null) {
			backgroundMonitorTask.cancel();
			backgroundMonitorTask = null;
		}

		shutdownMonitor();
	}

	void requestLocationIfNeeded() {
		// Location is refreshed only while a screen of the app is visible.
		if (AppConfig.isVisibleNow())
			LocationTracker.getInstance().refreshTracking();
	}

	/**
	 * Called when the instance cache gets an instance: it refreshes the order list and asks that
	 * server for trip info.
	 */
	@Override
	public void onInstance(CachedInstance okrug) {
		requestDriversUpdate();
		requestByAddress(okrug.serverAddress);
	}

	@Override
	public void onLocationChanged2(CachedInstance okrug) {
		// The Boolean is true when the location was cleared.
		dispatchEnvelope(new Envelope(24, Boolean.valueOf(okrug == null)));
	}

	public void noop() {
		// this is just NOOP
	}

	/**
	 * Dead dispatchers are removed first. Final-code envelopes (9, 2, 8, 800, 1) go as a Message
	 * with what 0 to the handler-based entry nearest the end of the list. Every other envelope
	 * goes to each dispatcher from last to first, and a dispatcher that throws is logged without
	 * stopping the rest.
	 */
	public void dispatchEnvelope(Envelope envelope) {
		synchronized (handlersLock) {
			removeDeadHandlers();

			if (isFinalStatusCode(envelope.code)) {
				if (uiHandlers != null)
					for (int i = uiHandlers.size() - 1; i >= 0; i--) {
						if (uiHandlers.elementAt(i) instanceof HandlerDispatcher) {
							Handler handler = ((HandlerDispatcher) uiHandlers.elementAt(i)).getHandler();
							handler.sendMessage(handler.obtainMessage(0, envelope));
							break;
						}
					}
			} else {
				for (int i = uiHandlers.size() - 1; i >= 0; i--)
					try {
						uiHandlers.elementAt(i).handle(envelope);
					} catch (Exception e) {
						LogUtils.logError(e);
					}
			}
		}
	}

	@Override
	public void onError(Envelope envelope) {
		dispatchEnvelope(envelope);
	}

	public void postEnvelope(Envelope envelope) {
		dispatchEnvelope(envelope);
	}

	@Override
	public void onException(Exception e) {
		dispatchEnvelope(new Envelope(9, e.getMessage()));
	}

	@Override
	public void onNoServers(String message) {
		dispatchEnvelope(new Envelope(2, message));
	}

	/**
	 * Works on a copy of the given orders, so deletions change only the copy; deleted ones are
	 * reported as kind 43, and detail replies are routed by listRequestIds.
	 */
	public void processOrdersCopy(Vector<Order> ordersFromServer, Vector<Order> orders) {
		Vector<Order> localOrders = new Vector<Order>();
		localOrders.addAll(orders);
		processOrders(ordersFromServer, localOrders, listRequestIds, 43);
	}

	/**
	 * Unlike resolveInstance, a nearby instance is returned even without a server address, and the
	 * current location is left as it is.
	 */
	public CachedInstance findOrRequestInstance(GeoPoint2 location) {
		CachedInstance okrug = InstanceCache.getInstance().findNearby(location);
		if (okrug == null) {
			requestAddressInfo(IdGenerator.nextLongId(), location);
			okrug = null;
		}

		return okrug;
	}

	/**
	 * With a saved position in mode 0 or 1, a new instance is requested when none is current or
	 * the point lies outside its radius.
	 */
	@Override
	public void onError(GeoPoint2 location) {
		if (AppConfig.positionSaved) {
			OrderSource os = OrderSource.getInstance();
			CachedInstance okrug = os.resolveLocation();
			if ((okrug == null || !okrug.isWithinRadius(location)) && (os.mode == 0 || os.mode == 1)) {
				requestInstance(location);
			}
		}
	}

	@Override
	public void onReady() {
		reconnect();
	}

	public void reconnect() {
		ConnectionInitializer.getInstance(this, this).start();
	}

	/**
	 * The new id is stored before sending, so the reply reaches handleUserProfileResponse.
	 */
	public void requestClientIdentity() {
		profileRequestId = IdGenerator.nextLongId();

		RequestParams.getInstance().sendProfileRequest(profileRequestId,
				AppConfig.currentAddress,
				ClientProfile.getInstance().getClientHash(),
				this);
	}

	/**
	 * Without a network the screen shows a no-connection message. With a service-desk address the
	 * request is sent, and the screen code is kept for handleServiceDeskResponse.
	 */
	public void requestEnvelopeForCity(int screen) {
		if (!RequestParams.isNetworkAvailable(this))
			ScreenController.getInstance().showMessageRes(R.string.error_no_connection);
		else if (!StringUtils.isBlank(AppConfig.serviceDeskUrl)) {
			serviceDeskRequestId = IdGenerator.nextLongId();
			this.screenCode = screen;

			RequestParams.getInstance().confirmByName(serviceDeskRequestId, AppConfig.serviceDeskUrl, this);
		}
	}

	public void startPollTask() {
		stopPollTask();
		TaskScheduler.getInstance().schedule(pollTask = new PollTask(), true);
	}

	public void stopPollTask() {
		if (pollTask != null)
			pollTask.stop();
	}

	/**
	 * The id is stored before the network check, so every outcome, including both local error
	 * envelopes, belongs to this request. The request sends the client's uid and phone to the
	 * trip's server.
	 */
	public void requestDirectCall(long requestId, Trip trip) {
		if (directCallRequestId != 0)
			RequestParams.getInstance().cancelRequest(directCallRequestId);
		directCallRequestId = requestId;

		if (!RequestParams.isNetworkAvailable(this)) {
			dispatchEnvelope(new DetailsEnvelope(false, true, getString(R.string.error_no_connection),
					AppConfig.callbackAvailable));
		} else {
			CachedInstance okrug = resolveInstanceForTrip(trip);
			if (okrug != null && !StringUtils.isBlank(okrug.serverAddress)) {
				RequestParams.getInstance().submitThreeStrings(directCallRequestId, okrug.serverAddress,
						ClientProfile.getInstance().getUid(), ClientProfile.getInstance().getPhone(), this);
			} else {
				dispatchEnvelope(new DetailsEnvelope(false, true,
						getString(R.string.error__no_server_connection), AppConfig.callbackAvailable));
			}
		}
	}

	/**
	 * Same pattern as requestDirectCall, reporting through FlagsEnvelope: the previous request is
	 * cancelled and the new id stored before any check.
	 */
	public void requestDriverCallByTrip(long requestId, Trip trip) {
		if (driverInfoRequestId != 0)
			RequestParams.getInstance().cancelRequest(driverInfoRequestId);
		driverInfoRequestId = requestId;

		if (!RequestParams.isNetworkAvailable(this)) {
			dispatchEnvelope(new FlagsEnvelope(false, true, getString(R.string.error_no_connection)));
			return;
		}

		CachedInstance okrug = resolveInstanceForTrip(trip);

		if (okrug == null || StringUtils.isBlank(okrug.serverAddress)) {
			dispatchEnvelope(new FlagsEnvelope(false, true,
					getString(R.string.error_on_call_driver__no_server_connection)));
		} else {
			RequestParams.getInstance().requestWithItem(driverInfoRequestId, okrug.serverAddress, trip, this);
		}
	}

	// Requests the address for the given coordinates; the result comes through httpListener
	public long requestGeocode(GeoPoint2 position) {
		long requestId = IdGenerator.nextLongId();
		// The "#" separator avoids confusion with a locale comma. Example: 10.5 and 20.25 under a
		// comma locale give "10,5000000#20,2500000". Replacing commas with points and then "#"
		// with a comma gives "10.5000000,20.2500000".
		String coordinates = String.format("%.7f#%.7f", Double.valueOf(position.latitude), Double.valueOf(position.longitude))
				.replace(',', '.').replace('#', ',');
		HttpClient.enqueue(new HttpRequest(requestId, ApiUrls.geocodeUrl(coordinates), httpListener));
		return requestId;
	}

	public void requestState(long requestId) {
		RequestParams.getInstance().loadByName(requestId, AppConfig.currentAddress, this);
	}

	public void requestMessages(long requestId) {
		if (messagesRequestId != 0)
			RequestParams.getInstance().cancelRequest(messagesRequestId);

		// Sends the newest idents stored per news source, which the server can use to return only
		// newer messages.
		Vector<Trip> trips = NewsStorage.getInstance().loadMaxIdents();
		messagesRequestId = requestId;
		RequestParams.getInstance().requestItemList(messagesRequestId, AppConfig.currentAddress, trips, this);
	}

	public void sendCommand(long requestId, String command) {
		RequestParams.getInstance().removeByName(requestId, command, this);
	}

	public void searchAddress(long requestId, String query) {
		RequestParams.getInstance().sendQuery(requestId, ApiUrls.geocodeUrl(query), this);
	}

	public void sendQuery(long requestId, String query) {
		RequestParams.getInstance().sendQuery(requestId, query, this);
	}

	public void sendClientData(String data) {
		RequestParams.getInstance().updateTwoStrings(IdGenerator.nextLongId(), AppConfig.currentAddress, data, this);
	}

	/**
	 * The rating is truncated toward zero, so 4.7 becomes 4, and the same score fills all three
	 * score arguments. No listener is passed, and nothing is sent without a server address.
	 */
	public void rateTrip(Trip trip, float rating, List<Review> reviews) {
		CachedInstance okrug = resolveInstanceForTrip(trip);
		if (okrug != null && !StringUtils.isBlank(okrug.serverAddress)) {
			int score = Double.valueOf(rating).intValue();
			RequestParams.getInstance().requestSchedule(IdGenerator.nextLongId(), okrug.serverAddress, trip, score,
					score, score, reviews);
		}
	}

	/**
	 * The cancel id is kept in cancelRequestId; the result arrives through cancelListener.
	 */
	public void cancelOrder(Order order, Item reason) {
		cancelRequestId = IdGenerator.nextLongId();
		requestOrderCancel(cancelRequestId, order, reason);
	}

	/**
	 * The order-list request is sent before the order is added to the cache, so the active ids in
	 * that request do not include this order.
	 */
	public void storeOrder(Order2 order) {
		requestDriversUpdate();
		OrdersCache.getInstance().addOrder(order);
	}

	/**
	 * Skipped while the app is visible. A finished order shows the completed notice. Otherwise the
	 * state picks it: Created, Running and Stop remove the notification with the trip id, Leave
	 * and Wait show the crew notice, and Canceled shows the cancellation notice.
	 */
	void handleOrderNotification(Order2 order) {
		if (AppConfig.isVisibleNow())
			return;

		if (order.isFinished()) {
			OrderNotifications.showOrderCompletedNotification(this, notificationManager, order);
		} else {
			switch (order.state) {
			case Created:
				notificationManager.cancel(order.getIdent().tripId);
				break;

			case Leave:
				OrderNotifications.showCrewLeftNotification(this, notificationManager, order.getIdent(), order.getCrew());
				break;

			case Wait:
				OrderNotifications.showCrewWaitingNotification(this, notificationManager, order.getIdent(), order.getCrew());
				break;

			case Running:
				notificationManager.cancel(order.getIdent().tripId);
				break;

			case Stop:
				notificationManager.cancel(order.getIdent().tripId);
				break;

			case Complited:
				OrderNotifications.showOrderCompletedNotification(this, notificationManager, order);
				break;

			case Canceled:
				OrderNotifications.showCanceledNotification(this, notificationManager, order.getIdent());
				break;

			default:
				break;
			}
		}
	}

	public Vector<Review> getReviews(int featureId) {
		return loadReviews(featureId);
	}

	/**
	 * A score of 5 returns an empty list. Any other score returns every stored comment ordered by
	 * order_view, each tagged with the requested score, because rows are not filtered by their
	 * stored score.
	 */
	Vector<Review> loadReviews(int score) {
		Vector<Review> reviews = new Vector<Review>();
		if (score != 5) {
			Cursor cursor = database.query("table_scores_comments", null, null, null, null, null, "order_view");
			try {
				if (cursor != null && cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("id"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						int orderView = cursor.getInt(cursor.getColumnIndex("order_view"));
						reviews.add(new Review(id, score, orderView, name));
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return reviews;
	}

	OrderSource getCurrentInstance() {
		return OrderSource.getInstance();
	}

	public int getNotificationId() {
		// Fixed id of the service's own notification, cancelled in onDestroy and openScreen.
		return 7770;
	}

	public Class<?> getMainActivityClass() {
		return MainActivityOsmNew.class;
	}

}
