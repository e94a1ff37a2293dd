/*
 * Runs one background poll per start: it loads the client profile, picks a reachable server,
 * fetches the client's orders, compares them with locally tracked copies to raise or cancel order
 * notifications, then fetches push messages and adjusts the polling interval. State flows through
 * AppConfig.currentAddress, which syncServers sets and every later request reads, and through the
 * InstanceCache that uploadOrders fills before orders are grouped by server. The
 * "orders_notification_numbers" preference string is rewritten here and read by
 * cancelNotificationsForNumber, the static entry the call and SMS receivers use to clear
 * notifications for a phone number. HttpClient is restarted in syncServers and stopped when the
 * poll ends.
 */
package ru.calbeto.maximaclient.background;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ru.calbeto.util.StringUtils;
import ru.calbeto.util.CipherHelper;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.notification.NotificationHelper;
import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.api.RequestParams;
import ru.calbeto.maximaclient.app.api.ServerAddress;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.OrderNotifications;
import ru.calbeto.maximaclient.fragments.OrderStatus;
import ru.calbeto.maximaclient.api.ApiUrls;
import ru.calbeto.maximaclient.util.net.HttpClient;
import ru.calbeto.maximaclient.response.FeedResponse;
import ru.calbeto.maximaclient.response.OrganizationResponse;
import ru.calbeto.maximaclient.response.OrdersResponse;
import ru.calbeto.maximaclient.response.OrderListResponse;
import ru.calbeto.maximaclient.response.ServerUrlResponse;
import ru.calbeto.maximaclient.response.MessagesResponse;
import ru.calbeto.maximaclient.notice.Notice;
import ru.calbeto.maximaclient.db.NewsStorage;
import ru.calbeto.maximaclient.db.OrdersCache;
import ru.calbeto.maximaclient.org458.disp2.R;

/**
 * IntentService handles each start on a worker thread, one at a time, so the blocking network
 * calls below run off the main thread.
 */
