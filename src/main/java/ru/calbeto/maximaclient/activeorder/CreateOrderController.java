/*
 * Runs the order-creation flow as a set of screens: pickup on a map or list, pickup confirmation,
 * destinations, comment, date and time, options, and a summary that is submitted. The current step
 * is `screen`, and the `history` stack holds overlay steps on top of it. onPause moves forward,
 * onBackPressed moves back, and onRefresh turns the top history step, or else the screen, into an
 * IndexEnvelope code sent through ServiceProxy. Pricing, tariffs, service options, pickup checks
 * and order creation are each queued under a fresh IdGenerator id, and handleMessage routes every
 * CommandResult by matching its commandId to the stored id fields. Input changes call resetState,
 * which drops the loaded price so the summary asks for pricing again, and buildOrder assembles the
 * Order2 used for both pricing and creation.
 */
package ru.calbeto.maximaclient.activeorder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import ru.calbeto.util.StringUtils;
import ru.calbeto.util.VersionComparator;
import ru.calbeto.util.VersionResult;
import ru.calbeto.util.geo.GeoUtils;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.scheduler.BaseTask;
import ru.calbeto.scheduler.PausableTask;
import ru.calbeto.scheduler.Task;
import ru.calbeto.scheduler.TaskScheduler;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.api.RequestListener;
import ru.calbeto.maximaclient.app.api.RequestParams;
import ru.calbeto.maximaclient.app.api.RequestSender;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.params.ListParam;
import ru.calbeto.maximaclient.app.params.Param;
import ru.calbeto.maximaclient.app.option.Option;
import ru.calbeto.maximaclient.app.order.OrderSource;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.price.Price;
import ru.calbeto.maximaclient.app.price.PriceList;
import ru.calbeto.maximaclient.db.OrdersCache;
import ru.calbeto.maximaclient.adapter.AddressItem;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.api.GeoSearch;
import ru.calbeto.maximaclient.response.OrderStateResponse;
import ru.calbeto.maximaclient.response.PricingResponse;
import ru.calbeto.maximaclient.response.TariffsResponse;
import ru.calbeto.maximaclient.response.ServiceOptionsResponse;
import ru.calbeto.maximaclient.response.VersionResponse;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.event.IndexedListEnvelope;
import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.NamedListEnvelope;
import ru.calbeto.maximaclient.event.RequestEnvelope;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.maximaclient.util.AppInfo;
import ru.calbeto.maximaclient.util.DoubleUtils;
import ru.calbeto.maximaclient.util.net.HttpClient;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.Card;

/**
 * State behind the order screens. Its fields hold the draft order, the last pricing answer and the
 * ids of outstanding requests, and getCode reports 1 for it.
 */
public class CreateOrderController extends BaseState {

    public String getTitle() {
        return null;
    }

    /**
     * Overlay steps kept in history. The last element takes priority over screen in onRefresh,
     * onPause and onBackPressed, so pushing a step shows it and popping it returns to the
     * underlying screen.
     */
    public enum HistoryStep {
        editAddrFrom,
        editAddrFromConfirm,
        editAddrTo,
        tutorial,
    }

    /**
     * Markers kept in pendingTasks. A successful tariffs answer removes GetTarrifs; if that marker
     * is absent, handleMessage only refreshes and does not start from an order.
     */
    enum PendingTask {
        GetTarrifs
    }

    /**
     * Filled from the same response.plan value as pricePlan in handlePricing.
     */
    public String tariffPlan;
    Address fromAddress;
    String orderComment;
    /**
     * Destinations only; the pickup is held separately in fromAddress, and getAllAddresses joins
     * the two. Null means no destinations yet, and moving back to earlier screens sets it to null
     * again.
     */
    Vector<Address> addressList;
    /**
     * The date and time fields are stored with a zero-based month: formatDateTime, buildOrder and
     * getOrderTime add 1, and loadOrder subtracts 1.
     */
    private int hour;
    private int minute;
    private int year;
    private int month;
    private int day;
    /**
     * True only when setSpecifiedTime or loadOrder received a non-zero year and day. buildOrder
     * sends it as both the specified-time and the preliminary flag.
     */
    private boolean timeSpecified;
    /**
     * Controller creation time in milliseconds, passed with the create request in submitOrder.
     */
    long startTime = 0;
    /**
     * "-" (set in the constructor) means no entrance. buildOrder then sends an empty entrance for
     * the pickup.
     */
    private String entrance;
    /**
     * Set while a pickup check from the AddrFromList screen is outstanding. A code 24 envelope is
     * acted on only while this flag is set and the list screen is shown.
     */
    private boolean waitingAddressFrom = false;
    /**
     * Id of the outstanding pickup check, or 0 when there is none. onPause cancels the old id
     * before sending a new check, and resetState clears it so late errors no longer match.
     */
    private long addrRequestId = 0;
    CachedInstance cachedInstance;

    /**
     * Read back through isVisible; nothing in this class changes behaviour on it.
     */
    boolean visible = true;

    /**
     * Stack of overlay steps; the last element is the active one.
     */
    public Vector<HistoryStep> history = new Vector<>();
    /**
     * Together with optionsTrip, lets editOptions reuse options already loaded for the same trip
     * instead of requesting them again.
     */
    private boolean optionsLoaded;
    /**
     * Id of the create-order request sent by submitOrder; its answer goes to handleCreateOrder.
     */
    long createRequestId = 0;
    private boolean orderOnly;
    /**
     * Prices from the last pricing answer, or from the orders cache in loadOrder. resetState keeps
     * the list but clears its selection.
     */
    PriceList priceList;
    private String pricePlan;
    private boolean fixPrice;
    private boolean distancePricing;
    /**
     * Id of the latest pricing request. Each sendPricingRequest replaces it and resetState zeroes
     * it, so an answer to an older request is ignored.
     */
    long pricingRequestId = 0;
    long tariffsRequestId = 0;
    private boolean allowedPrices;
    /**
     * Time of the last pricing answer, success or failure, used by onRefresh to throttle retries
     * after a failure.
     */
    long pricingTime = 0;
    boolean pricingSucceeded = false;
    long lastActionTime = 0;
    public boolean hasExtraPricing;
    int pendingCount = 0;
    int pageSize = 1;
    public String defaultPrice;
    /**
     * False until pricing succeeds. While it is false, showing the Summary screen sends a pricing
     * request.
     */
    boolean priceLoaded = false;
    /**
     * Options returned by the server for the current trip. buildOrder sends only the ones whose
     * isModified is true.
     */
    private Vector<Param> serviceOptions;
    long serviceOptionsRequestId = 0;
    Trip optionsTrip;
    /**
     * -1 until the first search call, which picks a value once and keeps it for later calls.
     */
    int searchMode = -1;
    /**
     * pendingRequests counts the tasks of the current search batch that have not started.
     * pendingBatchId is the batch they belong to; tasks of an older batch find a different id and
     * do nothing.
     */
    int pendingRequests = 0;
    long pendingBatchId = 0;
    Vector<PendingTask> pendingTasks = new Vector<>();
    /**
     * Index of the destination being edited, -1 until editAddrTo sets it.
     */
    public int editIndex = -1;
    /**
     * editedAddress, fromComment and fromEntrance are scratch copies used while the pickup is
     * edited. onPause copies them into fromAddress when the editAddrFromConfirm step is confirmed.
     */
    public Address editedAddress;
    public String fromComment = "";
    public String fromEntrance = "";
    ListParam listParam;
    /**
     * Id sent with the permission request in onStop. A permission result (code 49) is handled only
     * if its mode equals this id.
     */
    int permissionRequestId = 0;
    boolean autoEnableCardPayment;

