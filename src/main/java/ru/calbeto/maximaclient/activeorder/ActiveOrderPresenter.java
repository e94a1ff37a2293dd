/*
 * Presents one active order to the user: it holds the order and its crew position, maps the
 * order's lifecycle to indexed envelopes posted through ServiceProxy, and runs the cancellation,
 * rating, cost-change and card-payment flows. Outgoing server requests are tagged with ids from
 * IdGenerator, and handleMessage routes CommandResult replies by comparing their commandId with
 * loadRequestId and reasonRequestId. Order updates arrive as code 16 and code 13 envelopes; these
 * replace the order field, keep bonus data once an order is finished, and either refresh or close
 * the screen. Card payment runs requestCardPayment, then payWithCard through the acquiring SDK,
 * then checkPaymentStatus. checkPaymentStatus reports the result to the server and schedules
 * another attempt five seconds later after a failure, as long as an ActiveOrderPresenter is still
 * in the navigator.
 */
package ru.calbeto.maximaclient.activeorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.CarMarker;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.api.RequestListener;
import ru.calbeto.maximaclient.app.api.RequestParams;
import ru.calbeto.maximaclient.app.order.Item;
import ru.calbeto.maximaclient.app.order.LabeledItem;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.OrderNotifications;
import ru.calbeto.maximaclient.app.order.OrderUpdate;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.price.PriceList;
import ru.calbeto.maximaclient.app.reason.CommentReview;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.db.OrdersCache;
import ru.calbeto.maximaclient.event.Bounds;
import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.ExceptionEnvelope;
import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.event.ItemEnvelope;
import ru.calbeto.maximaclient.event.PriceEnvelope;
import ru.calbeto.maximaclient.event.ResultEnvelope;
import ru.calbeto.maximaclient.event.SessionEnvelope;
import ru.calbeto.maximaclient.event.TargetEnvelope;
import ru.calbeto.maximaclient.event.TimedEnvelope;
import ru.calbeto.maximaclient.event.VectorEnvelope;
import ru.calbeto.maximaclient.fragments.OrderStatus;
import ru.calbeto.maximaclient.util.DoubleUtils;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.response.JsonResponse;
import ru.calbeto.maximaclient.response.ReasonsResponse;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.scheduler.BaseTask;
import ru.calbeto.scheduler.TaskScheduler;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;
import ru.tinkoff.acquiring.sdk.AcquiringApiException;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.Card;
import ru.tinkoff.acquiring.sdk.Money;

public class ActiveOrderPresenter extends Screen {
    /**
     * The whole object is replaced by code 16 and code 13 updates and by openChat, so code that
     * kept the old reference does not see later state.
     */
    Order2 order;
    /**
     * Set by requestCrewPosition and by code 37 car updates. It becomes null when the latest car
     * map has no entry for the crew's car.
     */
    GeoPoint2 crewPosition;

    /**
     * Set together with pendingText and pendingCode in requestCancelWithCode. onBackPressed clears
     * all three before checking anything else, so one back press only dismisses the pending
     * request.
     */
    public boolean hasPendingRequest;
    public String pendingText;
    public int pendingCode;

    Item editCancelReason = new Item("Отмена заказа из-за редактирования");
    /**
     * Becomes true once cancel reasons have loaded. While it is true, onRefresh posts index 26 and
     * a back press clears it.
     */
    boolean cancelRequested = false;
    boolean pendingActionFlag = false;
    /**
     * Filled from the cancel reply in handleCancelResponse, with an extra "other reason"
     * LabeledItem added at the end.
     */
    Vector<Item> cancelReasons;
    long lastRequestId = 0;
    /**
     * Used with lastLoadOrderId so that hasState reuses reasons already loaded for the same trip
     * rather than requesting them again.
     */
    private boolean hasCustomReason;
    Trip lastLoadOrderId;
    /**
     * Ids of in-flight requests. handleMessage code 10 compares them with CommandResult.commandId
     * to choose the handler.
     */
    long loadRequestId = 0;
    long reasonRequestId = 0;
    /**
     * Loaded lazily by loadOptionList. selectedOptionIds holds the ids the user picked, and
     * getSelectedOptions intersects the two.
     */
    Vector<Review> optionList;
    Vector<Integer> selectedOptionIds;
    /**
     * The server address saved by requestCardPayment. checkPaymentStatus falls back to it when the
     * cache has no address, and clears it after a failed ping.
     */
    String pendingPaymentId;

    public ActiveOrderPresenter(ScreenController navigator, Screen parent, Order2 order) {
        super(navigator, parent);
        crewPosition = null;
        this.optionList = null;
        this.selectedOptionIds = new Vector<>();
        this.theme = ScreenLevel.Main;
        this.order = order;
    }

    public void onOrderLoaded(Trip trip) {

    }

    @Override
    public int getCode() {
        return 5;
    }

