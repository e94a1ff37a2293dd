/*
 * Turns client actions into HTTP requests for the order server, sent through HttpClient's queue.
 * Most methods build a body of newline-separated key=value lines, wrap it in an HttpRequest whose
 * listener is this object, and store the caller's listener in pendingCallbacks under the request
 * id before enqueueing. When HttpClient reports back through onResponse or onFailure, the entry is
 * removed under callbackLock and the caller's listener is called once. Many methods first reject a
 * blank server or contragent string by failing through the listener, and then send nothing.
 * postToServer prefixes default params and encrypts with the AppConfig keys; chain and ticket
 * calls send plain bodies, and photos go through Picasso instead.
 */
package ru.calbeto.maximaclient.app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import ru.calbeto.maximaclient.api.ApiUrls;
import ru.calbeto.maximaclient.response.BitmapHolder;
import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.params.ListParam;
import ru.calbeto.maximaclient.app.params.Param;
import ru.calbeto.maximaclient.app.order.Item;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.util.AppInfo;
import ru.calbeto.maximaclient.util.net.HttpClient;
import ru.calbeto.maximaclient.util.net.HttpRequest;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.util.AppException;
import ru.calbeto.util.CipherHelper;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.maximaclient.org458.disp2.R;

public class ServerApi implements RequestSender, ru.calbeto.maximaclient.util.net.RequestListener {
    /**
     * Created lazily by getInstance; the constructor is public too, so each instance built
     * directly keeps its own pendingCallbacks.
     */
    static ServerApi instance = null;
    static Object instanceLock = new Object();
    /**
     * Guards every read and write of pendingCallbacks in registerCallback, onResponse and
     * onFailure.
     */
    private volatile Object callbackLock = new Object();
    /**
     * Request id to waiting listener. An entry lives from registration until onResponse or
     * onFailure removes it; a request enqueued without registering, as in requestSchedule, has no
     * entry and its outcome reaches no caller listener.
     */
    HashMap<Long, RequestListener> pendingCallbacks;
    RequestListener emptyCallback = new RequestListener() {

        @Override
        public void onResult(long id, Object data) {

        }

        @Override
        public void onFailure(long id, String error, Object data) {

        }
    };

    public ServerApi() {
        pendingCallbacks = new HashMap<>();
    }

    /**
     * Both the null check and the creation happen under instanceLock, so concurrent first calls
     * still produce a single shared instance.
     */
    public static ServerApi getInstance() {
        synchronized (instanceLock) {
            if (instance == null)
                instance = new ServerApi();
            return instance;
        }
    }

    /**
     * The first listener stored for an id wins. If two requests share id 5, the second listener is
     * not stored, and after the first reply removes the entry the second reply finds nothing, so
     * the second caller is never notified.
     */
    private void registerCallback(long id, RequestListener callback) {
        synchronized (callbackLock) {
            if (!pendingCallbacks.containsKey(id)) {
                pendingCallbacks.put(id, callback);
            }
        }
    }

    /**
     * Default params come first and extraParams are appended with no separator added here, which
     * is why most callers begin their extra keys with a newline. Always sends on the main client
     * with an encrypted body.
     */
    private void postToServer(long id, String address, String extraParams, RequestListener callback) {
        String body = RequestParams.buildDefaultParams() + extraParams;
        sendRequest(false, id, address, body, callback);
    }

    private void sendRequest(boolean useAltClient, long id, String address, String extraParams, RequestListener callback) {
        sendRequestWithOptions(useAltClient, id, address, extraParams, callback, true);
    }

    /**
     * useDefaults only decides whether the body is encrypted; it never adds default params, which
     * is left to postToServer.
     */
    private void sendRequestWithOptions(boolean useAltClient, long id, String address, String body, RequestListener callback, boolean useDefaults) {
        // An id of 0 draws a fresh id, so the listener is keyed by that new id, and an early
        // failure reports the new id too, not 0.
        if (id == 0)
            id = IdGenerator.nextLongId();

        HttpRequest request = new HttpRequest(id, address, this);

        try {
            request.method = 1;
            request.useAltClient = useAltClient;
            request.encrypted = useDefaults;
            // при useDefaults тело запроса шифруется
            request.body = useDefaults ? CipherHelper.getInstance().encrypt(body, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB) : body;

            // The listener is stored before the request is queued, so a reply that arrives at once
            // still finds its entry in pendingCallbacks.
            registerCallback(request.getId(), callback);
            HttpClient.enqueue(request);
        } catch (Exception e) {
            LogUtils.logError(e);
            callback.onFailure(id, e.getMessage(), null);
        }
    }