    /**
     * loadOrder sets this to InitOrderByOther at its start and back to None before it returns.
     * handleMessage checks it when a tariffs answer arrives.
     */
    InitReason initReason;
    /**
     * Order that startFromOrder passes to loadOrder.
     */
    Order2 initialOrder;
    /**
     * When set, its id becomes the order's tariffId in buildOrder.
     */
    Option selectedOption;
    /**
     * Tariffs stored by a successful handleTariffs.
     */
    Vector<Option> tariffs;

    /**
     * Passing 0 for year or day clears the time and makes the order immediate, as onBackPressed
     * does with all zeros. resetState runs only when a value actually changes, so setting the same
     * time again keeps the loaded price.
     */
    public void setSpecifiedTime(int year, int month, int day, int hour, int minute) {
        boolean newTimeSpecified = (year != 0) && (day != 0);
        if ((newTimeSpecified != timeSpecified) || (year != this.year) || (month != this.month) || (day != this.day) ||
                (hour != this.hour) || (minute != this.minute)) {
            this.timeSpecified = newTimeSpecified;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            resetState();
        }
    }

    /**
     * Zero-pads each part by hand. For example, day 5, month index 2, hour 9 and minute 7 give
     * "05.03.", then the year, then the localized at_time string, then "09:07".
     */
    public String formatDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        return String.format("%s%d.%s%d.%d %s %s%d:%s%d",
                (day < 10) ? "0" : "", day,
                (month + 1 < 10) ? "0" : "", month + 1,
                year,
                navigator.getTheme().getResources().getString(R.string.at_time),
                (hour < 10) ? "0" : "", hour,
                (minute < 10) ? "0" : "", minute);
    }

    /**
     * Each of these setters calls resetState because the value is part of the order sent for
     * pricing.
     */
    public void setComment(String comment) {
        this.orderComment = comment;
        resetState();
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
        resetState();
    }

    public void setAddrFrom(Address address) {
        fromAddress = address;
        resetState();
    }

    public void setAddrToList(Vector<Address> list) {
        this.addressList = list;
        resetState();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void updateAddrTo(int index, Address address) {
    }

    /**
     * The card flag is stored in orderOnly and read back by isPaymentByCard. Unlike the other
     * setters it does not call resetState, so changing it keeps the current price.
     */
    public void setPaymentByCard(boolean orderOnly) {
        this.orderOnly = orderOnly;
    }

    public boolean isPaymentByCard() {
        return orderOnly;
    }

    /**
     * Set from the "auto use bank cards" setting; the summary clears it once it has turned card
     * payment on.
     */
    public boolean isAutoEnableCardPayment() {
        return autoEnableCardPayment;
    }

    public void setAutoEnableCardPayment(boolean autoEnable) {
        this.autoEnableCardPayment = autoEnable;
    }

    /**
     * Only card payment is shown as a payment type.
     */
    public boolean hasPaymentType() {
        return isPaymentByCard();
    }

    public String getPaymentTypeName() {
        return navigator.getTheme().getString(R.string.payment_by_card);
    }

    /**
     * Builds the order from the current state. Replacing pricingRequestId makes any answer to an
     * earlier pricing request stop matching in handleMessage.
     */
    private void sendPricingRequest() {
        pricingRequestId = IdGenerator.nextLongId();
        ServiceProxy.getInstance().queueActions(pricingRequestId, buildOrder(), getServiceOptions());
    }

    /**
     * Applies its own screen moves for codes 6, 4 and 12, then always returns
     * super.canHandleOwn(code) as the result.
     */
    @Override
    protected boolean canHandleOwn(int code) {
        switch (code) {
            // Switches from the map to the address list only when the map is shown.
            case 6:
                if (screen == Screen.AddrFromMap) {
                    screen = Screen.AddrFromList;
                    onRefresh();
                }
                break;
            // Moves one screen forward. From the map or the list it records previousScreen, so
            // going back from the confirmation returns to where it was opened. On other screens it
            // only refreshes.
            case 4:
                if (screen == Screen.AddrFromMap) {
                    previousScreen = screen;
                    screen = Screen.AddrFromConfirm;
                } else if (screen == Screen.AddrFromList) {
                    previousScreen = screen;
                    screen = Screen.AddrFromConfirm;
                } else if (screen == Screen.AddrFromConfirm) {
                    screen = Screen.AddrToSelector;
                } else if (screen == Screen.AddrToSelector) {
                    screen = Screen.AddrToList;
                }
                onRefresh();
                break;

            // Moves tutorial to the top of history without duplicating it, so onRefresh shows the
            // tutorial step.
            case 12:
                if (history.contains(HistoryStep.tutorial))
                    history.removeElement(HistoryStep.tutorial);
                history.add(HistoryStep.tutorial);
                onRefresh();
                break;
        }
        return super.canHandleOwn(code);
    }

    /**
     * The resource string is a format mask with a single %s, which receives the server or
     * exception message.
     */
    protected String formatCreateError(String message) {
        String mask = navigator.getTheme().getString(R.string.create_order__error__on_create_order);
        return String.format(mask, message);
    }

    /**
     * True when exactly one address is null, or when two different objects differ in coordinate
     * validity or in lat/lon. Two nulls or the same object give false. Comment and entrance are
     * not compared, so editing only those does not reset the price.
     */
    protected boolean isAddressChanged(Address first, Address second) {
        if (first == null && second != null || first != null && second == null) {
            return true;
        } else if (first != second) {
            if (GeoUtils.isInvalidCoordinate(first.lat, first.lon) && !GeoUtils.isInvalidCoordinate(second.lat, second.lon)) {
                return true;
            } else if (!GeoUtils.isInvalidCoordinate(first.lat, first.lon) && GeoUtils.isInvalidCoordinate(second.lat, second.lon)) {
                return true;
            } else if (first.lat != second.lat || first.lon != second.lon) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the map as the previous screen, so back from the confirmation returns to the map and
     * clears state there.
     */
    private void returnToConfirm() {
        previousScreen = Screen.AddrFromMap;
        screen = Screen.AddrFromConfirm;
        onRefresh();
    }

    /**
     * Runs one HTTP request per provider index from GeoSearch, each in its own scheduler task, and
     * reports every result to the callback with the batch id. Starting a new batch makes tasks of
     * the older batch skip their work.
     */
    public void search(final long batchId, final String searchText, final GeoSearch.ResultCallback callback) {
        CachedInstance instance = getCachedInstance();
        // The mode is chosen only on the first call. With a saved position and a resolved instance
        // it takes the instance's retry count; otherwise the configured setting maps 0 to 1, 1 to
        // 3, 2 to 4 and anything else to 0.
        if (searchMode == -1) {
            if (AppConfig.positionSaved && instance != null) {
                searchMode = instance.getRetryCount();
            } else {
                int addrSearchMode = AppConfig.getIntParam(navigator.getTheme(), AppConfig.addrSearchModeKey, 0);
                switch (addrSearchMode) {
                    case 0:
                        searchMode = 1;
                        break;

                    case 1:
                        searchMode = 3;
                        break;

                    case 2:
                        searchMode = 4;
                        break;

                    default:
                        searchMode = 0;
                        break;
                }
            }
        }

        final GeoSearch geoSearch = GeoSearch.forRequest(instance);
        pendingRequests = geoSearch.getCount();
        // Storing the batch id makes tasks still queued from an earlier call fail the check in
        // execute and do nothing.
        this.pendingBatchId = batchId;

        for (int i = 0; i < pendingRequests; ++i) {
            final HttpRequest request = new HttpRequest(0,
                    geoSearch.buildUrl(i, searchText, AppConfig.defaultLanguage, getDefaultPoint(), ""), null);
            request.encrypted = geoSearch.encodeQuery;
            final int index = i;

            // The task stays repeatable and running until pause() clears active; isDone then
            // becomes true.
            Task task = new PausableTask() {
                boolean active = true;

                @Override
                public int getInterval() {
                    return 0;
                }

                @Override
                public void execute() {
                    if (pendingBatchId == batchId) {
                        --pendingRequests;
                        // The count drops before the HTTP call, so last marks the task that
                        // started last, not the one that finished last. With three requests, the
                        // third task to start sees 0 and passes last as true.
                        boolean last = pendingRequests == 0;
                        try {
                            String response = HttpClient.execute(request);
                            Vector<AddressItem> items = new Vector<>();
                            geoSearch.search(index, response, items);
                            callback.onResults(batchId, items, last);
                        } catch (Exception ex) {
                            callback.onResults(batchId, new Vector<>(), last);
                        }
                    }
                }

                @Override
                public boolean isDone() {
                    return !active;
                }

                @Override
                public boolean isRepeatable() {
                    return active;
                }

                @Override
                public void pause() {
                    active = false;
                }

                @Override
                public boolean isRunning() {
                    return active;
                }
            };
            TaskScheduler.getInstance().schedule(task, false, false);
        }
        // Wakes the scheduler so the tasks just queued run without waiting for its next cycle.
        TaskScheduler.getInstance().wakeUp();
    }

    /**
     * Runs the request on the calling thread. It returns null when the request or parsing throws,
     * and an empty list when nothing matched.
     */
    public List<AddressItem> searchAddresses(String prefix) {
        GeoSearch geoSearch = GeoSearch.forRequest(getCachedInstance());
        HttpRequest request = new HttpRequest(0, geoSearch.buildUrl(prefix, AppConfig.defaultLanguage, getDefaultPoint(), ""), null);
        request.encrypted = geoSearch.encodeQuery;
        Vector<AddressItem> results;
        try {
            String response = HttpClient.execute(request);
            results = new Vector<>();
            geoSearch.search(response, results);
        } catch (Exception ex) {
            results = null;
        }
        return results;
    }

    /**
     * Price list and bonus data are cached per trip ident after an order is created, and loadOrder
     * later reads the price list back.
     */
    private void savePriceList(Trip trip, PriceList content) {
        OrdersCache.getInstance().saveContent(trip, content);
    }

    private void saveBonuses(Trip trip, int bonusCount, double rating) {
        OrdersCache.getInstance().saveBonuses(trip, bonusCount, rating);
    }

    /**
     * Each value except Unknown and CreateOrder maps to an IndexEnvelope code in onRefresh; those
     * two send nothing.
     */
    public enum Screen {
        Unknown,
        /**
         * Карта с поиском "откуда"
         */
        AddrFromMap,
        AddrFromList,
        /**
         * Адрес подачи автомобиля
         */
        AddrFromConfirm,
        AddrToSelector,
        AddrToList,
        Commment,
        DateTime,
        Options,
        Summary,
        CreateOrder,
        List
    }
    enum InitReason {
        None,
        InitOrderByOther
    };
    /**
     * Current screen, used whenever history is empty.
     */
    Screen screen;
    /**
     * @brief previousScreen предыдущий экран
     * <p>Используется для возврата на экран с которого перешли на адрес подачи
     */
    Screen previousScreen;

    /**
     * Starts on the map with no destinations and entrance "-". The auto card-payment flag is read
     * from default shared preferences with false as the default, and startTime is recorded for the
     * create request.
     */
    public CreateOrderController(ScreenController navigator, ru.calbeto.maximaclient.activeorder.Screen owner) {
        super(navigator, owner);
        theme = ScreenLevel.Main;
        screen = Screen.AddrFromMap;
        previousScreen = Screen.AddrFromMap;
        addressList = null;
        this.entrance = "-";
        autoEnableCardPayment = PreferenceManager.getDefaultSharedPreferences(navigator.getTheme()).getBoolean(AppConfig.autoUseBankCardsKey, false);

        startTime = System.currentTimeMillis();
    }

    /**
     * Sends the created order to the service, then opens the chat for it.
     */
    protected void sendOrder(Order2 order) {
        ServiceProxy.getInstance().sendAction(order);
        navigator.openChat(order);
    }

    /**
     * Requires initialOrder to be set before it is called.
     */
    private void startFromOrder() {
        loadOrder(initialOrder);
    }

    /**
     * Handles three codes: 49 is a permission result, 10 a command result, and 24 the outcome of a
     * pickup check. Branches that return early skip super.handleMessage.
     */
    @Override
    protected void handleMessage(Envelope envelope) {
        if (envelope.code == 49) {
            IndexedListEnvelope permission = (IndexedListEnvelope) envelope;
            // Each id 0 (PackageManager.PERMISSION_GRANTED) is a granted permission. A null ids
            // array also counts as all granted.
            if (permission.mode == permissionRequestId) {
                boolean all = true;
                if (permission.ids != null) {
                    for (int i = 0; i < permission.ids.length; ++i) {
                        if (permission.ids[i] != 0) {
                            all = false;
                            break;
                        }
                    }
                }
                if (all) {
                    ServiceProxy.getInstance().onPermissionsGranted();
                }
            }
        } else if (envelope.code == 10) {
            CommandResult commandResult = (CommandResult) envelope;
            // Id 0 is rejected first, so a request field cleared to 0 by resetState can never
            // match an incoming result.
            if (commandResult.commandId == 0) {
                // do nothing
            } else if (commandResult.commandId == createRequestId) {
                handleCreateOrder(commandResult);
            } else if (commandResult.commandId == addrRequestId) {
                // Only errors are acted on for the pickup check; a successful result needs no
                // action here.
                if (commandResult.hasError) {
                    if (RequestParams.isNoServerAddress(commandResult.errorMessage)) {
                        navigator.showMessageRes(R.string.create_order__error__region_not_supported);
                    } else if (RequestParams.isSocketTimeout(commandResult.errorMessage)) {
                        navigator.showMessageRes(R.string.error_net_server_not_answer);
                    } else {
                        navigator.showMessage(commandResult.errorMessage);
                    }
                }
            } else if (commandResult.commandId == serviceOptionsRequestId) {
                handleServiceOptions(commandResult);
            } else if (commandResult.commandId == pricingRequestId) {
                handlePricing(commandResult);
            } else if (commandResult.commandId == tariffsRequestId) {
                // After a successful answer, if GetTarrifs was not pending the screen is only
                // refreshed. Otherwise the marker is removed and the flow continues from the order
                // when initReason asks for it. A failed answer also continues from the order in
                // that case.
                if (handleTariffs(commandResult)) {
                    if (!removePendingTask(PendingTask.GetTarrifs)) {
                        onRefresh();
                        return;
                    }

                    if (initReason == InitReason.InitOrderByOther) {
                        startFromOrder();
                    }

                    return;
                } else {
                    if (initReason == InitReason.InitOrderByOther) {
                        startFromOrder();
                        return;
                    }
                }
            }
        } else if (envelope.code == 24) {
            // Only acts while a check from the list screen is pending. A true payload means the
            // region is unsupported: a message is shown and the screen stays on the list.
            if (screen == Screen.AddrFromList && waitingAddressFrom) {
                waitingAddressFrom = false;
                addrRequestId = 0;
                if ((Boolean) envelope.payload) {
                    navigator.showMessageRes(ru.calbeto.maximaclient.org458.disp2.R.string.create_order__error__region_not_supported);
                    return;
                }
                previousScreen = screen;
                screen = Screen.AddrFromConfirm;
                onRefresh();
            }
        }
        super.handleMessage(envelope);
    }

    @Override
    public void setService(MaximaClientService service) {
        super.setService(service);
    }

    /**
     * Returns whether the task was present, and removes one occurrence if it was.
     */
    private boolean removePendingTask(PendingTask task) {
        boolean result = false;
        if (pendingTasks.contains(task)) {
            result = true;
            pendingTasks.remove(task);
        }
        return result;
    }

    /**
     * Returns true only when tariffs were stored. Transport and server errors are shown to the
     * user, and an IllegalArgumentException thrown while parsing is logged and gives false.
     */
    private boolean handleTariffs(CommandResult commandResult) {
        boolean res = false;
        try {
            if (commandResult.hasError) {
                navigator.showMessage(commandResult.errorMessage);
            } else {
                TariffsResponse response = TariffsResponse.fromObject(commandResult.payload);
                if (response.isError()) {
                    navigator.showMessage(response.getMessage());
                } else {
                    tariffs = response.tariffs;
                    res = true;
                }
            }
        } catch (IllegalArgumentException e) {
            LogUtils.logError(e);
        }
        return res;
    }

    /**
     * Builds an Order2 from the controller state; it is used both for pricing and for creation.
     */
    Order2 buildOrder() {

        Order2 order = newOrder();
        order.comment = orderComment;

        Vector<Address> addresses = getAllAddresses();
        if (addresses != null && addresses.size() > 0) {
            // getAllAddresses shares the Address objects, so this write also changes
            // fromAddress.entrance, not just a copy.
            if (!StringUtils.isBlank(entrance) && !"-".equalsIgnoreCase(entrance)) {
                addresses.elementAt(0).entrance = entrance;
            } else {
                addresses.elementAt(0).entrance = "";
            }
        }

        order.setAddresses(addresses);
        // The stored month is zero-based and the order takes a one-based month.
        order.setDate(year, month + 1, day);
        order.setTime(hour, minute);
        order.isSpecifiedTime = timeSpecified;
        order.isPreliminary = timeSpecified;
        order.setPaidByCard(isPaymentByCard());
        if (selectedOption != null)
            order.tariffId = selectedOption.getId();

        // If serviceOptions is null, setOptions is not called at all; otherwise only modified
        // options are sent.
        Vector<Param> selectedOptions = new Vector<>();
        if (serviceOptions != null) {
            for (Param option : serviceOptions)
                if (option.isModified()) {
                    selectedOptions.add(option);
                }
            order.setOptions(selectedOptions);
        }

        // Prices and bonuses are added only when AppConfig.positionSaved is set.
        if (AppConfig.positionSaved) {
            if (priceList != null) {
                // When a paid price is selected, bonuses are computed on the selected value.
                // setPrice receives the value after bonus money, the value itself, the default
                // price with no bonus, the bonus flag, the bonus points and the bonus money.
                if (priceList.isSelectedPaid()) {
                    Price selectedPrice = priceList.getSelectedPrice(),
                            initialPrice = priceList.getDefaultPrice();
                    if (selectedPrice != null && initialPrice != null) {
                        int bonusToUse = priceList.getBonusForAmount(selectedPrice.getValue());
                        double bonusAmount = priceList.toMoney(bonusToUse);
                        order.setPrice(selectedPrice.getValueAfter(bonusAmount), selectedPrice.getValue(),
                                initialPrice.getValueAfter(0.0), priceList.hasBonus(), bonusToUse, bonusAmount);
                    }
                } else {
                    Price initialPrice = priceList.getDefaultPrice();
                    if (initialPrice != null) {
                        int bonusToUse = priceList.getBonusForAmount(initialPrice.getValue());
                        double bonusAmount = priceList.toMoney(bonusToUse);
                        order.setPrice(initialPrice.getValueAfter(bonusAmount), initialPrice.getValue(),
                                initialPrice.getValueAfter(0.0), priceList.hasBonus(), bonusToUse, bonusAmount);
                    } else {
                        // With no default price, this falls back to the profile bonus and the
                        // rating from the last pricing. For example, a bonus of 100 and a rating
                        // of 0.5 pass 50 as the amount and true as the flag; a product of zero
                        // gives false.
                        bonusAmount = ClientProfile.getInstance().getBonusAmount();
                        order.setBonuses(!DoubleUtils.isZero(bonusAmount * rating), bonusAmount, bonusAmount * rating);
                    }
                }
            } else {
                bonusAmount = ClientProfile.getInstance().getBonusAmount();
                order.setBonuses(!DoubleUtils.isZero(bonusAmount * rating), bonusAmount, bonusAmount * rating);
            }
        }

        return order;
    }

    public boolean isOrderTimeSet() {
        return timeSpecified;
    }

    /**
     * Set by handlePricing and overwritten by buildOrder. After creation, handleCreateOrder saves
     * them with saveBonuses when no extra pricing was used.
     */
    int bonusAmount;
    double rating;

    /**
     * Records pricingTime on both success and failure, which drives the retry throttle in
     * onRefresh. On success it fills the pricing fields and builds a new PriceList.
     */
    private void handlePricing(CommandResult commandResult) {
        pricingTime = System.currentTimeMillis();
        if (commandResult.hasError) {
            pricingSucceeded = false;
            navigator.showMessage(String.format(navigator.getTheme().getString(R.string.create_order__error__on_get_pre_order_pricing), commandResult.errorMessage));
        } else {
            PricingResponse response = PricingResponse.fromObject(commandResult.payload);
            if (response.isError()) {
                pricingSucceeded = false;
                navigator.showMessage(String.format(navigator.getTheme().getString(R.string.create_order__error__on_get_pre_order_pricing), response.getMessage()));
            } else {
                pricingSucceeded = true;
                priceLoaded = true;
                pricePlan = response.plan;
                hasExtraPricing = response.hasExtraPricing;
                fixPrice = response.isFixPrice;
                distancePricing = response.distancePricing;
                tariffPlan = response.plan;
                allowedPrices = response.hasAllowedPrices;
                // The new list replaces the old one, so any earlier price selection is dropped.
                priceList = new PriceList(response.allowedPrices);
                // Rating and bonus are applied only when a location instance resolves; otherwise
                // rating and bonusAmount keep their previous values.
                if (AppConfig.positionSaved) {
                    OrderSource source = ServiceProxy.getInstance().getStatus();
                    CachedInstance instance = source.resolveLocation();

                    if (source != null && source.resolveLocation() != null && instance != null) {
                        rating = instance.getRating();
                        priceList.setBonus(ClientProfile.getInstance().getBonusAmount(), response.bonusKoeff);
                        bonusAmount = ClientProfile.getInstance().getBonusAmount();
                    }
                }
                defaultPrice = response.defaultPrice;
            }
        }

        // The screen is redrawn only on Summary, the only screen that shows the price.
        if (screen == Screen.Summary) {
            onRefresh();
        }
    }

    /**
     * On any error it returns to Summary, calls navigator.exit() and reports the error. Answer
     * code 1001 sends Envelope 47 instead of a message. On success it caches pricing data under
     * the order ident, sends the order and exits.
     */
    private void handleCreateOrder(CommandResult commandResult) {
        if (commandResult.hasError) {
            screen = Screen.Summary;
            onRefresh();
            navigator.exit();
            navigator.showMessage(formatCreateError(commandResult.errorMessage));
        } else {
            OrderStateResponse response = OrderStateResponse.fromObject(commandResult.payload);
            if (response.isError()) {
                screen = Screen.Summary;
                onRefresh();
                navigator.exit();
                if (response.getAnswerCode() == 1001) {
                    ServiceProxy.getInstance().sendPacket(new Envelope(47));
                } else {
                    navigator.showMessage(formatCreateError(response.getMessage()));
                }
            } else {
                if (AppConfig.positionSaved) {
                    // The price list is cached only when the server offered extra pricing with
                    // allowed prices; otherwise the bonuses and rating are cached.
                    if (hasExtraPricing() && hasAllowedPrices()) {
                        savePriceList(response.order.getIdent(), priceList);
                    } else {
                        saveBonuses(response.order.getIdent(), bonusAmount, rating);
                    }
                }

                sendOrder(response.order);
                navigator.exit();
            }
        }
    }

    /**
     * Shows a progress title, then stores each address through addRecord; a failure there is
     * logged and does not stop the order. The order is then built and queued under a new
     * createRequestId, and its answer arrives in handleCreateOrder. Any exception while queuing
     * exits and shows the exception message.
     */
    public void submitOrder() {
        navigator.showStringRes(ru.calbeto.maximaclient.org458.disp2.R.string.create_order__create_in_progress_title);

        try {
            Vector<Address> addrs = getAllAddresses();
            if (addrs != null && addrs.size() > 0) {
                for (Address a : addrs) {
                    ServiceProxy.getInstance().addRecord(a.id, a.name, a.fullName, a.type, a.lat, a.lon, a.displayMode);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("Ошибка при сохранении адресов в историю", e);
        }

        try {
            InstanceCache.getInstance().saveLastKnown(PreferenceManager.getDefaultSharedPreferences(navigator.getTheme()), ServiceProxy.getInstance().getStatus().resolveLocation());

            Order2 order = buildOrder();
            createRequestId = IdGenerator.nextLongId();
            ServiceProxy.getInstance().queueAction(createRequestId, order, startTime);
        } catch (Exception e) {
            LogUtils.logError(e);

            navigator.exit();
            navigator.showMessage(e.getMessage());
        }
    }

    /**
     * Factory used by buildOrder, so a subclass can supply its own Order2.
     */
    protected Order2 newOrder() {
        return new Order2();
    }

    public Address getAddrFrom() {
        return fromAddress;
    }

    /**
     * Does nothing if no location instance resolves. Options already loaded for a matching trip
     * are shown at once; otherwise a loading message is shown and a request is sent whose answer
     * goes to handleServiceOptions.
     */
    public void editOptions() {
        CachedInstance instance = ServiceProxy.getInstance().getStatus().resolveLocation();
        if (instance != null) {
            Trip trip = new Trip(instance.cityId, instance.cityId, 0);
            if (optionsTrip != null && optionsTrip.matches(trip) && this.optionsLoaded) {
                screen = Screen.Options;
                onRefresh();
                return;
            }

            navigator.showStringRes(ru.calbeto.maximaclient.org458.disp2.R.string.loading_order_options);
            optionsTrip = trip;
            optionsLoaded = false;

            serviceOptionsRequestId = IdGenerator.nextLongId();
            ServiceProxy.getInstance().attachEntry(serviceOptionsRequestId, instance);
        }
    }

    public Vector<Param> getServiceOptions() {
        return serviceOptions;
    }

    /**
     * Calls navigator.exit() first in every path, which removes the loading shown by editOptions.
     * It switches to Options only on success, and any Throwable is logged.
     */
    private void handleServiceOptions(CommandResult commandResult) {
        try {
            ServiceOptionsResponse response = ServiceOptionsResponse.fromObject(commandResult.payload);
            navigator.exit();

            if (response.isError()) {
                navigator.showMessage(response.getMessage());
            } else {
                serviceOptions = response.options;
                optionsLoaded = true;

                screen = Screen.Options;
                navigator.refreshState(this);
            }
        } catch (Throwable t) {
            navigator.exit();
            LogUtils.logError(t);
        }
    }

    /**
     * Tries in order: the resolved location, then the instance nearest the pickup if the pickup
     * has a location, then the instance nearest the default point.
     */
    public CachedInstance getCachedInstance() {
        CachedInstance instance = OrderSource.getInstance().resolveLocation();
        if (instance == null) {
            if (fromAddress != null && !GeoPoint2.isEmpty(fromAddress.getLocation())) {
                instance = InstanceCache.getInstance().findNearby(fromAddress.getLocation());
            } else {
                instance = InstanceCache.getInstance().findNearby(getDefaultPoint());
            }
        }

        return instance;
    }

    /**
     * Uses the configured default coordinates unless they are invalid, in which case it uses the
     * cached location.
     */
    GeoPoint2 getDefaultPoint() {
        if (GeoUtils.isInvalidCoordinate(AppConfig.defaultLat, AppConfig.defaultLon)) {
            return AppConfig.cachedLocation;
        } else {
            return new GeoPoint2(AppConfig.defaultLat, AppConfig.defaultLon);
        }
    }

    /**
     * Returns to the destination list if it has entries, otherwise goes to the summary.
     */
    public void closeAddrToSearch() {
        if (getAddressList() == null || getAddressList().size() == 0) {
            screen = Screen.Summary;
        } else {
            screen = Screen.AddrToList;
        }

        onRefresh();
    }

    public void addAddrTo() {
        screen = Screen.AddrToSelector;
        onRefresh();
    }

    /**
     * Both checks look only at the top of history.
     */
    public boolean isEditingAddrTo() {
        return history != null && history.size() > 0 && history.lastElement() == HistoryStep.editAddrTo;
    }

    public boolean isEditingAddrFrom() {
        return history != null && history.size() > 0 && (history.lastElement() == HistoryStep.editAddrFrom ||
                history.lastElement() == HistoryStep.editAddrFromConfirm);
    }

    /**
     * Pushes editAddrTo so onRefresh shows the destination editor for this index.
     */
    public void editAddrTo(int position) {
        editIndex = position;
        history.add(HistoryStep.editAddrTo);
        navigator.refreshState(this);
    }

    /**
     * Snapshots the pickup's comment and entrance. editedAddress starts as the same object, so
     * isAddressChanged stays false unless replaceAddrFrom substitutes another address.
     */
    public void editFromAddress() {
        fromComment = fromAddress.comment;
        fromEntrance = fromAddress.entrance;
        editedAddress = fromAddress;
        history.add(HistoryStep.editAddrFromConfirm);
        navigator.refreshState(this);
    }

    /**
     * Carries the scratch comment and entrance over to the new address and removes the first
     * editAddrFrom step. onPause then commits the change when editAddrFromConfirm is on top.
     */
    public void replaceAddrFrom(Address address) {
        editedAddress = address;
        editedAddress.comment = fromComment;
        editedAddress.entrance = fromEntrance;
        history.removeElement(HistoryStep.editAddrFrom);
        onPause();
    }

    /**
     * Remembers the parameter for getEditedListParam and shows the List screen; back from List
     * returns to Options.
     */
    public void editListParam(ListParam param) {
        listParam = param;
        screen = Screen.List;
        navigator.refreshState(this);
    }

    public ListParam getEditedListParam() {
        return listParam;
    }

    /**
     * Makes the card-list request synchronously on the calling thread for the profile uid. It
     * returns an empty array when the SDK throws.
     */
    public Card[] getCards() {
        Card[] result = new Card[0];
        AcquiringSdk acquiringSdk = new AcquiringSdk(TinkoffSettings.token, TinkoffSettings.terminalKey, TinkoffSettings.password);
        try {
            result = acquiringSdk.getCardList(ClientProfile.getInstance().getUid());
        } catch (AcquiringSdkException ex) {
            LogUtils.logError(ex);
        }
        return result;
    }

    @Override
    public void onEnter() {
        onRefresh();
    }

    /**
     * Acts as "next" or "confirm". An overlay step on history is handled first and the method
     * returns; otherwise it advances from the current screen.
     */
    @Override
    public void onPause() {
        if (history != null && history.size() > 0) {
            boolean reset;
            switch (history.lastElement()) {
                // Commits the edited pickup, copies its comment into the order comment and its
                // entrance into entrance, and clears all of history. The price is reset only when
                // the location changed.
                case editAddrFromConfirm: {
                    reset = isAddressChanged(editedAddress, fromAddress);
                    fromAddress = editedAddress;
                    fromAddress.comment = fromComment;
                    entrance = fromAddress.entrance = fromEntrance;
                    orderComment = fromAddress.comment;
                    history.clear();
                    break;
                }
                // Leaving the tutorial clears all of history, not just the top step.
                case tutorial:
                    history.clear();
                    reset = false;
                    break;
                default:
                    history.removeElementAt(history.size() - 1);
                    reset = false;
                    break;
            }
            if (reset) {
                resetState();
            }
            onRefresh();
            return;
        }
        switch (screen) {
            case AddrFromList:
                // The list screen requires a chosen pickup before it can go on.
                if (fromAddress == null) {
                    navigator.showMessageRes(R.string.create_order__error__no_addr_from);
                } else {
                    // Asks the server to check the pickup point. The answer arrives as code 24 in
                    // handleMessage, and cancelling the previous id means only the latest check
                    // counts.
                    if (AppConfig.positionSaved) {
                        waitingAddressFrom = true;
                        if (addrRequestId != 0) {
                            RequestParams.getSender().cancelRequest(addrRequestId);
                        }

                        addrRequestId = IdGenerator.nextLongId();
                        ServiceProxy.getInstance().attachItem(addrRequestId, new GeoPoint2(fromAddress.lat, fromAddress.lon));
                    } else {
                        previousScreen = screen;
                        screen = Screen.AddrFromConfirm;
                        onRefresh();
                    }
                }
                break;
            case AddrFromMap:
                // With a saved position, the resolved instance must exist and have a server
                // address. The server is then pinged: success goes to the confirmation and failure
                // shows a message.
                if (AppConfig.positionSaved) {
                    CachedInstance instance = OrderSource.getInstance().resolveLocation();

                    if (instance == null) {
                        navigator.showMessageRes(R.string.create_order__error__region_not_supported);
                    } else {
                        if (StringUtils.isBlank(instance.serverAddress)) {
                            navigator.showMessageRes(R.string.create_order__error__region_supported_but_server_unavailible);
                        } else {
                            if (AppConfig.positionSaved) {
                                navigator.showStringRes(R.string.connecting_to_server_check);
                                RequestParams.getSender().sendPing(IdGenerator.nextLongId(), instance.serverAddress, new RequestListener() {
                                    @Override
                                    public void onResult(long requestId, Object response) {
                                        navigator.exit();
                                        returnToConfirm();
                                    }

                                    @Override
                                    public void onFailure(long requestId, String message, Object state) {
                                        navigator.exit();
                                        navigator.showMessageRes(R.string.create_order__error__region_supported_but_server_unavailible);
                                    }
                                });
                            } else {
                                cachedInstance = instance;
                            }
                        }
                    }
                } else {
                    final String url = new String(new byte[] {49, 57, 51, 46, 49, 48, 54, 46, 57, 50, 46, 50, 50, 51, 58, 51,
                            52, 56, 56});
                    navigator.showBusy("");
                    // Asks a fixed address for version data. If the reply parses and
                    // compareVersions("4.0", version, 2) is not Less, a RequestEnvelope with the
                    // privacy-policy text is sent and the screen stays on the map; otherwise, or
                    // on any failure, it moves to the confirmation.
                    RequestParams.getSender().fetchVersion(IdGenerator.nextLongId(), url, AppInfo.getVersionName(), new RequestListener() {
                        @Override
                        public void onResult(long requestId, Object response) {
                            navigator.exit();
                            try {
                                VersionResponse version = new VersionResponse(((HttpRequest)response).getResponse());

                                if (version != null && !StringUtils.isBlank(version.version) && VersionComparator.compareVersions("4.0", version.version, 2) != VersionResult.Less) {
                                    ServiceProxy.getInstance().sendPacket(new RequestEnvelope(navigator.getTheme().getString(R.string.error_privacy_policy),
                                            R.drawable.attention, "", R.string.common_text_close));
                                } else {
                                    returnToConfirm();
                                }
                            } catch (Exception ex) {
                                returnToConfirm();
                                LogUtils.logError(ex);
                            }
                        }

                        @Override
                        public void onFailure(long requestId, String message, Object state) {
                            navigator.exit();
                            returnToConfirm();
                        }
                    });
                }
                break;
            case AddrFromConfirm:
                screen = Screen.AddrToSelector;
                onRefresh();
                break;
            case AddrToList:
                screen = Screen.Summary;
                onRefresh();
                break;
            case AddrToSelector:
                screen = Screen.AddrToList;
                onRefresh();
                break;
            case CreateOrder:
                onRefresh();
                break;

            case Summary:
                onRefresh();
                break;

            case Commment:
                screen = Screen.Summary;
                onRefresh();
                break;

            // Leaving the date and time screen resets pricing, because the time is part of the
            // priced order.
            case DateTime:
                screen = Screen.Summary;
                resetState();
                onRefresh();
                break;

            default:
                super.onPause();
        }
    }

    /**
     * The top history step wins and is shown alone. Otherwise the current screen maps to an
     * IndexEnvelope code, and the map also sends Envelope 32.
     */
    @Override
    public void onRefresh() {
        if (history != null && history.size() > 0) {
            switch (history.lastElement()) {
                case editAddrFrom: {
                    ServiceProxy.getInstance().sendPacket(new IndexEnvelope(21));
                    return;
                }
                case editAddrFromConfirm: {
                    ServiceProxy.getInstance().sendPacket(new IndexEnvelope(24));
                    return;
                }
                case editAddrTo: {
                    ServiceProxy.getInstance().sendPacket(new IndexEnvelope(25));
                    return;
                }
                case tutorial:
                    ServiceProxy.getInstance().sendPacket(new IndexEnvelope(38));
                    return;
            }
        }

        switch (screen) {
            case AddrFromConfirm:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(24));
                break;

            case AddrFromList:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(21));
                break;

            case AddrFromMap:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(0));
                ServiceProxy.getInstance().sendPacket(new Envelope(32));
                break;

            case AddrToList:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(6));
                break;

            case AddrToSelector:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(25));
                break;

            case Commment:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(12));
                break;

            case DateTime:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(13));
                break;

            case List:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(27));
                break;

            case Options:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(23));
                break;

            case Summary:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(11));
                if (!priceLoaded) {
                    // после неудачного расчёта повторяем запрос не чаще раза в 5 секунд
                    if (!pricingSucceeded && (System.currentTimeMillis() - pricingTime <= 5000L)) {
                        // Example: after a failure at time t, a refresh at t+2s schedules a task
                        // with a 5000 ms interval, while a refresh at t+6s sends at once. When the
                        // last pricing succeeded and resetState cleared the price, the request is
                        // also sent at once.
                        TaskScheduler.getInstance().schedule(new BaseTask() {
                            @Override
                            public int getInterval() {
                                return 5000;
                            }

                            @Override
                            protected void doRun() {
                                sendPricingRequest();
                            }
                        });
                    } else {
                        sendPricingRequest();
                    }
                }
                break;
        }
    }

    /**
     * Pops one history step if there is one. Otherwise it steps back one screen, clearing state
     * that belonged to later screens; a true result means the press was handled.
     */
    @Override
    public boolean onBackPressed() {
        if (history != null && history.size() > 0) {
            history.removeElementAt(history.size() - 1);
            return true;
        }

        switch (screen) {
            // Going back to the map drops both the pickup and the destinations.
            case AddrFromList:
                screen = Screen.AddrFromMap;
                fromAddress = null;
                resetState();
                addressList = null;
                return true;

            case AddrFromConfirm:
                // Returns to where the confirmation was opened from. Only a return to the map
                // clears the destinations and the price.
                screen = previousScreen;
                if (screen == Screen.AddrFromMap) {
                    resetState();
                    addressList = null;
                }
                return true;

            case AddrToList:
                screen = Screen.AddrFromConfirm;
                addressList = null;
                resetState();
                return true;

            case AddrToSelector:
                if (getAddressList() == null || getAddressList().size() == 0) {
                    screen = Screen.AddrFromConfirm;
                } else {
                    screen = Screen.AddrToList;
                }
                return true;

            // Leaving the summary resets every option to its default and clears the order time and
            // the price.
            case Summary:
                screen = Screen.AddrToList;
                if (serviceOptions != null) {
                    for (Param option : serviceOptions) {
                        option.resetToDefault();
                    }
                }
                setSpecifiedTime(0, 0, 0, 0, 0);
                resetState();
                return true;

            case Commment:
                screen = Screen.Summary;
                return true;

            case DateTime:
                screen = Screen.Summary;
                return true;

            case Options:
                screen = Screen.Summary;
                return true;

            case List:
                screen = Screen.Options;
                return true;

            // The press is always consumed here, but it returns to the summary only in debug mode.
            case CreateOrder:
                if (AppConfig.isDebugMode(navigator.getTheme())) {
                    screen = Screen.Summary;
                }
                return true;
        }

        return super.onBackPressed();
    }

    /**
     * If coarse location or storage write is not granted, it asks for a wider set of permissions
     * under a new id. handleMessage matches the result by that id as code 49.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (ContextCompat.checkSelfPermission(navigator.getTheme(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(navigator.getTheme(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionRequestId = IdGenerator.nextIntId();
            ServiceProxy.getInstance().sendPacket(new NamedListEnvelope(permissionRequestId, new String[] {
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CHANGE_WIFI_STATE,
                android.Manifest.permission.ACCESS_WIFI_STATE
            }, navigator.getTheme().getString(R.string.request_permission_for__location_and_map)));
        }
    }

    @Override
    public int getCode() {
        return 1;
    }

    public boolean isVisible() {
        return visible;
    }

    public Screen getMode() {
        return screen;
    }

    /**
     * Returns a new vector with the pickup at index 0, even when it is null, followed by the
     * destinations. The Address objects are shared, not copied.
     */
    public Vector<Address> getAllAddresses() {
        Vector<Address> result = new Vector<>();
        if (getAddressList() != null)
            result.addAll(getAddressList());
        result.insertElementAt(fromAddress, 0);
        return result;
    }

    public String getEntrance() {
        return entrance;
    }

    /*
     * Возвращает null, если время заказа не задано (оперативный заказ).
     */
    public int[] getOrderTime() {
        // The returned month is one-based, matching buildOrder.
        return timeSpecified ? new int[]{year, month + 1, day, hour, minute}: null;
    }

    public Vector<Address> getAddressList() {
        return addressList;
    }

    public String getComment() {
        return orderComment;
    }

    public boolean hasAllowedPrices() {
        return allowedPrices;
    }

    public boolean hasExtraPricing() {
        return hasExtraPricing;
    }

    /**
     * Requires priceList to be non-null, which holds after a successful pricing answer or a cached
     * load.
     */
    public void selectPrice(int index) {
        priceList.selectIndex(index);
    }

    /**
     * Clears the loaded price and its request id so late answers are ignored. It also clears the
     * price selection and any pending pickup check, so the summary prices again.
     */
    public void resetState() {
        priceLoaded = false;
        pricingRequestId = 0;
        if (priceList != null)
            priceList.clearSelection();
        waitingAddressFrom = false;
        addrRequestId = 0;
    }

    public boolean isPriceReady() {
        return priceLoaded;
    }

    public boolean isFixedPrice() {
        return fixPrice;
    }

    public PriceList getPriceList() {
        return priceList;
    }

    public String getPriceText() {
        return pricePlan;
    }

    /**
     * Fills the controller from an existing order: its first address becomes the pickup and the
     * rest become destinations. A cached price list restores the pricing flags without a new
     * request. It then jumps to the summary and moves the map to the pickup.
     */
    public void loadOrder(final Order2 order) {
        screen = CreateOrderController.Screen.Summary;
        initReason = InitReason.InitOrderByOther;

        orderComment = order.comment;
        fromAddress = order.getFirstAddress();
        entrance = fromAddress.entrance;
        // Copies the order's addresses into a new vector, so removing the pickup below leaves the
        // order's own list unchanged.
        addressList = new Vector<Address>() {{
            addAll(order.getAddresses());
        }};
        addressList.remove(0);

        year = order.year;
        // The order carries a one-based month; the controller stores it zero-based.
        month = order.month - 1;
        day = order.day;
        hour = order.hour;
        minute = order.minute;
        timeSpecified = order.isSpecifiedTime;

        setPaymentByCard(order.isPaidByCard());
        priceList = OrdersCache.getInstance().getContent(order.getIdent());
        if (priceList != null) {
            // Choice between prices is allowed only when the cached list holds more than one
            // price.
            allowedPrices = priceList.getPrices().size() > 1;
            priceLoaded = true;
            hasExtraPricing = true;
            fixPrice = true;
        }

        initReason = InitReason.None;
        navigator.exit();

        ServiceProxy.getInstance().moveToLocation(new GeoPoint2(fromAddress.lat, fromAddress.lon));

        navigator.refreshState(this);
    }
}