    /**
     * Calls ServiceProxy only on the first call. Later calls ignore layoutResId and return the
     * cached vector. An empty CommentReview is appended once, so the list is one entry longer than
     * the fetched list.
     */
    public Vector<Review> loadOptionList(int layoutResId) {
        if (this.optionList == null) {
            this.optionList = ServiceProxy.getInstance().getList(layoutResId);
            this.optionList.add(new CommentReview(""));
        }
        return this.optionList;
    }

    @Override
    public void onEnter() {
        // Refreshes first, then registers the order with ServiceProxy (exit unregisters it), drops
        // any DebugScreen states, and runs ensureState, which clears only when positionSaved is
        // set.
        navigator.refreshState(this);

        ServiceProxy.getInstance().addObject(this.order);
        navigator.removeStatesOfType(DebugScreen.class);
        ensureState();
    }

    /**
     * True only when the id is in selectedOptionIds; false when the vector is null.
     */
    public boolean showToastRes(int it) {
        return this.selectedOptionIds != null && this.selectedOptionIds.contains(it);
    }

    /**
     * The contains check keeps ids unique, so selecting the same id twice leaves one entry.
     */
    public void showStringRes(int id) {
        if (!this.selectedOptionIds.contains(id))
            this.selectedOptionIds.add(id);
    }

    /**
     * removeElement takes an Object, so the int is boxed and removed by value, not by index. Ids
     * that are not present are a no-op.
     */
    public void isAllowedCode(int id) {
        if (this.selectedOptionIds.contains(id))
            this.selectedOptionIds.removeElement(id);
    }