public class BackgroundScheduledService extends IntentService {
	public BackgroundScheduledService() {
		super("BackgroundScheduledService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//метод вызывается из менеджера по расписанию и загружает список заказов
		try{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// This inner try exists for its finally: HttpClient.stop runs after every early return
		// below, including a missing profile, no network or a failed server sync.
		try {
			
			// Debug builds skip the whole poll; only the HttpClient.stop in the finally runs.
			if (!AppConfig.isDebugBuild) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				// The profile must be loaded from preferences before getUid is read; a blank uid
				// ends the poll with no network traffic.
				ClientProfile.getInstance().loadFromPreferences(this, sharedPref);
				String rawPhone = ClientProfile.getInstance().getUid();
				if (StringUtils.isBlank(rawPhone)) {
					return; // профиль не заполнен
				}
				
				if (!RequestParams.isNetworkAvailable(this)) {
					return;
				}
				
				try {
					// syncServers must run first: it leaves the chosen server in
					// AppConfig.currentAddress, or an empty string when no server answered, which
					// the blank check below turns into an early return.
					syncServers(sharedPref);
				} catch (Exception ex) {
					String error = String.format(getString(R.string.error_message__open_servers_list), ex.getMessage());
					LogUtils.logError(error, ex);
					return;
				}
				
				// Collects the detailed records from every server; it stays empty when the order
				// list is empty.
				Vector<Order2> fullOrders = new Vector<Order2>();
				// загрузка списка заказов
				try {
					if (StringUtils.isBlank(AppConfig.currentAddress))
						return;
					
					String url = ApiUrls.getOrdersList(AppConfig.currentAddress);
					String params = RequestParams.buildDefaultParams();
					// Every request body is the encrypted parameter text, and every reply is
					// decrypted with the same key pair before parsing.
					String encParams = CipherHelper.getInstance().encrypt(params, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB);
					String s = HttpClient.post(true, url, encParams);

					OrdersResponse response = OrdersResponse.fromObject((Object) CipherHelper.getInstance().decrypt(s, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB));
					Vector<Order> orders = response.getOrders();

					// загрузить данные диспетчерских
					if (AppConfig.positionSaved) {
						// Must run before the grouping loop, because fetchInstance there reads the
						// InstanceCache entries that uploadOrders stores.
						uploadOrders(orders);
					}

					if (orders != null && orders.size() > 0) {
						// собираем идентификаторы заказов по диспетчерским
						HashMap<String, String> ordersIdByServer = new HashMap<String, String>();
						// Trip ids are grouped by server address into a comma list; for example
						// trips 5 and 7 on one server give "5,7", sent later as order_id. Orders
						// whose instance is not cached are skipped and get no detailed record.
						for (int i = 0; i < orders.size(); ++i) {
							Order order = orders.get(i);
							String key = null;
							// определяем сервер, к которому относится заказ
							if (AppConfig.positionSaved) {
								CachedInstance instance = InstanceCache.getInstance().fetchInstance(order.getIdent(), null);
								
								if (null == instance) {
									continue;
								}
								key = instance.serverAddress;

							} else {
								key = AppConfig.currentAddress;
							}
							
							if (!ordersIdByServer.containsKey(key)) {
								ordersIdByServer.put(key, "" + order.getIdent().tripId);
							} else {
								ordersIdByServer.put(key, ordersIdByServer.get(key)+ "," + order.getIdent().tripId);
							}
						}
						
						// One request per server fetches the detailed records for all its listed
						// trips; any failure here aborts the poll through the catch below, before
						// notifications change.
						for (String key : ordersIdByServer.keySet()) {
							String s2 = HttpClient.post(true, ApiUrls.getOrderInfo(key), 
									CipherHelper.getInstance().encrypt( RequestParams.buildDefaultParams() + "\norder_id=" + ordersIdByServer.get(key),
									AppConfig.encryptionKeyA, AppConfig.encryptionKeyB));
							
							OrderListResponse response2 = OrderListResponse.fromObject((Object) CipherHelper.getInstance().decrypt(
										s2, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB));
									
							Vector<Order2> orders2 = response2.getOrders();
							
							if (orders2 != null && orders2.size() > 0) {
								for (Order2 order2 : orders2) {
									fullOrders.add(order2);
								}
							}

						}

					}
				

				} catch (Exception ex) {
					// A failure while loading orders ends the poll, leaving the tracked orders and
					// the preference string as they were.
					LogUtils.logError(ex);
					return;
				}

				// загрузили список активных заказов, проверяем на предмет
				// изменения состояния

				String prefOrders = sharedPref.getString("orders_notification_numbers", "");
				
				// The tracked list is rebuilt from OrdersCache each run, one entry of ident,
				// numeric state code and hash per cached order; it is the baseline isOrderChanged
				// and isNewOrder compare fetched orders against.
				Vector<Order> cache = OrdersCache.getInstance().getOrders(true);
				
				Vector<TrackedOrder> cachedOrders = new Vector<TrackedOrder>();
				
				if (cache != null)
				{
					for (Order order : cache)
					{
						TrackedOrder trackedOrder = new TrackedOrder(order.getIdent(),
								OrderNotifications.getStateCode(order.getState()), order.hash);
						
						cachedOrders.add(trackedOrder);
					}
				}
				
				// With no fetched orders every cached entry is pruned and the prefs string is
				// rewritten.
				if (fullOrders != null)
				{
					StringBuilder ordersList = new StringBuilder();
					StringBuilder newOrders = new StringBuilder();
					
					for (Order2 order : fullOrders)
					{
						// Unchanged orders skip all cache and notification work; isOrderChanged
						// decides what counts as a change.
						if (!isOrderChanged(cachedOrders, order))
						{
							continue;
						}
						
						try
						{
							// The switch below uses the fetched order's state.
							OrderStatus prevState = order.state;
							
							// A new order is appended to the tracked list and the preference
							// string and added to OrdersCache; a known one has its tracked state
							// and hash updated, is saved, and has its preference entry replaced in
							// place.
							if (isNewOrder(cachedOrders, order))
							{
								// сохраняем запись на будущее
								cachedOrders.add(new TrackedOrder(order.getIdent(),
										OrderNotifications.getStateCode(order.state), order.hash));
								
								// Entries have the form "ident;smsNotify;callNotify#". The caller
								// and SMS receivers later search this string by phone number.
								prefOrders += String.format("%s;%s;%s#", order.getIdent()
										.toString(), order.smsNotify, order.callNotify);

								OrdersCache.getInstance().addOrder(order);

							} else
							{
								// Every tracked entry matching the ident is updated, not only the
								// first.
								for (int i = 0; i < cachedOrders.size(); ++i)
								{
									if (cachedOrders.elementAt(i).key.matches(order.getIdent()))
									{
										TrackedOrder trackedOrder = cachedOrders
												.elementAt(i);
										trackedOrder.status = OrderNotifications
												.getStateCode(order.state);
										trackedOrder.version = order.hash;
									}
								}
								
								OrdersCache.getInstance().saveOrder(order);
								
								prefOrders = replaceOrderEntry(prefOrders,
										order.getIdent(),
										String.format("%s;%s;%s#", order.getIdent()
												.toString(), order.smsNotify, order.callNotify));
							}
							
							// A finished order gets the completion notification, whatever its
							// state value, unless it was cancelled.
							if (order.isFinished() && order.state != OrderStatus.Canceled)
							{
								OrderNotifications.showOrderCompletedNotification(this,
										notificationManager, order);

							} else
							{
								// Created, Running and Stop clear the notification keyed by trip
								// id; Leave and Wait show crew notifications; Complited and
								// Canceled show their own; any other state leaves notifications
								// untouched.
								switch (prevState)
								{
								case Created:
								{
									notificationManager.cancel(order.getIdent().tripId);
									break;
								}
								case Leave:
								{
									OrderNotifications.showCrewLeftNotification(this,
											notificationManager, order.getIdent(),
											order.getCrew());
									break;
								}
								case Wait:
								{
									OrderNotifications.showCrewWaitingNotification(this,
											notificationManager, order.getIdent(),
											order.getCrew());

									break;
								}
								case Running:
								{
									notificationManager.cancel(
											order.getIdent().tripId);
									break;
								}
								case Stop:
								{
									notificationManager.cancel(
											order.getIdent().tripId);
									break;
								}
								case Complited:
								{
									OrderNotifications.showOrderCompletedNotification(
											this, notificationManager, order);
									break;
								}
								case Canceled:
								{
									OrderNotifications.showCanceledNotification(this,
											notificationManager, order.getIdent());
									break;
								}
								default:
									break;
								}
								
							}
						}
						finally
						{
							// Copies the fetched state and hash into the first matching tracked
							// entry, even when a notification call above throws.
							updateTrackedOrder(cachedOrders, order);
						}
					}

					// удаляем из кэша заказы, которых больше нет в списке
					for (int i = cachedOrders.size() - 1; i >= 0; --i) {
						// The scan runs from the end because entries are removed while iterating;
						// a tracked order absent from the fetched list loses its preference entry,
						// its OrdersCache record and its notification.
						TrackedOrder cachedOrder = cachedOrders.elementAt(i);
						boolean found = false;
						for (Order2 order : fullOrders) {
							if (order.getIdent().matches(cachedOrder.key))
							{
								found = true;  
								break;
							}
						}
						if (!found)
						{
							cachedOrders.removeElement(cachedOrder);
							prefOrders = replaceOrderEntry(prefOrders, cachedOrder.key, "");
							OrdersCache.getInstance().deleteOrder(cachedOrder.key);
							notificationManager.cancel(cachedOrder.key.tripId);
						}
					}
					
					// The preference string is written once, after all additions, replacements and
					// removals; commit writes synchronously.
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("orders_notification_numbers", prefOrders);
					editor.commit(); // применяем изменения
				}

				// уведомления из центра уведомлений
				NewsStorage.getInstance().open(this);
				// The stored idents are sent as msg_idents, joined with ';'.
				Vector<Trip> maxIds = NewsStorage.getInstance().loadMaxIdents();
				
				StringBuilder params = new StringBuilder();
				params.append("\nmsg_idents=");
				if(maxIds != null){
					// The flag passed to appendIf starts false and is replaced by each call's
					// return value.
					boolean firstArg = false;
					for(Trip ident: maxIds){
						firstArg = StringUtils.appendIf(params, ident.toString(), ";", firstArg);
					}
				}
				
				// Unlike the order-info requests, this one always goes to
				// AppConfig.currentAddress, even when orders came from several servers.
				String urlNews = ApiUrls.pushMessage(AppConfig.currentAddress);
				
				String sEnc = CipherHelper.getInstance().encrypt(
						RequestParams.buildDefaultParams() + params.toString(), AppConfig.encryptionKeyA, AppConfig.encryptionKeyB);
				
				String res = HttpClient.post(false, urlNews, sEnc);
				
				MessagesResponse response = MessagesResponse.fromObject(
						(Object) CipherHelper.getInstance().decrypt(
								res, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB));
				if(!response.isError()){
					Vector<Notice> notices = response.getMessages();
					if(notices != null){
						// All returned notices are stored before any is shown; only those allowing
						// push produce a notification, keyed by the notice id cast to int.
						NewsStorage.getInstance().saveNews(notices);
						for(Notice notice : notices){
							//показываем уведомления, для которых разрешен push
							if (notice.isAllowPush()) {
								NotificationHelper.show(this, notificationManager, new Intent(this, MainActivityOsmNew.class),
										(int)notice.getId(), R.layout.notification_for_order, R.id.tvTitle, R.id.tvComment,
										notice.getTitle(), notice.getContent());
							}
						}
						
					}
				}

				// After pruning, a non-empty list means at least one order is still returned by
				// the server.
				if (cachedOrders.size() > 0) {
					// включаем ускоренную проверку, пока есть хота бы один
					// активный заказ
					int interval = sharedPref.getInt("background_monitoring_interval_sec", BackgroundMonitor.defaultIntervalSec);
					
					// A value above 15 means the default period is still in effect, so the switch
					// is stored and rescheduled once rather than every run; for example 900 > 15,
					// so the alarm is reset to fire every 15000 ms.
					if (interval > 15) { // если еще не переключено
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putInt("background_monitoring_interval_sec", 15);
						editor.commit(); // применяем изменения

						BackgroundMonitor alarm = new BackgroundMonitor();
						alarm.startAlarm(this, 15);
					}
				} else {
					int interval = sharedPref.getInt("background_monitoring_interval_sec", BackgroundMonitor.defaultIntervalSec);
					
					// Once no tracked order remains, a stored value of 15 or less restores the
					// default 900 seconds and reschedules; startAlarm sets nothing if order
					// notifications are off.
					if (interval <= 15) { // если переключено
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putInt("background_monitoring_interval_sec", BackgroundMonitor.defaultIntervalSec);
						editor.commit(); // применяем изменения

						BackgroundMonitor alarm = new BackgroundMonitor();
						alarm.startAlarm(this, BackgroundMonitor.defaultIntervalSec);
					}
				}
			}

		} finally {
			HttpClient.stop();
		}
		}
		catch(Exception ex){
			// Exceptions from any step outside the order-loading block, including notification and
			// news calls, end here and are only logged.
			LogUtils.logError(ex);
		}
	}