    /**
     * Checks only that token is not blank per StringUtils.isBlank; no network call is made. On a
     * blank token a non-null callback gets onFailure with the localized no-connection text and
     * null data, and the caller sends nothing because false is returned.
     */
    private boolean ensureConnectedSilently(long id, String token, RequestListener callback) {
        boolean valid = true;
        if (StringUtils.isBlank(token)) {
            valid = false;

            if (callback != null)
                callback.onFailure(id, AppApplication.getAppContext().getString(R.string.error__no_server_connection), null);
        }
        return valid;
    }

    /**
     * Same check and the same failure as ensureConnectedSilently; requestWithLocation is its only
     * caller here.
     */
    private boolean ensureConnected(long id, String token, RequestListener callback) {
        boolean valid = true;
        if (StringUtils.isBlank(token)) {
            valid = false;

            if (callback != null)
                callback.onFailure(id, AppApplication.getAppContext().getString(R.string.error__no_server_connection), null);
        }
        return valid;
    }

    /**
     * The body holds only the default params, still encrypted by postToServer.
     */
    private void postWithoutParams(long id, String address, RequestListener callback) {
        postToServer(id, address, "", callback);
    }

    /**
     * Has an empty body, so queued requests and pendingCallbacks entries stay as they are;
     * cancelRequest is the per-request path.
     */
    @Override
    public void cancelPendingRequests() {

    }

    /**
     * No blank check is made, because the target is AppConfig.currentAddress rather than a
     * caller-supplied server id.
     */
    @Override
    public void requestRegistration(long id, String phone, String promo, String name, RequestListener callback) {
        // The prefix uses client params for version -1. name goes through escapeSeparators, while
        // phone and promo are embedded as given, so they must not contain line breaks or they
        // would split into extra keys.
        String body = RequestParams.buildClientParams(-1) + "phone=" + phone + "\n" +
                "promo=" + promo + "\n" +
                "name=" + StringUtils.escapeSeparators(name);

        postToServer(id, ApiUrls.getCode(AppConfig.currentAddress), body, callback);
    }

    @Override
    public void confirmRegistration(long id, String guid, String code, String promo, RequestListener callback) {
        // The same client-params prefix and current address as requestRegistration, with guid,
        // code and promo as three lines.
        postToServer(id, ApiUrls.checkCode(AppConfig.currentAddress),
                RequestParams.buildClientParams(-1) + "guid=" + guid + "\ncode=" + code + "\npromo=" + promo, callback);
    }

    @Override
    public void sendPing(long id, String contragent, RequestListener callback) {
        if (ensureConnectedSilently(id, contragent, callback)) {
            // Unlike the POST helpers, the request comes from HttpRequest.create with the
            // contragent carried in the URL, and no body or encryption is set here.
            HttpRequest request = HttpRequest.create(id, ApiUrls.ping(contragent), this);

            registerCallback(request.getId(), callback);
            HttpClient.enqueue(request);
        }
    }

    /**
     * Plain GET of a full URL, such as a server list address or a spreadsheet feed. Only a blank
     * url is refused.
     */
    @Override
    public void sendQuery(long id, String url, RequestListener callback) {
        if (ensureConnectedSilently(id, url, callback)) {
            HttpRequest request = HttpRequest.create(id, ApiUrls.passThrough(url), this);

            registerCallback(request.getId(), callback);
            HttpClient.enqueue(request);
        }
    }

    /**
     * Plain GET of the version service at address, which answers with srv.ver.
     */
    @Override
    public void fetchVersion(long id, String address, String clientVersion, RequestListener callback) {
        if (ensureConnectedSilently(id, address, callback)) {
            HttpRequest request = HttpRequest.create(id, ApiUrls.getVersionUrl(address, clientVersion), this);

            registerCallback(request.getId(), callback);
            HttpClient.enqueue(request);
        }
    }

    /**
     * The body is client params only, with no default-params prefix, but sendRequest still
     * encrypts it. No blank check applies, since the URL takes no server id.
     */
    @Override
    public void sendClientInfo(long id, int versionIdentifier, RequestListener callback) {
        String body = RequestParams.buildClientParams(versionIdentifier);
        sendRequest(false, id, ApiUrls.getClientId(), body, callback);
    }