    @Override
    public void onRefresh() {
        // In-progress states (Leave, Wait, Running, Stop) push the info state; any other state, or
        // a null order, runs ensureState.
        if (this.order != null && isInProgress(order.getState()))
            pushInfoState();
        else
            ensureState();
        // An open cancel list takes priority over the order's state: while cancelRequested is
        // true, only index 26 is posted.
        if (cancelRequested) {
            ServiceProxy.getInstance().post(new IndexEnvelope(26));
        } else if (this.order != null) {
            // The finished flag is checked before the state, so a finished order posts 17 whatever
            // its state, the same as Complited.
            if (this.order.isFinished())
                ServiceProxy.getInstance().post(new IndexEnvelope(17));
            else {
                // For example, Created posts 15 and Wait posts 16. States without a case here,
                // such as Canceled, post nothing.
                switch (this.order.getState()) {
                    case Unknown:
                    case Created:
                        ServiceProxy.getInstance().post(new IndexEnvelope(15));
                        break;
                    case Leave:
                    case Wait:
                    case Running:
                    case Stop:
                        ServiceProxy.getInstance().post(new IndexEnvelope(16));
                        break;
                    case Complited:
                        ServiceProxy.getInstance().post(new IndexEnvelope(17));
                        break;
                }
            }
        } else {
            // With no order yet, a task with a 2000 ms interval asks the navigator to refresh this
            // screen again. Exceptions are logged inside doRun and do not propagate.
            TaskScheduler.getInstance().schedule(new BaseTask() {
                @Override
                public int getInterval() {
                    return 2 * 1000;
                }

                @Override
                protected void doRun() {
                    try {
                        navigator.refreshState(ActiveOrderPresenter.this);
                    } catch (Exception ex) {
                        LogUtils.logError(ex);
                    }
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        // Each press undoes one layer: first the pending request, then the cancel list, then the
        // base behaviour. It returns true when the press was handled here.
        boolean result = true;
        if (hasPendingRequest) {
            hasPendingRequest = false;
            pendingCode = 0;
            pendingText = "";
        } else if (cancelRequested)
            cancelRequested = false;
        else
            result = super.onBackPressed();
        return result;
    }

    void closeScreen() {
        // Removes this screen and restores the one before it, then releases ServiceProxy
        // resources.
        navigator.removeAndRestore(this);
        ServiceProxy.getInstance().releaseResources();
    }

    @Override
    public void exit() {
        // Unregisters the order before the base exit, pairing with addObject in onEnter.
        ServiceProxy.getInstance().removeObject(this.order);
        super.exit();
    }

    @Override
    protected void unregisterListener() {
        super.unregisterListener();
        pushInfoState();
    }

    /**
     * When positionSaved is set, the proxy state is reset first. Posting a VectorEnvelope with
     * null sends an empty counterpart of the markers that sendOptions posts.
     */
    void pushInfoState() {
        if (AppConfig.positionSaved)
            ServiceProxy.getInstance().resetState();
        ServiceProxy.getInstance().post(new Envelope(63));
        ServiceProxy.getInstance().post(new VectorEnvelope(null));
    }

    public Order2 requestParams() {
        return this.order;
    }

    public void showListState() {
        ServiceProxy.getInstance().post(new Envelope(15));
    }

    /**
     * Posts envelope 61 with the driver phone when a phone is set and calling is allowed in mode
     * 1; otherwise it falls through to changeStatus with a fresh id. For example, with
     * positionSaved false, allowCallToDriver true and callToDriverMode 2, changeStatus runs.
     */
    public void requestPayment() {
        if (!StringUtils.isBlank(this.order.getDriverPhone())) {
            CachedInstance ci = InstanceCache.getInstance().fetchInstance(this.order.getIdent(), null);
            // With positionSaved set, permission comes from the cached instance's params. If the
            // instance or its params are missing, neither branch posts and changeStatus runs.
            if (AppConfig.positionSaved && ci != null && ci.hasParams()) {
                CachedInstance.ExtraParams params = ci.getParams();
                if (params != null) {
                    if (params.getAllowCallToDriver() && params.getCallToDriverMode() == 1) {
                        ServiceProxy.getInstance().post(new Envelope(61, this.order.getDriverPhone()));
                        return;
                    }
                }
            } else if (!AppConfig.positionSaved) {
                if (AppConfig.allowCallToDriver && AppConfig.callToDriverMode == 1) {
                    ServiceProxy.getInstance().post(new Envelope(61, this.order.getDriverPhone()));
                    return;
                }
            }
        }
        long id = IdGenerator.nextLongId();
        ServiceProxy.getInstance().changeStatus(id, this.order.getIdent());
    }

    public void requestCrewPosition() {
        // Needs both a crew and a non-empty position. The position is remembered in crewPosition
        // and posted as a TargetEnvelope.
        if (this.order.hasCrew() && !GeoPoint2.isEmpty(this.order.getCrew().position)) {
            crewPosition = this.order.getCrew().position;
            ServiceProxy.getInstance().post(new TargetEnvelope(crewPosition));
        } else
            this.navigator.showMessageRes(R.string.error_on_active_order__no_crew_position);
    }

    /**
     * Builds a Trip key from the ident's origin and destination with 0 as the third value. If the
     * same trip already has reasons loaded, the list is reopened at once; otherwise a loading text
     * is shown and setItemStatus is sent. The reply comes back as code 10 and goes to
     * handleCancelResponse.
     */
    public void hasState() {
        Trip trip = new Trip(this.order.getIdent().originId, this.order.getIdent().destId, 0);
        if (this.lastLoadOrderId != null && this.lastLoadOrderId.matches(trip) && this.hasCustomReason) {
            cancelRequested = true;
            navigator.refreshState(this);
        } else {
            try {
                navigator.showStringRes(R.string.active_order__cancel__loading);
                this.lastLoadOrderId = trip;
                // Cleared before the request, so a failed load does not let a later call reuse
                // stale reasons.
                this.hasCustomReason = false;
                this.loadRequestId = IdGenerator.nextLongId();
                ServiceProxy.getInstance().setItemStatus(loadRequestId, this.order.getIdent());
            } catch (Exception ex) {
                LogUtils.logError(ex);
                // navigator.exit is the same call the reply handlers make once a request ends.
                navigator.exit();
            }
        }
    }

    public Vector<Item> getCancelReasons() {
        return this.cancelReasons;
    }

    public void finishRating() {
        // Sends the score only when isAllowScore is false, and sends the selected options only for
        // scores other than 5. For example, setTip(4) gives score 4 with isAllowScore false, so
        // the batch includes the options and the thanks message is trip_rating_thanks. setTip(0)
        // sends nothing and shows trip_rating_thanks_later.
        if (!this.order.isAllowScore())
            ServiceProxy.getInstance().applyBatch(this.order.getIdent(), this.order.score, this.order.score == 5 ? null : getSelectedOptions());
        closeScreen();
        ServiceProxy.getInstance().post(new Envelope(9,
                navigator.getTheme().getString(this.order.isAllowScore() ? R.string.trip_rating_thanks_later : R.string.trip_rating_thanks)));
    }

    /**
     * Keeps optionList order. optionList must already be loaded by loadOptionList, because the
     * loop iterates it directly.
     */
    private List<Review> getSelectedOptions() {
        List<Review> result = new ArrayList<>();
        for (Review item : this.optionList)
            if (this.selectedOptionIds.contains(item.getId()))
                result.add(item);
        return result;
    }

    /**
     * Sends pendingCode to the server address of the cached entry. Success is ignored, failure is
     * only logged, and nothing is sent without a server address.
     */
    public void sendConfirmation() {
        CachedInstance ci = ServiceProxy.getInstance().fetchEntryById(this.order.getIdent());
        Trip de = this.order.getIdent();
        if (ci != null && !StringUtils.isBlank(ci.serverAddress)) {
            RequestParams.getSender().requestTypedData(this.pendingCode, ci.serverAddress, new RequestListener() {
                @Override
                public void onResult(long reqId, Object r) {
                }

                @Override
                public void onFailure(long reqId, String reason, Object data) {
                    LogUtils.logWarning("Ошибка при отправке подтверждения по операции с кодом: " + pendingCode + " - " + reason);
                }
            });
        }
    }

    public void requestCardPayment() {
        // The listener is unregistered first; checkPaymentStatus does the same before reporting.
        navigator.unregisterListener();
        CachedInstance entry = InstanceCache.getInstance().fetchInstance(this.order.getIdent(), null);
        if (entry != null && !StringUtils.isBlank(entry.serverAddress)) {
            // Saved so that checkPaymentStatus can still reach this server if the cache entry has
            // gone by the time the payment is reported.
            pendingPaymentId = entry.serverAddress;
            String tempReason = "";
            StringBuilder sb = new StringBuilder();
            // The description reads "от <first address> до <last address>", and the "до" part is
            // left out when there is no last address.
            sb.append("от ").append(this.order.getFirstAddress().formatWithEntrance(navigator.getTheme()));
            if (this.order.getLastAddress() != null)
                sb.append(" до ").append(this.order.getLastAddress().formatWithEntrance(navigator.getTheme()));
            tempReason = sb.toString();
            final String reason = tempReason;
            // The server must accept the amount first. Only its success callback starts
            // payWithCard, with the order's card id, cost and ident string.
            RequestParams.getSender().requestAmountOrder(IdGenerator.nextLongId(), entry.serverAddress,
                    this.order.getIdent(), this.order.getCost(), "", new RequestListener() {
                        @Override
                        public void onResult(long reqId, Object r) {
                            payWithCard(order.getCardId(), order.getCost(), order.getIdent().toString(), reason);
                        }

                        @Override
                        public void onFailure(long reqId, String reason, Object data) {
                            // Any server failure exits and shows the server's reason in the
                            // card-payment error text.
                            navigator.exit();
                            navigator.showMessage(navigator.getTheme().getString(R.string.error_message__on_payment_by_card__from_server, reason));
                        }
                    });
        } else
            navigator.showMessageRes(R.string.error__no_server_connection);
    }

    private void payWithCard(String cardId, double cost, String orderId, String description) {
        // A zero cost skips the SDK entirely and goes straight to checkPaymentStatus with Success.
        if (!DoubleUtils.isZero(cost)) {
            AcquiringSdk acquiringSdk = new AcquiringSdk(TinkoffSettings.token, TinkoffSettings.terminalKey, TinkoffSettings.password);

            Card[] cardList = null;
            try {
                // Cards are listed by the profile uid. Any exception aborts with a prefixed
                // message and returns before a payment is created.
                cardList = acquiringSdk.getCardList(ClientProfile.getInstance().getUid());
            } catch (Exception error) {
                navigator.exit();
                ScreenController.getInstance().showMessage(navigator.getTheme().getString(R.string.bank_cards__get_card_list_error__prefix) + error.getMessage());
                LogUtils.logError(error);
                return;
            }

            // An empty linked-card list aborts with a message and never calls init.
            if (cardList.length == 0) {
                navigator.exit();
                ScreenController.getInstance().showMessage("Ошибка при выполнении платежа: \n" +
                        "Нет првязанных карт.\n" +
                        "Для совершения платежа привяжите хотя бы одну карту.");
                return;
            }

            // The order's card id, or the default card id when the order has none, is matched
            // case-insensitively. A linked list that lacks it aborts the payment; the first card
            // in the list is not used instead.
            String desiredCardId = StringUtils.isBlank(cardId) ? ClientProfile.getInstance().getDefcardId() : cardId;
            Card cardToUse = null;
            for (Card card : cardList) {
                if (card.getCardId().equalsIgnoreCase(desiredCardId)) {
                    cardToUse = card;
                    break;
                }
            }

            if (cardToUse == null) {
                navigator.exit();
                ScreenController.getInstance().showMessage("Ошибка при выполнении платежа: \n" +
                        "В списке привязанных карт нет карты, выбранной для оплаты заказа");
                return;
            }

            // showError only writes a debug log, so this trace appears only in debug mode.
            showError(String.format("Оплата заказа %s (%s, %.2fруб): cardId: %s", orderId, description, cost, cardToUse == null ? "NULL" : cardToUse.getCardId()));
            if (cardToUse != null) {
                // This branch returns before init, so checkPaymentStatus is not called on this
                // path; the PriceEnvelope carries the order cost, ident and card id.
                if (cardToUse.getPan().startsWith("4300")) {
                    if (cardToUse.getPan().endsWith("0777")) {//отладочная карта. Не используем для обращения к банку, но транслируем платеж через сервер, как будто всё ок
                        ServiceProxy.getInstance().post(new PriceEnvelope(order.getCost(), order.getIdent().toString(), description, cardToUse.getCardId()));
                        return;
                    }
                }
            }


            long paymentId;
            //Инициируем платеж
            try {

                // Creates the payment for the cost in rubles under the order id and uid. The
                // returned paymentId is what charge uses next.
                paymentId = acquiringSdk.init(
                        Money.ofRubles(cost),
                        orderId,
                        ClientProfile.getInstance().getUid(),
                        description,
                        navigator.getTheme().getString(R.string.payment_by_card__order_payment_title),
                        false
                );
            } catch (AcquiringSdkException error) {
                // Only API exceptions that carry an error code are inspected. Code "8" is treated
                // as Success_IsPaymentYet, which sendPaymentStatus reports as paid. Code "1051"
                // shows the no-money text. Every other error falls through to the generic message.
                if (error.getCause() instanceof AcquiringApiException) {
                    AcquiringApiException ex = (AcquiringApiException) error.getCause();


                    if (ex.getResponse() != null && ex.getResponse().getErrorCode() != null) {
                        if (ex.getResponse().getErrorCode().equalsIgnoreCase("8")) {
                            checkPaymentStatus(ResultEnvelope.ResultStatus.Success_IsPaymentYet);
                            return;
                        } else if (ex.getResponse().getErrorCode().equalsIgnoreCase("1051")) {
                            ScreenController.getInstance().showMessage("Ошибка при обработке платежа: \n" + navigator.getTheme().getString(R.string.bank_cards__card_error__no_money));
                            navigator.exit();
                            return;
                        }
                    }
                }


                ScreenController.getInstance().showMessage("Ошибка при обработке платежа: \n" + error.getMessage());
                navigator.exit();
                LogUtils.logError(error);
                return;
            }

            showError(String.format("Оплата заказа %s (%s, %.2fруб): paymentId: %d", orderId, description, cost, paymentId));
            //Отправляем запрос на проведение платежа
            try {
                // Charges the stored card through its rebill id, converted with Long.valueOf.
                acquiringSdk.charge(paymentId, Long.valueOf(cardToUse.getRebillId()));
            } catch (AcquiringSdkException error) {
                ScreenController.getInstance().showMessage("Ошибка при выполнении платежа: \n" + error.getMessage());
                navigator.exit();
                LogUtils.logError(error);
                return;
            }
        }

        // Reached after a successful charge or when the cost is zero.
        checkPaymentStatus(ResultEnvelope.ResultStatus.Success);
    }

    /**
     * Maps status onto the paid, cancelled and failed flags: Success and Success_IsPaymentYet set
     * paid, so Cancelled sends false, true, false. On success the screen exits, finishRating
     * closes it and a refresh follows. On failure refreshState schedules another check.
     */
    private void sendPaymentStatus(String sessionId, ResultEnvelope.ResultStatus status) {
        RequestParams.getSender().sendPaymentResult(IdGenerator.nextLongId(), sessionId, "tinkoff",
                order.getIdent(),
                status == ResultEnvelope.ResultStatus.Success || status == ResultEnvelope.ResultStatus.Success_IsPaymentYet,
                status == ResultEnvelope.ResultStatus.Cancelled,
                status == ResultEnvelope.ResultStatus.Failed,
                "", new RequestListener() {
                    @Override
                    public void onResult(long reqId, Object r) {
                        navigator.exit();
                        finishRating();
                        navigator.refreshState(ActiveOrderPresenter.this);
                    }

                    @Override
                    public void onFailure(long reqId, String reason, Object data) {
                        refreshState(status);
                    }
                });

    }

    private void sendOptions(Vector<CarMarker> markers) {
        ServiceProxy.getInstance().post(new VectorEnvelope(markers));
    }

    /**
     * A full refresh happens only when the order enters or leaves the in-progress group, when the
     * finished flag changes, or when the new state is Complited; otherwise an ExceptionEnvelope is
     * posted. For example, Leave to Wait posts the envelope, while Created to Leave refreshes.
     */
    private void handleOrderChange(Order2 prev, Order2 newOrder) {
        if (isInProgress(prev.getState()) != isInProgress(newOrder.getState()) ||
                prev.isFinished() != newOrder.isFinished() ||
                newOrder.getState() == OrderStatus.Complited)
            navigator.refreshState(this);

        else
            ServiceProxy.getInstance().post(new ExceptionEnvelope(this));
    }

    boolean isInProgress(OrderStatus state) {
        return state == OrderStatus.Leave ||
                state == OrderStatus.Wait ||
                state == OrderStatus.Running ||
                state == OrderStatus.Stop;
    }

    private void handleCancelResponse(CommandResult result) {
        // navigator.exit runs before any branch, so the loading indication ends whatever the
        // result.
        try {
            navigator.exit();
            if (result.hasError) {
                if (RequestParams.isNoServerAddress(result.errorMessage))
                    navigator.showMessageRes(R.string.active_order__cancel__error__server_not_set);
                else if (RequestParams.isSocketTimeout(result.errorMessage))
                    navigator.showMessageRes(R.string.active_order__cancel__server_not_return_result_for_query__by_timeout);
                else
                    navigator.showMessage(result.errorMessage);
            } else {
                // On success the reply's reasons vector is stored as is and then extended with the
                // "other reason" item. hasCustomReason and cancelRequested let hasState and
                // onRefresh show the list.
                ReasonsResponse r = ReasonsResponse.of(result.payload);
                if (r.isError())
                    navigator.showMessage(r.getMessage());
                else {
                    this.cancelReasons = r.reasons;
                    this.cancelReasons.add(new LabeledItem(navigator.getTheme().getString(R.string.active_order__cancel__other_reason)));
                    this.hasCustomReason = true;
                    cancelRequested = true;
                    navigator.refreshState(this);
                }
            }
        } catch (Throwable e) {
            // Any throwable, including a parse failure, exits again and shows the exception
            // message.
            navigator.exit();
            navigator.showMessage(e.getMessage());
            LogUtils.logError(e);
        }
    }

    private void ensureState() {
        if (AppConfig.positionSaved) ServiceProxy.getInstance().clearAll();
    }

    /**
     * Does nothing without a cached server address. Otherwise it records retries as pendingCode
     * (which sendConfirmation later sends) together with the text, and posts envelope 50 with the
     * trip.
     */
    public void requestCancelWithCode(int retries, String text) {
        CachedInstance ci = ServiceProxy.getInstance().fetchEntryById(this.order.getIdent());
        Trip de = this.order.getIdent();
        if (ci != null && !StringUtils.isBlank(ci.serverAddress)) {
            hasPendingRequest = true;
            pendingCode = retries;
            pendingText = text;
            ServiceProxy.getInstance().post(new Envelope(50, de));
        }
    }

    /**
     * Tries three routes in turn: the cached server address; otherwise pendingPaymentId, pinged
     * first and then reported; otherwise a retry in five seconds. A failed ping clears
     * pendingPaymentId, so the next attempt goes straight to the retry route.
     */
    private void checkPaymentStatus(ResultEnvelope.ResultStatus status) {
        navigator.unregisterListener();

        CachedInstance cachedInstance = InstanceCache.getInstance().fetchInstance(order.getIdent(), null);
        if (cachedInstance != null && !StringUtils.isBlank(cachedInstance.serverAddress))
            sendPaymentStatus(cachedInstance.serverAddress, status);
        else if (!StringUtils.isBlank(pendingPaymentId))
            RequestParams.getSender().sendPing(IdGenerator.nextLongId(), pendingPaymentId, new RequestListener() {
                @Override
                public void onResult(long reqId, Object r) {
                    sendPaymentStatus(pendingPaymentId, status);
                }

                @Override
                public void onFailure(long reqId, String reason, Object data) {
                    pendingPaymentId = "";
                    refreshState(status);
                }
            });
        else
            refreshState(status);
    }

    // Повторная проверка статуса платежа через 5 секунд, пока экран открыт
    private void refreshState(ResultEnvelope.ResultStatus status) {
        // Each failure schedules one more task, so retries chain until a report succeeds. The
        // check finds any ActiveOrderPresenter in the navigator, not necessarily this instance.
        TaskScheduler.getInstance().schedule(new BaseTask() {
            @Override
            public int getInterval() {
                return 5000;
            }

            @Override
            protected void doRun() {
                if (navigator.findStateOfType(ActiveOrderPresenter.class) != null) {
                    checkPaymentStatus(status);
                }
            }
        });
    }

    /**
     * Writes only to the debug log, and only when the theme is in debug mode.
     */
    private void showError(String s) {
        if (AppConfig.isDebugMode(navigator.getTheme()))
            LogUtils.logDebugIfEnabled(s);
    }

    public void setTip(float v) {
        // The float is truncated toward zero, so 4.7 becomes score 4. A score of 0 sets
        // allowScore, which makes finishRating skip sending the score. The order is then saved to
        // the cache.
        int value = Double.valueOf(v).intValue();
        this.order.score = value;
        this.order.setAllowScore(value == 0);
        OrdersCache.getInstance().saveOrder(this.order);
    }

    public void submitRating(CarInfo info) {
        // The id is kept in lastRequestId, and the rating carries the driver's id and crc from the
        // CarInfo.
        lastRequestId = IdGenerator.nextLongId();
        ServiceProxy.getInstance().sendRating(this.lastRequestId, this.order.getIdent(), info.driverId, info.driverCrc);
    }

    public void openChat(Order2 order) {
        this.order = order;
        navigator.refreshState(this);
    }

    /**
     * Sends requestItemNote with id 0 to the cached server. Both callbacks are empty, so the
     * outcome is not acted on here.
     */
    public void openChatById(Trip trip) {
        CachedInstance entry = ServiceProxy.getInstance().fetchEntryById(trip);
        if (entry != null && !StringUtils.isBlank(entry.serverAddress)) {
            RequestParams.getSender().requestItemNote(0, trip, entry.serverAddress, new RequestListener() {
                @Override
                public void onResult(long s, Object o) {

                }

                @Override
                public void onFailure(long s, String s1, Object o) {

                }
            });
        }
    }

    public void selectCancelReason(Item reason) {
        // Running or finished orders cannot be cancelled. Otherwise the reason is linked to the
        // order and envelope 17 is posted.
        if (OrderNotifications.isRunningOrDone(this.order.getState()))
            navigator.showMessageRes(R.string.active_order__error__cancel_active_order);
        else {
            ServiceProxy.getInstance().linkObject(order, reason);
            ServiceProxy.getInstance().post(new Envelope(17));
        }
    }

    /**
     * Shows a busy message and asks for the entry status. The code 10 reply matching
     * reasonRequestId opens EditOrderScreen on success.
     */
    public void showMessage(String message) {
        navigator.showBusy(message);
        reasonRequestId = IdGenerator.nextLongId();
        ServiceProxy.getInstance().updateEntryStatus(reasonRequestId, this.order.getIdent());
    }

    @Override
    protected void handleMessage(Envelope m) {
        // Cases that do not return fall through to super.handleMessage at the end, so the base
        // class sees those envelopes too.
        switch (m.code) {
            case 10:
                CommandResult r = (CommandResult) m;
                // A matching reasonRequestId returns without reaching the base handler. An error
                // is reposted as envelope 9 with the error message.
                if (r.commandId == reasonRequestId) {
                    navigator.exit();
                    if (!r.hasError) {
                        navigator.pushStateAndNotify(new EditOrderScreen(navigator, this, this.order), true);
                    } else
                        ServiceProxy.getInstance().post(new Envelope(9, r.errorMessage));
                    return;
                } else if (r.commandId == loadRequestId)
                    handleCancelResponse(r);
                break;
            case 12:
                // Closes the screen when the payload trip list contains this order's ident; a null
                // or empty list is ignored.
                Vector<Trip> items = (Vector<Trip>) m.payload;
                if (items != null && items.size() > 0) {
                    if (items.contains(this.order.getIdent())) {
                        closeScreen();
                        return;
                    }
                }
                break;
            case 37:
                // The payload maps car ids to CarInfo. A matching car updates both the crew's
                // position and crewPosition. A missing car nulls crewPosition but keeps
                // crew.position. Nothing happens without a crew.
                HashMap<String, CarInfo> list = (HashMap<String, CarInfo>) m.payload;
                if (this.order.getCrew() != null) {
                    if (list.containsKey(this.order.getCrew().carId)) {
                        CarInfo newPosition = list.get(this.order.getCrew().carId);
                        crewPosition = this.order.getCrew().position = newPosition.position;
                        ServiceProxy.getInstance().post(new ItemEnvelope(newPosition));
                    } else
                        crewPosition = null;
                }
                break;
            case 65:
                // The screen exits, then the inner status goes through the same reporting path as
                // a direct payment.
                navigator.exit();
                ResultEnvelope e = (ResultEnvelope) m;
                checkPaymentStatus(e.getInner());
                break;
            case 36:
                navigator.refreshState(this);
                break;
            case 16:
                SessionEnvelope e3 = (SessionEnvelope) m;
                OrderUpdate request = e3.request;
                EditOrderScreen edit = (EditOrderScreen) this.navigator.findStateOfType(EditOrderScreen.class);
                // An open edit screen for the same trip is closed when the order has changed.
                if (edit != null && request != null) {
                    Order2 tmp = edit.order;
                    if (tmp.getIdent().matches(request.trip) && OrderNotifications.isOrderChanged(tmp, this.order)) {
                        navigator.removeAndRestore(edit);
                    }
                }
                // A removed order is deleted from OrdersCache and the screen is closed; nothing
                // after this runs.
                if (request != null && request.isRemoved()) {
                    OrdersCache.getInstance().deleteOrder(request.trip);
                    navigator.removeAndRestore(this);
                    return;
                } else if (request != null) {
                    OrderStatus newState = OrderNotifications.getStateByCode(request.newState);
                    Order2 newOrder = request.order;
                    OrderStatus prevState = this.order.getState();
                    Order2 prevOrder = this.order;
                    // The field is replaced before the checks below, so they test the incoming
                    // order.
                    this.order = newOrder;
                    // Once the previous order was finished, the new one is kept finished and
                    // inherits its bonus flag and costs. Returning here skips the markers, driver
                    // info and cancel-code steps.
                    if (prevOrder.isFinished()) {
                        if (!this.order.isFinished()) {
                            this.order.setFinished(true);

                            this.order.setHasBonusDiscount(prevOrder.hasBonusDiscount());
                            this.order.setCostWithoutBonuses(prevOrder.getCostWithoutBonuses());
                            if (prevOrder.hasBonusDiscount()) {
                                this.order.setBonusFullCost(prevOrder.getCostWithoutBonuses());
                                this.order.setHasBonusDiscount(true);
                            }
                        }
                        return;
                    } else if (this.order.getState() == OrderStatus.Canceled) {
                        if (edit != null)
                            navigator.removeAndRestore(edit);
                        closeScreen();
                        navigator.showMessageRes(R.string.order_canceled);
                        return;
                    } else if (prevState != newState) {
                        if (edit != null)
                            navigator.removeAndRestore(edit);
                        handleOrderChange(prevOrder, newOrder);
                        if (newState == OrderStatus.Wait)
                            ServiceProxy.getInstance().post(new Bounds(0,
                                    R.string.active_order__extra_message__car_wait,
                                    R.string.active_order__extra_message__car_wait__prompt,
                                    R.string.active_order__extra_message__car_wait__close));
                    } else if (edit != null)
                        return;
                }
                // Markers are sent only when positionSaved is not set and the order is past
                // Created.
                if (e3.items != null && !AppConfig.positionSaved) {
                    if (this.order.state != OrderStatus.Created)
                        sendOptions(e3.items);
                }
                if (e3.owner != null)
                    sendDriverInfo(e3.owner);
                // Only with positionSaved set, a ready flag and matching details does the
                // envelope's retries and message start requestCancelWithCode.
                if (AppConfig.positionSaved && e3.ready && this.order.getIdent().matches(e3.details)) {
                    requestCancelWithCode(e3.retries, e3.message);
                }
                break;
            case 17:
                // Only a TimedEnvelope is handled: flag true closes the screen, false reposts its
                // text as envelope 9.
                if (m instanceof TimedEnvelope) {
                    TimedEnvelope e2c = (TimedEnvelope) m;
                    if (e2c.flag)
                        closeScreen();
                    else
                        ServiceProxy.getInstance().post(new Envelope(9, e2c.text));
                }
                break;

            case 13:
                // Scans the list for this order's ident and stops at the first match.
                List<Order> orderList = (List<Order>) m.payload;
                for (Order o : orderList) {
                    if (o.getIdent().matches(this.order.getIdent())) {
                        Order2 old = this.order;
                        // A newly finished order is updated in place, not replaced: the finished
                        // flag, cost and bonus fields are copied, then it is saved and onRefresh
                        // runs. Any finished match returns.
                        if (o.isFinished()) {
                            if (!this.order.isFinished()) {
                                this.order.setFinished(true);
                                this.order.setHasBonusDiscount(o.hasBonusDiscount());
                                this.order.setCostWithoutBonuses(o.getCostWithoutBonuses());
                                this.order.setCost(o.getCost());
                                if (o.hasBonusDiscount()) {
                                    this.order.setBonusFullCost(o.getCostWithoutBonuses());
                                    this.order.setHasBonusDiscount(true);
                                }
                                OrdersCache.getInstance().saveOrder(this.order);
                                onRefresh();
                            }
                            return;
                        }
                        // The matching element must be an Order2 for this cast to succeed.
                        this.order = (Order2) o;
                        handleOrderChange(old, this.order);
                        if (old.getState() != o.getState()) {
                            if (o.getState() == OrderStatus.Wait)
                                ServiceProxy.getInstance().post(new Bounds(0,
                                        R.string.active_order__extra_message__car_wait,
                                        R.string.active_order__extra_message__car_wait__prompt,
                                        R.string.active_order__extra_message__car_wait__close));
                        }
                        break;
                    }
                }
        }
        super.handleMessage(m);
    }

    /**
     * Returns false only when no server address is cached; true means the request was sent, not
     * accepted. Without positionSaved the option index is 0, the money value is 0 and there is no
     * bonus.
     */
    public boolean updateCost(Trip trip, int selectedOptionIndex, PriceList priceList) {
        boolean result = true;
        CachedInstance ci = ServiceProxy.getInstance().fetchEntryById(trip);
        if (ci != null && !StringUtils.isBlank(ci.serverAddress)) {
            priceList.selectIndex(selectedOptionIndex);
            int priceOptionIndex = 0;
            double value = 0;
            boolean hasBonus = false;
            if (AppConfig.positionSaved) {
                hasBonus = priceList.hasBonus();
                priceOptionIndex = priceList.findPriceIndex(priceList.getSelectedPrice().getFormattedValue());
                value = priceList.toMoney(priceOptionIndex);
            }
            // Both formatted strings come from the price selected just above by selectIndex.
            String serverCost = priceList.getSelectedPrice().getFormattedValueAfter(value);
            String selectedPrice = priceList.getSelectedPrice().getFormattedValue();
            RequestParams.getSender().requestDetailedOrder(0, trip, serverCost, selectedPrice, hasBonus, priceOptionIndex, value, ci.serverAddress, new RequestListener() {
                @Override
                public void onResult(long reqNumber, Object response) {
                    try {
                        JsonResponse jr = JsonResponse.from(response);
                        if (jr.isError())
                            navigator.showMessage("Ошибка при изменении стоимости:" + "\n" + jr.getMessage());
                        else
                            OrdersCache.getInstance().saveContent(trip, priceList);
                    } catch (IllegalArgumentException ex) {
                        LogUtils.logError(ex);
                        navigator.showMessage("Ошибка при изменении стоимости:" + "\n" + ex.getMessage());
                    }
                }

                @Override
                public void onFailure(long reqId, String failureReason, Object data) {
                    navigator.showMessage("Ошибка при изменении стоимости:" + "\n" + failureReason);
                }
            });
        } else {
            result = false;
            navigator.showMessageRes(R.string.error__no_server_connection);
        }
        return result;
    }

    private void sendDriverInfo(CarInfo owner) {
        // Posts the driver's CarInfo in the same envelope type that code 37 uses for car
        // positions.
        ServiceProxy.getInstance().post(new ItemEnvelope(owner));
    }

}