	/**
	 * In-memory record compared against fetched orders: trip ident, numeric state code, and the
	 * order hash kept as version.
	 */
	static class TrackedOrder {
		/**
		 * Always 1; it appears only as the first field of toString.
		 */
		final int kind = 1;
		public Trip key;
		public long status;
		public long version;

		public TrackedOrder () {
			key = Trip.EMPTY;
			status = 0;
			version = 0;
		}

		public TrackedOrder(Trip key, int status, long version) {
			this.key = key;
			this.status = status;
			this.version = version;
		}

		@Override
		public String toString() {
			// Produces "kind;ident;version;status", or an empty string when the key is null or
			// empty.
			return Trip.isNullOrEmpty(key) ? "" : String.format("%d;%s;%d;%d", kind, key.toString(), version, status);
		}
	}

	/**
	 * For a tracked order, a different state or hash counts as a change; an order not yet tracked
	 * counts only if OrderNotifications treats it as active, so untracked inactive orders are
	 * ignored.
	 */
	private boolean isOrderChanged(Vector<TrackedOrder> orderList, Order2 order) {
		for (TrackedOrder v : orderList) {
			if (v.key.matches(order.getIdent())) {
				// The stored numeric code is mapped back to a state before comparing.
				return OrderNotifications.getStateByCode((int) v.status) != order.state
						|| v.version != order.hash;
			}
		}
		return OrderNotifications.isActiveOrder(order);
	}