    @Override
    public void requestCounts(long id, String serverId, int id_origin, int id_dest, RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            // Two integer keys, origin first and destination second, for example id_o=3 and
            // id_d=8.
            String body = "\nid_o=" + id_origin +
                    "\nid_d=" + id_dest;
            postToServer(id, ApiUrls.getById(serverId), body, callback);
        }
    }

    @Override
    public void requestGeoPoint(long id, String serverId, double now_long, double now_lat, RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            // Longitude is passed before latitude to formatCoordinates; the formatted pair is the
            // only key added.
            String body = String.format("\npos=%s", GeoUtils.formatCoordinates(now_long, now_lat));
            postToServer(id, ApiUrls.requestCrewsInfo(serverId), body, callback);
        }
    }

    @Override
    public void sendProfileRequest(long id, String serverId, long hash, RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback) && ensureConnectedSilently(id, serverId, callback)) {
            // The hash goes out as a decimal long through %d, for example 42 gives the line
            // hash=42.
            postToServer(id, ApiUrls.getProfile(serverId), String.format("\nhash=%d", hash), callback);
        }
    }

    @Override
    public void sendOrderCancel(long id, String serverId, String extra, int orderId, Item reason, RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            // reason must be non-null because both its label and its id are read. Only the label
            // is escaped, since it is free text; the numeric id and orderId are written as given.
            String body = "\norder_id=" + orderId +
                    "\nreason=" + StringUtils.escapeSeparators(reason.getLabel()) +
                    "\nreason_id=" + reason.id;
            postToServer(id, ApiUrls.cancelOrder(serverId), body, callback);
        }
    }

    @Override
    public void requestTransfer(long id, String serverId,
                                int operation_type,
                                String hash,
                                Trip origin,
                                Trip previous,
                                RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            // The creation time is the moment this call runs, formatted as day.month.year
            // hour:minute:second.
            Calendar calendarStart = GregorianCalendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            // getTimeZone falls back to GMT for any ID it cannot resolve, so either way
            // create_datetime is written in GMT.
            TimeZone mskTimeZone = TimeZone.getTimeZone("gmt");
            sdf.setTimeZone(mskTimeZone);
            StringBuilder comment = new StringBuilder();
            // Four newline-ended lines: phone, a platform string picked by
            // AppConfig.positionSaved, the version name for the current theme, and the OS version.
            // The whole block is escaped below so it stays one value.
            comment.append(ClientProfile.getInstance().getPhone()).append('\n')
                    .append(AppConfig.positionSaved ? "service;android;client" : "taxi;android;client").append('\n')
                    .append(AppInfo.readVersionName(ScreenController.getInstance().getTheme())).append('\n')
                    .append(AppInfo.getOsVersion()).append('\n');
            // The body has no default params, and sendRequestWithOptions is later called with
            // encryption off, so the server receives these keys in clear text.
            StringBuilder body = new StringBuilder();
            body.append("product_type=1").append('\n')
                    .append("ver=1").append('\n')
                    .append("member_type=1").append('\n')
                    .append("id_member=").append(ClientProfile.getInstance().getClientId()).append('\n')
                    .append("member_info=").append(ClientProfile.getInstance().getUid()).append('\n')
                    .append("create_datetime=").append(sdf.format(calendarStart.getTime())).append('\n')
                    .append("id_class=").append(operation_type).append('\n')
                    .append("message=").append(StringUtils.escapeSeparators(hash)).append('\n')
                    .append("chain_comment=").append(StringUtils.escapeSeparators(comment.toString())).append('\n');

            // Joins the three trip numbers with underscores, for example origin 3, dest 7, trip
            // 120 gives order_ident=3_7_120.
            if (origin != null)
                body.append("order_ident=").append(String.format("%d_%d_%d", origin.originId, origin.destId, origin.tripId)).append('\n');
            // Peer keys are sent only when Trip.isNullOrEmpty reports that previous holds data.
            if (!Trip.isNullOrEmpty(previous))
                body.append("peer_id=").append(previous.originId).append('\n')
                        .append("peer_id_domain=").append(previous.destId).append('\n');
            sendRequestWithOptions(false, id, ApiUrls.newChainAndTicket(serverId), body.toString(), callback, false);
        }
    }

    /**
     * This call changes order as well as sending it: a chosen tariff is written to order.tariffId.
     */
    @Override
    public void requestProductCart(long id, String contragent, Order2 order, Vector<Param> params, RequestListener resolve) {
        if (ensureConnectedSilently(id, contragent, resolve)) {
            int optionCount = 0;
            StringBuilder postOptions = new StringBuilder();
            if (params != null) {
                for (Param p : params) {
                    // Only modified params are sent; unmodified ones add nothing and do not
                    // advance the option counter.
                    if (p.isModified()) {
                        // тариф не попадает в список опций
                        if (p instanceof ListParam && (p.getName().equalsIgnoreCase("tariff"))) {
                            ListParam listParam = (ListParam) p;
                            // Index 0 leaves both the tariff and the order untouched. Any higher
                            // index becomes order.tariffId and adds the display value as
                            // selected_tariff_name.
                            if (listParam.valueIndex > 0) {
                                order.tariffId = listParam.valueIndex;
                                postOptions.append("selected_tariff_name=" + StringUtils.escapeSeparators(listParam.getDisplayValue()) + "\n");
                            }
                        } else {
                            // Options are numbered from 0 in list order. For modified params
                            // [tariff at index 2, A, B] the result is tariffId 2, option_0=A's
                            // key, option_1=B's key, and prefs_counter=2.
                            postOptions.append("option_"
                                    + optionCount + "=" + p.getKey() + "\n");
                            optionCount++;
                        }
                    }
                }
            }
            // The counter is written even when params is null or nothing was modified, in which
            // case it is 0.
            postOptions.append("\nprefs_counter=" + optionCount + "\n");
            // order.getRequestParams() runs after the loop, so it already sees any tariffId set
            // above.
            postToServer(id, ApiUrls.getPreOrderPrice(contragent), postOptions.toString() + order.getRequestParams(), resolve);
        }
    }

    @Override
    public void requestWithLocation(long id, String serverId, String value, GeoPoint2 point, RequestListener callback) {
        if (ensureConnected(id, serverId, callback)) {
            // The body carries only the formatted point under geo.
            String body = "\ngeo=" + GeoUtils.formatPoint(point);
            postToServer(id, ApiUrls.getByGeo(serverId), body, callback);
        }
    }

    @Override
    public void requestTwoStrings(long id, String serverId,
                                  String value,
                                  RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            try {
                // Both serverId and value shape the URL, and the plain body holds id=value with no
                // default params.
                HttpRequest request = new HttpRequest(id, ApiUrls.getServerAddressById(serverId, value), this);

                request.method = 1;
                // Goes through the alternate client, and the body is sent without encryption.
                request.useAltClient = true;
                request.encrypted = false;
                request.body = "id=" + value;

                registerCallback(request.getId(), callback);
                HttpClient.enqueue(request);
            } catch (Exception e) {
                LogUtils.logError(e);
                callback.onFailure(id, e.getMessage(), null);
            }
        }
    }

    /**
     * No blank check is made on serverId here. order must be non-null because its tripId is read.
     */
    @Override
    public void sendPaymentResult(long id, String serverId, String provider, Trip order,
                                    boolean success, boolean canceled, boolean failed,
                                    String failedReason, RequestListener callback) {
        StringBuilder body = new StringBuilder();
        body.append("\n").append("order_id").append("=").append(order.tripId)
                .append("\n").append("provider").append("=").append(provider);
        // Each flag is independent: a true flag adds its line with value 1, and a false one adds
        // nothing. success alone gives order_id, provider and is_success=1.
        if (success) {
            body.append("\n").append("is_success").append("=").append(1);
        }
        if (canceled) {
            body.append("\n").append("is_canceled").append("=").append(1);
        }
        // failed_reason is written only together with is_failed, and is escaped because it is free
        // text.
        if (failed) {
            body.append("\n").append("is_failed").append("=").append(1);
            body.append("\n").append("failed_reason").append("=").append(StringUtils.escapeSeparators(failedReason));
        }
        postToServer(id, ApiUrls.finishCardPayment(serverId), body.toString(), callback);
    }

    /**
     * Uses the same option loop as requestProductCart, but a chosen tariff only updates
     * order.tariffId and sends no selected_tariff_name line.
     */
    @Override
    public void sendOrderCalculation(long id, String contragent, String tags, Order2 order, long creationId, RequestListener resolve) {
        if (ensureConnectedSilently(id, contragent, resolve)) {
            int optionCount = 0;
            StringBuilder postOptions = new StringBuilder();
            if (order.options != null) {
                for (Param p : order.options) {
                    if (p.isModified()) {
                        // тариф не попадает в список опций
                        if (p instanceof ListParam && (p.getName().equalsIgnoreCase("tariff"))) {
                            ListParam listParam = (ListParam) p;
                            if (listParam.valueIndex > 0) {
                                order.tariffId = listParam.valueIndex;
                            }
                        } else {
                            postOptions.append("option_"
                                    + optionCount + "=" + p.getKey() + "\n");
                            optionCount++;
                        }
                    }
                }
            }
            postOptions.append("\nprefs_counter=" + optionCount + "\n");
            // creation_id is the last key, after the order's own params.
            postToServer(id, ApiUrls.createOrder(contragent), postOptions.toString() + order.getRequestParams() + "\ncreation_id=" + creationId, resolve);
        }
    }

    /**
     * Each map entry is joined as key:value and escaped as one value, numbered from change0.
     */
    @Override
    public void sendRequest(long id, String serverId, HashMap<String, String> changes, RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            StringBuilder body = new StringBuilder();
            int changeCount = 0;
            // HashMap iteration order is not defined, so which entry gets which number can vary
            // from one map to another.
            if (changes != null && changes.keySet().size() > 0) {
                for (Map.Entry<String, String> entry : changes.entrySet()) {
                    body.append("\nchange").append(changeCount).append("=")
                            .append(StringUtils.escapeSeparators(entry.getKey() + ":" + entry.getValue()));
                    changeCount++;
                }
            }
            // The counter key is written even for a null or empty map, then as 0; it is spelled
            // exactly as shown.
            body.append("\nchenge_fields_counter=").append(changeCount);
            postToServer(id, ApiUrls.changeProfileExtra(serverId), body.toString(), callback);
        }
    }

    /**
     * Unlike most bodies here, this one has no leading newline before its key.
     */
    @Override
    public void requestItemList(long id, String contragent, Vector<Trip> params, RequestListener callback) {
        if (ensureConnectedSilently(id, contragent, callback)) {
            StringBuilder postOptions = new StringBuilder();
            postOptions.append("msg_idents=");
            if (params != null) {
                boolean needDelimiter = false;
                for (Trip t : params) {
                    // appendIf takes the needDelimiter flag and returns the next one, which
                    // threads it through the loop so the separator sits only between idents. A
                    // null or empty list sends msg_idents with no value.
                    needDelimiter = StringUtils.appendIf(postOptions, t.toString(), ";", needDelimiter);
                }
            }

            postToServer(id, ApiUrls.pushMessage(contragent), postOptions.toString(), callback);
        }
    }

    /**
     * The image is fetched through the image loader, not HttpClient, so nothing is put in
     * pendingCallbacks and cancelRequest does not reach it. The listener gets onResult with a
     * BitmapHolder only on success. A load error or an exception here never notifies it.
     */
    @Override
    public void requestWithContext(Context c, long id, String location, int maxVal, RequestListener listener) {
        if (ensureConnectedSilently(id, location, listener)) {
            try {
                final Context context = c;
                final long requestId = id;
                final RequestListener requestListener = listener;
                String resourceUrl = ApiUrls.getDriverSmallPhoto(location, maxVal);

                Picasso p = Picasso.with(context);
                // Drops Picasso's cached copy of this URL, so a changed photo at the same address
                // is downloaded again.
                p.invalidate(resourceUrl);
                p.load(resourceUrl).into(new Target() {
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Runs only on a successful load; the bitmap reaches the listener wrapped
                        // in a BitmapHolder under the caller's id.
                        requestListener.onResult(requestId, new BitmapHolder(bitmap));
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
            } catch (Exception e) {
                LogUtils.logError(e);
            }
        }
    }

    /**
     * HttpClient calls this for each request created with this object as its listener. The
     * listener receives the HttpRequest itself as data.
     */
    @Override
    public void onResponse(HttpRequest request) {
        Long callbackId = request.getId();
        RequestListener callback = null;
        synchronized (callbackLock) {
            // The entry is looked up and removed in one locked step, so each registration is
            // answered at most once, and the listener then runs outside the lock. Ids that were
            // never registered, or were already answered, are ignored.
            if (pendingCallbacks.containsKey(callbackId)) {
                callback = pendingCallbacks.get(callbackId);
                pendingCallbacks.remove(callbackId);
            }
        }
        if (callback != null)
            callback.onResult(callbackId, request);
    }

    /**
     * Mirrors onResponse. The listener gets HttpClient's message, with the request as data.
     */
    @Override
    public void onFailure(HttpRequest request, String message) {
        Long callbackId = request.getId();
        RequestListener callback = null;
        synchronized (callbackLock) {
            if (pendingCallbacks.containsKey(callbackId)) {
                callback = pendingCallbacks.get(callbackId);
                pendingCallbacks.remove(callbackId);
            }
        }
        if (callback != null)
            callback.onFailure(callbackId, message, request);
    }

    /**
     * Same option loop as sendOrderCalculation, plus the order's trip id from getIdent() and
     * editingId set to lastUpdate.
     */
    @Override
    public void sendOrderUpdate(long id, String contragent, String tags, Order2 order, long lastUpdate, RequestListener resolve) {
        if (ensureConnectedSilently(id, contragent, resolve)) {
            int optionCount = 0;
            StringBuilder postOptions = new StringBuilder();
            if (order.options != null) {
                for (Param p : order.options) {
                    if (p.isModified()) {
                        // тариф не попадает в список опций
                        if (p instanceof ListParam && (p.getName().equalsIgnoreCase("tariff"))) {
                            ListParam listParam = (ListParam) p;
                            if (listParam.valueIndex > 0) {
                                order.tariffId = listParam.valueIndex;
                            }
                        } else {
                            postOptions.append("option_"
                                    + optionCount + "=" + p.getKey() + "\n");
                            optionCount++;
                        }
                    }
                }
            }
            // order_id comes right after the counter, so getIdent() must not return null here.
            postOptions.append("\nprefs_counter=" + optionCount + "\norder_id=" + order.getIdent().tripId + "\n");
            postToServer(id, ApiUrls.completeEditOrder(contragent), postOptions.toString() + order.getRequestParams() + "\neditingId=" + lastUpdate, resolve);
        }
    }

    @Override
    public void updateTwoStrings(long id, String serverId,
                                 String id_listColl,
                                 RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            // id_listColl is inserted as given, with no escaping.
            String body = "\nid_list=" + id_listColl;
            postToServer(id, ApiUrls.confirmMessages(serverId), body, callback);
        }
    }

    @Override
    public void updateItem(long id, String serverId,
                           Trip order,
                           RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            // Sends only the trip id of order under id_order.
            String body = "\nid_order=" + order.tripId + "\n";

            postToServer(id, ApiUrls.startEditOrder(serverId), body, callback);
        }
    }

    @Override
    public void removeThreeStrings(long id, String serverId, String str_id_order, String str_peer_id, RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            // Only str_peer_id is sent, as exist. The URL is the same orders-list address used by
            // updateByName, but this call goes through the main client with default params.
            String body = "\nexist=" + str_peer_id;
            postToServer(id, ApiUrls.getOrdersList(serverId), body, callback);
        }
    }

    @Override
    public void requestDetailedOrder(long id, Trip order,
                                     String new_manual_cost,
                                     String new_manual_cost_base,
                                     boolean useBonus,
                                     int countUsedBonuses,
                                     double discount, String serverId, RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            // The two cost strings are inserted as given. Without bonuses the body ends after
            // new_manual_cost_base; with useBonus it adds use_bonuses=1, the count through %d, and
            // the discount formatted by formatDouble with a dot separator.
            String body = "\norder_id=" + order.tripId + "\n" +
                    "new_manual_cost=" + new_manual_cost +
                    "\nnew_manual_cost_base=" + new_manual_cost_base + "\n" +
                    (useBonus ? String.format("use_bonuses=1\nbonuses_used=%d\nbonuses_discount=%s\n", countUsedBonuses, StringUtils.formatDouble(discount, '.', 1)) : "");
            postToServer(id, ApiUrls.changeOrderPrice(serverId), body, callback);
        }
    }

    @Override
    public void removeByName(long id, String contragent, RequestListener callback) {
        // Against the current address with the client-params prefix; contragent is sent as guid
        // and is not checked for blank.
        postToServer(id, ApiUrls.confirmedByCall(AppConfig.currentAddress), RequestParams.buildClientParams(-1) + "guid=" + contragent, callback);
    }

    /**
     * No listener is taken or registered, so the reply finds no entry in pendingCallbacks and
     * reaches no caller. Errors are only logged, and an id of 0 is kept as given.
     */
    @Override
    public void requestSchedule(long id, String serverId,
                                Trip wrapper,
                                int tariffId,
                                int friendId,
                                int priceMode,
                                List<Review> reviews) {
        try {
            HttpRequest request = new HttpRequest(id, ApiUrls.getTripRatings(serverId), this);

            request.method = 1;
            request.encrypted = true;
            // Starts from the default params so the body matches what postToServer would build,
            // and is encrypted the same way further down.
            StringBuilder sb = new StringBuilder(RequestParams.buildDefaultParams());
            sb.append("\nid_order=").append(wrapper.tripId)
                    .append("\ntrip=").append(tariffId)
                    .append("\ndriver=").append(friendId)
                    .append("\noperator=").append(priceMode)
                    .append("\ncount=").append(reviews == null ? 0 : reviews.size());
            // Reviews are written in pairs indexed from 0 after count. With two reviews the body
            // gains count=2, id0, text0, id1, text1, and each shown text is escaped.
            if (reviews != null)
                for (int i = 0; i < reviews.size(); i++) {
                    Review review = reviews.get(i);
                    sb.append("\nid").append(i).append("=").append(review.getId())
                            .append("\ntext").append(i).append("=").append(StringUtils.escapeSeparators(review.getShownText()));
                }
            request.body = CipherHelper.getInstance().encrypt(sb.toString(), AppConfig.encryptionKeyA, AppConfig.encryptionKeyB);
            HttpClient.enqueue(request);
        } catch (Exception ex) {
            LogUtils.logError(ex);
        }
    }

    /**
     * Sends only the default params to the current address, with no blank check.
     */
    @Override
    public void requestBare(long id, RequestListener callback) {
        postWithoutParams(id, ApiUrls.getRefParams(AppConfig.currentAddress), callback);
    }

    /**
     * Goes through the alternate client with an encrypted body of default params only, and
     * registers the listener the same way sendRequestWithOptions does.
     */
    @Override
    public void updateByName(long id, String contragent, RequestListener listener) {
        if (ensureConnectedSilently(id, contragent, listener)) {
            try {
                HttpRequest request = new HttpRequest(id, ApiUrls.getOrdersList(contragent), this);

                request.method = 1;
                request.useAltClient = true;
                request.encrypted = true;

                request.body = CipherHelper.getInstance().encrypt(RequestParams.buildDefaultParams(), AppConfig.encryptionKeyA, AppConfig.encryptionKeyB);

                registerCallback(request.getId(), listener);
                HttpClient.enqueue(request);
            } catch (Exception e) {
                LogUtils.logError(e);
                listener.onFailure(id, e.getMessage(), null);
            }
        }
    }

    /**
     * The blank check reports failure under id_operation as the id, while a sent request uses a
     * fresh id from IdGenerator. So the listener hears back under a new id, and only that new id
     * cancels it.
     */
    @Override
    public void requestTypedData(int id_operation, String serverId, RequestListener callback) {
        if (ensureConnectedSilently(id_operation, serverId, callback)) {
            long id = IdGenerator.nextLongId();
            String body = "\nid_operation=" + id_operation + "\n";
            postToServer(id, ApiUrls.confirmCustomPriceOperation(serverId), body, callback);
        }
    }

    @Override
    public void requestAmountOrder(long id, String serverId, Trip order,
                                   double sum, String extra_info, RequestListener callback) {
        // extra_info is escaped and order_id is the trip id. sum goes through formatDecimal with 2
        // as its second argument. No blank check is made on serverId.
        String body = "\nextra_info=" + StringUtils.escapeSeparators(extra_info) +
                "\norder_id=" + order.tripId +
                "\nsum=" + StringUtils.formatDecimal(sum, 2);
        postToServer(id, ApiUrls.startCardPayment(serverId), body, callback);
    }

    /**
     * Sends only the trip id as order_id.
     */
    @Override
    public void requestItemNote(long id, Trip order, String serverId, RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            String body = "\norder_id=" + order.tripId + "\n";
            postToServer(id, ApiUrls.changeOrderPriceDisagree(serverId), body, callback);
        }
    }

    @Override
    public void requestLocatedOrder(long id, String serverId,
                                    int order_id,
                                    int state,
                                    long rev,
                                    GeoPoint2 gp,
                                    String hVal,
                                    RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            StringBuilder sb = new StringBuilder();
            // Uses the same URL as requestGeoPoint, but puts order_id, state and rev (as hash)
            // ahead of the position. All three are written through %d.
            sb.append(String.format("\norder_id=%d\nstate=%d\nhash=%d\n",
                    order_id, state, rev));
            sb.append(String.format("pos=%s", GeoUtils.formatPoint(gp)));
            postToServer(id, ApiUrls.requestCrewsInfo(serverId), sb.toString(), callback);
        }
    }

    /**
     * Only asks HttpClient to cancel; nothing is removed from pendingCallbacks here.
     */
    @Override
    public void cancelRequest(long requestId) {
        HttpClient.cancelRequest(requestId);
    }

    /**
     * This and the two methods below differ only in their URL: a blank check, then the default
     * params alone.
     */
    @Override
    public void sendOrderInstance(long id, String contragent, RequestListener callback) {
        if (ensureConnectedSilently(id, contragent, callback))
            postWithoutParams(id, ApiUrls.getExtraOrderOptions(contragent), callback);
    }

    @Override
    public void fetchByName(long id, String contragent, RequestListener callback) {
        if (ensureConnectedSilently(id, contragent, callback))
            postWithoutParams(id, ApiUrls.getInstanceInfo(contragent), callback);
    }

    @Override
    public void loadByName(long id, String contragent, RequestListener callback) {
        if (ensureConnectedSilently(id, contragent, callback))
            postWithoutParams(id, ApiUrls.getArchiveOrders(contragent), callback);
    }

    /**
     * The body is plain, with no default params and no encryption, and issueHash goes in without
     * escaping.
     */
    @Override
    public void removeTwoStrings(long id, String serverId, String issueHash, RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            sendRequestWithOptions(false, id, ApiUrls.readReply(serverId), "\nver=1\nticket=" + issueHash + "\n", callback, false);
        }
    }

    /**
     * The same plain chain header as requestTransfer, with no member fields and no encryption.
     */
    @Override
    public void requestReplies(long id, String contragent, Trip wrapper, RequestListener callback) {
        if (ensureConnectedSilently(id, contragent, callback)) {
            StringBuilder body = new StringBuilder();
            body.append("product_type=1").append('\n')
                    .append("ver=1").append('\n')
                    .append("member_type=1").append('\n');
            // Peer keys are sent only when Trip.isNullOrEmpty reports that wrapper holds data.
            if (!Trip.isNullOrEmpty(wrapper))
                body.append("peer_id=").append(wrapper.originId).append('\n')
                        .append("peer_id_domain=").append(wrapper.destId).append('\n');
            sendRequestWithOptions(false, id, ApiUrls.getChainCategories(contragent), body.toString(), callback, false);
        }
    }

    /**
     * order must be non-null; its trip id is written through %d as order_id.
     */
    @Override
    public void requestWithItem(long id, String serverId,
                                Trip order,
                                RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            postToServer(id, ApiUrls.requestDriverCall(serverId),
                    String.format("\norder_id=%d",
                            order.tripId),
                    callback);
        }
    }

    /**
     * Sends only the default params, once serverId has passed the blank check.
     */
    @Override
    public void syncByName(long id, String serverId, RequestListener callback) {
        if (ensureConnectedSilently(id, serverId, callback)) {
            postWithoutParams(id, ApiUrls.getOrderCancelReasons(serverId), callback);
        }
    }

    /**
     * Member id and uid come from ClientProfile, as in requestTransfer, and the body is sent
     * unencrypted.
     */
    @Override
    public void confirmByName(long id, String serverId, RequestListener listener) {
        if (ensureConnectedSilently(id, serverId, listener)) {
            StringBuilder body = new StringBuilder();
            body.append("product_type=1").append('\n')
                    .append("ver=1").append('\n')
                    .append("member_type=1").append('\n')
                    .append("id_member=").append(ClientProfile.getInstance().getClientId()).append('\n')
                    .append("member_info=").append(ClientProfile.getInstance().getUid()).append('\n');
            // The peer keys are taken from AppConfig.defaultZoom and AppConfig.maxZoom, and are
            // added only when AppConfig.positionSaved is false.
            if (!AppConfig.positionSaved)
                body.append("peer_id=").append(AppConfig.defaultZoom).append('\n')
                        .append("peer_id_domain=").append(AppConfig.maxZoom).append('\n');
            sendRequestWithOptions(false, id, ApiUrls.getReply(serverId), body.toString(), listener, false);
        }
    }

    @Override
    public void checkThreeStrings(long id, String contragent, String amount, String cost, RequestListener listener) {
        if (ensureConnectedSilently(id, contragent, listener)) {
            // The cost argument is what gets sent, under order_id, with no leading newline.
            postToServer(id, ApiUrls.getOrderInfo(contragent), String.format("order_id=%s", cost), listener);
        }
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void updateChat(long id, int orderId, String contragent, RequestListener requestListener) {
        if (ensureConnectedSilently(id, contragent, requestListener)) {
            // orderId is sent as the counter value, after ver=1.
            String body = "\nver=1\n" +
                    "counter=" + orderId;
            postToServer(id, ApiUrls.confirmReadServiceDeskMessages(contragent), body, requestListener);
        }
    }

    @Override
    public void submitThreeStrings(long id, String contragent, String id_list, String text, RequestListener listener) {
        if (ensureConnectedSilently(id, contragent, listener)) {
            // The text argument is sent as the phone value, unescaped.
            postToServer(id, ApiUrls.requestCall(contragent), String.format("\nphone=%s", text), listener);
        }
    }

    @Override
    public void submitByName(long id, String serverId, RequestListener listener) {
        if (ensureConnectedSilently(id, serverId, listener)) {
            // scores_crc is read from the default SharedPreferences under AppConfig.scoresCrcKey,
            // and is 0 when nothing has been stored.
            String body = "\n" +
                    "scores_crc=" + PreferenceManager.getDefaultSharedPreferences(AppApplication.getAppContext()).getLong(AppConfig.scoresCrcKey, 0);
            postToServer(id, ApiUrls.getApp(serverId), body, listener);
        }
    }
}