	private boolean isNewOrder(Vector<TrackedOrder> orderList, Order2 order) {
		for (TrackedOrder v : orderList) {
			if (v.key.matches(order.getIdent())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the first matching entry is updated.
	 */
	private void updateTrackedOrder(Vector<TrackedOrder> orderList, Order2 order) {
		for (TrackedOrder v : orderList) {
			if (v.key.matches(order.getIdent())) {
				v.version = order.hash;
				v.status = OrderNotifications.getStateCode(order.state);
				break;
			}
		}
	}

	/**
	 * Collects the distinct origin and destination id pairs of the orders, with trip id set to 0
	 * so orders of one instance collapse into one entry, then requests each pair's organization
	 * data from the current server and stores it in InstanceCache. Deduplication through
	 * Vector.contains depends on how Trip defines equality. Encryption and network exceptions
	 * propagate to the caller's order-loading catch.
	 */
	private void uploadOrders(Vector<Order> orders) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		if (orders != null && orders.size() > 0) {
			Vector<Trip> allowedOrderInstances = new Vector<Trip>();
			for (Order order : orders) {
				Trip ident = new Trip(order.getIdent().originId, order.getIdent().destId, 0);

				if (!allowedOrderInstances.contains(ident)) {
					allowedOrderInstances.add(ident);
				}
			}
			if (allowedOrderInstances.size() > 0) {
				// запрашиваем данные диспетчерской по каждой паре идентификаторов
				for (Trip instance : allowedOrderInstances) {
					CachedInstance cachedInstance = InstanceCache.getInstance().findInstance(instance.originId, instance.destId);
					// данные запрашиваются заново даже при наличии записи в кэше
					boolean idsFound = false;

					if (!idsFound) {
						// запрос данных диспетчерской по паре идентификаторов
						String paramsToEncrypt = RequestParams.buildDefaultParams()
								+ "\nid_o=" + instance.originId
								+ "\nid_d=" + instance.destId;

						String url = ApiUrls.getById(AppConfig.currentAddress);
						String data = CipherHelper.getInstance().encrypt(paramsToEncrypt, AppConfig.encryptionKeyA,
								AppConfig.encryptionKeyB);

						String s = HttpClient.post(true, url, data);
						OrganizationResponse response = OrganizationResponse
								.fromObject((Object) CipherHelper.getInstance().decrypt(
										s, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB));

						// Only a non-null, non-error response replaces the cache entry; otherwise
						// any earlier entry stays.
						if (response != null && !response.isError()) {
							cachedInstance = new CachedInstance(response.idOrigin, response.idDestination, response.address,
									response.location, response.radius, System.currentTimeMillis(), response.bonusFactor);
							cachedInstance.setRetryCount(response.searchMode);

							// обновляем кэш
							InstanceCache.getInstance().storeInstance(cachedInstance);
						}
					}
				}

			}
		}
	}

	/**
	 * Any non-blank body from the ping URL counts as reachable; a blank body, or an exception that
	 * is logged, gives false.
	 */
	private boolean hasServerResponse(String address)
	{
		boolean hasResponse = false;

		try
		{
			String url = ApiUrls.ping(address);

			String s = HttpClient.get(true, url);
			
			if(StringUtils.isBlank(s)) {
				return false;
			}
			
			return true;
		}
		catch (Exception ex)
		{
			LogUtils.logError(ex);
		}

		return hasResponse;
	}

	/**
	 * Resolves the real server for an address through the lookup keyed by the stripped address and
	 * the saasId preference, then stores it in AppConfig.currentAddress. A blank reply or an error
	 * response returns false and leaves currentAddress unchanged.
	 */
	private boolean switchServer(String addres) throws IOException
	{
		boolean switchSucceeded = false;
		String pureAddress = RequestParams.stripHttpPrefix(addres);

		String saasId = AppConfig.getStringParam(this, AppConfig.saasIdKey, "");

		String url = ApiUrls.passThrough(ApiUrls.getServerAddressById(pureAddress, saasId));

		String s = HttpClient.getUrl(url);
		
		if (StringUtils.isBlank(s)) {
			
			return false;
		}

		ServerUrlResponse response = new ServerUrlResponse(s);

		if (!response.isError()) {
			AppConfig.currentAddress = RequestParams.stripHttpPrefix(response.getServer());
			switchSucceeded = true;
		}

		return switchSucceeded;
	}

	/* перебирает серверы, пока не найдется отвечающий (текущий или переключенный запасной) */
	private void syncServers(SharedPreferences sharedPref) throws IOException
	{
		// Restarted before any request of this poll is made.
		HttpClient.restart();

		boolean success = false;
		// The starting index bounds the loop: once rotateServerIndex brings active_server_index
		// back to it, every configured server has been tried and the method returns with an empty
		// address.
		int activeIndex = sharedPref.getInt("active_server_index", 0);

		do {
			ServerAddress server = AppConfig.getActiveServer(this, sharedPref);

			try {
				if(server != null) {
					// Kinds 1 and 11 read a feed whose title holds the address; kinds 0 and 10
					// read a server URL response, decrypted for kind 0 only when the entry is
					// primary; kind 2 is used as given. Kinds 10 and 11 pass the found address
					// through switchServer for a second lookup.
					if (server.kind == 1) {
						String url = ApiUrls.passThrough(server.address);

						String s = HttpClient.getUrl(url);

						if (!StringUtils.isBlank(s)) {
							FeedResponse response = new FeedResponse(s);

							if (!response.isError() && !StringUtils.isBlank(response.title)) {
								AppConfig.currentAddress = RequestParams.stripHttpPrefix(response.title);
								success = true;
							}
						}
					} else if (server.kind == 0) {
						String url = ApiUrls.passThrough(server.address);
						
						String s = HttpClient.getUrl(url);
												
						if (!StringUtils.isBlank(s)) {
							ServerUrlResponse response = new ServerUrlResponse(server.primary ? CipherHelper.getInstance().decrypt(s, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB) : s);
							
							if (!response.isError()) {
								AppConfig.currentAddress = RequestParams.stripHttpPrefix(response.getServer());
								success = true;
							}
						}
					} else if (server.kind == 2) {
						AppConfig.currentAddress = server.address;
					} else if (server.kind == 11) {
						String url = ApiUrls.passThrough(server.address);

						String s = HttpClient.getUrl(url);

						if (!StringUtils.isBlank(s)) {
							FeedResponse response = new FeedResponse(s);

							if (!response.isError() && !StringUtils.isBlank(response.title)) {
								success = switchServer(response.title);
							}
						}
					} else if (server.kind == 10) {
						String url = ApiUrls.passThrough(server.address);

						String s = HttpClient.getUrl(url);

						if (!StringUtils.isBlank(s)) {
							ServerUrlResponse response = new ServerUrlResponse(s);

							if (!response.isError() && !StringUtils.isBlank(response.getServer())) {
								success = switchServer(response.getServer());
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtils.logError(e);
			}

			// Whatever a branch set, success is decided here by pinging the current address, so a
			// kind 2 address or a resolved one that does not answer still fails; exceptions above
			// are logged and fall through to this check.
			success =  !StringUtils.isBlank(AppConfig.currentAddress) && hasServerResponse(AppConfig.currentAddress);

			if (!success) {
				// The address is cleared before rotating, so returning below leaves no stale
				// value.
				AppConfig.currentAddress = "";
				
				AppConfig.rotateServerIndex(this, sharedPref);
				//если дошли до предыдущей конфигурации смысле нет из-за этого бесконечно перебирать
				if(activeIndex == sharedPref.getInt("active_server_index", 0))
					return;
			}
		} while (success == false);
	}

	/**
	 * Replaces the '#'-terminated entry for key in the preference string, or appends replacement
	 * when no entry starts the string or follows a '#'. The replaced span begins at the entry's
	 * first character and stops just before its closing '#', which stays in the result; an empty
	 * replacement removes the entry's text.
	 */
	private String replaceOrderEntry(String prefOrders, Trip key, String replacement) {

		String id = key.toString();

		int idStart = 0;
		int idEnd = 0;
		// An entry at the very start has no leading '#', so it is matched by prefix instead.
		if (prefOrders.startsWith(id + ";")) {
			idEnd = prefOrders.indexOf("#");
		} else {
			idStart = prefOrders.indexOf("#" + id) + 1;
			// indexOf gave -1, so idStart is 0 and no entry for this id exists.
			if (idStart == 0) {
				return prefOrders + replacement;
			}
			idEnd = prefOrders.indexOf("#", idStart);
		}

		return (idStart > 0 ? prefOrders.substring(0, idStart) : "") + replacement
				+ prefOrders.substring(idEnd);
	}

	/**
	 * Cancels the notification of every tracked order whose preference entry contains the given
	 * number as text. Only NumberFormatException is caught here; anything else reaches the calling
	 * receiver.
	 */
	public static void cancelNotificationsForNumber(Context context, String number) {
		if (StringUtils.isBlank(number)) {
			return;
		}
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String cachedNumbers = prefs.getString(
					"orders_notification_numbers", "");
			if (AppConfig.isDebugMode(context)) {
				LogUtils.logDebug("Cancel notifications by number " + number + " for " + cachedNumbers);
			}
			// This whole-string check avoids fetching the NotificationManager when the number
			// appears nowhere.
			if (cachedNumbers.contains(number)) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				String[] orders = cachedNumbers.split("#");
				if (orders != null && orders.length > 0) {
					for (String order : orders) {

						if (StringUtils.isBlank(order)) {
							continue;
						}
						if (!order.contains(number)) {
							continue;
						}

						// The first ';' field is the order ident written by the poll, and its trip
						// id is the notification id.
						String[] parts = order.split(";");
						Trip ident = Trip.parse(
								parts[0]);

						notificationManager.cancel(ident.tripId);
					}
				}
			}

		} catch (NumberFormatException ex) {
			LogUtils.logError(ex);
		}
	}
}
