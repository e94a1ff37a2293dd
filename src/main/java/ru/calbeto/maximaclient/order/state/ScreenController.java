/*
 * Keeps the app's navigation stack of Screen objects, linked through each screen's parent field
 * with current as the top. It moves through that stack as navigation codes, service messages and
 * back presses arrive. init creates one instance, getInstance reads it, and its constructor picks
 * a start screen from the cached orders. Most changes rewrite current and then call
 * onStateChanged, which clears the busy indicator and posts an envelope to ServiceProxy. Entering
 * a new top goes through activateState, which drops Light screens below it, enters it and
 * refreshes it. attachService registers the service with every stacked screen and hooks up the
 * dispatcher that feeds handleMessage.
 */
package ru.calbeto.maximaclient.order.state;

import android.content.Context;

import java.util.Vector;

import ru.calbeto.util.StringUtils;
import ru.calbeto.maximaclient.adapter.SavedAddressItem;
import ru.calbeto.maximaclient.response.InvitationResponse;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.OrderNotifications;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.db.OrdersCache;
import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.Dispatcher;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.FlaggedText;
import ru.calbeto.maximaclient.event.CountEnvelope;
import ru.calbeto.maximaclient.notice.Notice;
import ru.calbeto.maximaclient.fragments.OrderStatus;
import ru.calbeto.maximaclient.activeorder.AboutScreen;
import ru.calbeto.maximaclient.activeorder.ActivationScreen;
import ru.calbeto.maximaclient.activeorder.ActiveOrderPresenter;
import ru.calbeto.maximaclient.activeorder.DebugScreen;
import ru.calbeto.maximaclient.activeorder.FavoritesScreen;
import ru.calbeto.maximaclient.activeorder.ForDriversScreen;
import ru.calbeto.maximaclient.activeorder.HistoryScreen;
import ru.calbeto.maximaclient.activeorder.MainScreen;
import ru.calbeto.maximaclient.activeorder.PaymentCardsScreen;
import ru.calbeto.maximaclient.activeorder.PlaceholderScreen;
import ru.calbeto.maximaclient.activeorder.ReferencesScreen;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.activeorder.ServiceDeskScreen;
import ru.calbeto.maximaclient.activeorder.SettingsScreen;
import ru.calbeto.maximaclient.activeorder.SupportScreen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.maximaclient.util.net.IdGenerator;

public class ScreenController {
    private final Context context;

    /**
     * True while a busy indicator shown by showBusy is up; exit and the change handling reset it
     * and send the hide flag.
     */
    boolean busy = false;
    /**
     * Top of the screen stack; the rest is reached by following parent links until null.
     */
    Screen current;
    /**
     * Id of the last references request; handleMessage ignores any CommandResult with a different
     * commandId.
     */
    long requestId = 0;
    /**
     * Receives service envelopes once attachService registers it, forwarding each one to
     * handleMessage.
     */
    Dispatcher listener;

    public ScreenController(Context anContext) {
        this.context = anContext;
        listener = new Dispatcher() {
            @Override
            public void handle(Envelope msg) {
                handleMessage(msg);
            }
        };

        // Only assigns the start screen; nothing is entered here, and ensureState later activates
        // it.
        restoreState();
    }

    /**
     * Set once by init under lock; getInstance returns null until init has run.
     */
    static volatile ScreenController instance;
    static volatile Object lock = new Object();

    public static ScreenController getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the controller; later calls keep it and ignore their context.
     */
    public static void init(Context anContext) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ScreenController(anContext);
            }
        }
    }

    //region State handling

    private void onStateChanged(Screen from, Screen to){
        // Always runs the full change handling, including clearing the busy indicator.
        applyStateChange(from, to, true);
    }

    /**
     * param decides whether the busy indicator is cleared, and pushStateAndNotify passes its
     * caller's flag through here. The envelope is posted on every change. Resources are released
     * only when a DebugScreen is left or entered and the move is neither to FavoritesScreen nor to
     * or from ServiceDeskScreen. For example, DebugScreen to MainScreen releases them, while
     * DebugScreen to ServiceDeskScreen does not.
     */
    private void applyStateChange(Screen from, Screen to, boolean param) {
        if (param) {
            busy = false;
            ServiceProxy.getInstance().sendFlagged(new FlaggedText(false));
        }

        Envelope obj = new Envelope(42);
        ServiceProxy.getInstance().addObject(obj);

        if ((from instanceof DebugScreen || to instanceof DebugScreen) &&
                !(to instanceof FavoritesScreen) &&
                !(from instanceof ServiceDeskScreen) &&
                !(to instanceof ServiceDeskScreen))
        {
            ServiceProxy.getInstance().releaseResources();
        }
    }

    /**
     * Acts on code 10 command results and code 14 order updates; any other code is ignored.
     */
    private void handleMessage(Envelope obj){
        switch(obj.code){
            case 10:
                CommandResult res = (CommandResult)obj;
                // Results for other requests are dropped before exit, so the busy indicator stays
                // up for the pending request.
                if (res.commandId != requestId) {
                    return;
                }

                exit();

                if (!res.hasError) {
                    // A result without a transport error can still carry an error in the response
                    // body, which is shown as a message.
                    InvitationResponse response = InvitationResponse.fromObject(res.payload);
                    if (response.isError()) {
                        showMessage(response.getMessage());
                    } else {
                        // Passes false because exit above has already cleared the busy indicator.
                        ScreenController.getInstance().pushStateAndNotify(new ReferencesScreen(this, current, response.promo, response.inviting, response.invited), false);
                    }
                } else {
                    showMessage(res.errorMessage);
                }
                break;
            case 14:
                // The payload's first element is taken as the updated order.
                Screen orderState = findStateOfType(ActiveOrderPresenter.class);
                Vector<?> o = (Vector)obj.payload;
                Order2 order = (Order2)o.elementAt(0);

                // Without a presenter in the stack, only an unfinished order opens one over the
                // current top; finished orders are ignored.
                if (orderState == null) {
                    if(!order.isFinished()) {
                        setCurrent(new ActiveOrderPresenter(this, onRefresh(), order));
                    }
                } else {
                    ActiveOrderPresenter presenter = (ActiveOrderPresenter) orderState;
                    // An existing presenter gets the order only when OrderNotifications reports a
                    // change against its current params.
                    if (OrderNotifications.isOrderChanged(presenter.requestParams(), order)) {
                        presenter.openChat(order);
                    }

                }
                break;
        }
    }

    /**
     * next is not linked to the old top here, so it keeps whatever parent it was built with. The
     * change handling runs before next is entered, so the busy indicator is cleared first.
     */
    public final void setCurrent(Screen next){
        Screen was = current;
        current = next;
        onStateChanged(was, current);
        activateState(current);
    }

    /**
     * The type must be in the stack, because find.parent is read below; callers check with
     * containsState first. find is moved above the old top, then becomes current without being
     * entered again.
     */
    private void bringToFront(Class<?> state) {
        removeLightStates();

        Screen find = findStateOfType(state);
        // When find is already the top, no relinking happens; moveAboveCurrent would otherwise
        // make it its own parent.
        if (current != find)
            moveAboveCurrent(find);

        Screen was = current;
        current = find;
        onStateChanged(was, current);
    }

    /**
     * Unlinks a screen below the top from its place and links it above the top, keeping every
     * other screen in the stack.
     */
    private void moveAboveCurrent(Screen find) {
        // Walks down from the top to the screen just above find and splices find out by giving
        // that screen find's parent. Example: with stack A over B over C and A on top, moving C
        // sets B.parent to C.parent and then C.parent to A, giving C over A over B.
        for (Screen place = current; place != null; place = place.parent) {
            if (place.parent == find) {
                place.parent = find.parent;
                break;
            }
        }
        find.parent = current;
    }

    /**
     * Order matters: Light screens below the top are cleared, then enter and onStop run on state,
     * and only then is the top refreshed.
     */
    private final void activateState(Screen state){
        removeLightStates();

        state.enter();
        state.onStop();
        notifyCurrent();
    }

    private boolean isAllowedCode(int code) {
        return ScreenCodes.codes.contains(code);
    }

    /**
     * Starts from a DebugScreen, then replaces it based on the cached active orders; every choice
     * below has a null parent, so the stack holds exactly one screen.
     */
    private final void restoreState() {
        current = new DebugScreen(this, null);

        Vector<Order> orders = OrdersCache.getInstance().getOrders(true);

        if (orders != null) {
            // Iterates backward so indexes stay valid while elements are removed.
            for (int i = orders.size() - 1; i >= 0; i--) {
                Order order = orders.elementAt(i);
                // A finished order is kept only when it was paid by card and its state is still
                // Running; every other finished order is removed.
                if (order.isFinished() && (!order.isPaidByCard() || order.getState() != OrderStatus.Running)) {
                    orders.removeElementAt(i);
                }
            }
        }

        // With no order left, ActivationScreen is chosen only when positionSaved is set and the
        // profile is not registered.
        if (orders == null || orders.size() == 0) {
            if (AppConfig.positionSaved && !ClientProfile.getInstance().isRegistered()) {
                current = new ActivationScreen(this, null);
            } else {
                current = new DebugScreen(this, null);
            }
        } else {
            // positionSaved picks the first remaining order, otherwise the last.
            if (AppConfig.positionSaved) {
                current = new ActiveOrderPresenter(this, null, (Order2)orders.elementAt(0));
            } else {
                current = new ActiveOrderPresenter(this, null, (Order2)orders.lastElement());
            }
        }
    }

    private boolean hasState() {
        return current != null;
    }

    /**
     * The top itself is never removed, even when it is Light. After a Light screen is unlinked,
     * parentState stays put so the screen now under it is checked next; otherwise the walk moves
     * one step down. Example: top T over Light L1 and Light L2 over M leaves T over M, with L1 and
     * L2 exited.
     */
    private final void removeLightStates(){
        Screen parentState = current;
        Screen state = parentState == null ? null : parentState.parent;
        while (state != null) {
            if (state.getTheme() == ScreenLevel.Light){
                parentState.parent = state.parent;

                state.exit();
            } else {
                parentState = parentState.parent;
            }
            state = parentState == null ? null : parentState.parent;
        }
    }

    private void notifyCurrent(){
        refreshState(current);
    }

    /**
     * Searches from the top downward and returns the nearest instance; hint is not read.
     */
    public final Screen findState(Class<?> type, Object hint){
        for (Screen st = current; st != null; st = st.parent) {
            if (type.isInstance(st))
                return st;
        }
        return null;
    }

    /**
     * Queues the position for the service; onMapCenterChanged posts the same kind of envelope.
     */
    public void onLocationChanged(double latitude, double longitude) {
        CountEnvelope obj = new CountEnvelope(2, new GeoPoint2(latitude, longitude));
        ServiceProxy.getInstance().addObject(obj);
    }

    /**
     * Needs a non-empty stack. When type differs from the top screen's code, the top is only
     * refreshed and progress is dropped.
     */
    public void updateProgress(int type, int progress) {
        if(current.getCode() != type) {
            refreshState(current);
            return;
        }
        current.canHandle(progress);
    }

    /**
     * Does nothing without a service-desk address. A new ServiceDeskScreen is pushed only for non-empty
     * data. One with no messages is replaced, otherwise it gets the replies and is made current.
     */
    public void showItems(int type, Vector<NewsItem> data) {

        if (StringUtils.isBlank(AppConfig.serviceDeskUrl)) {
            return;
        }

        ServiceDeskScreen state = (ServiceDeskScreen)findStateOfType(ServiceDeskScreen.class);
        if (state == null) {
            if (data != null && data.size() > 0) {
                pushStateAndNotify(new ServiceDeskScreen(this, onRefresh(), type, data), true);
            }
        } else {
            if (state.getMessages() == null) {
                // A screen without messages is discarded, and a fresh one is pushed with data even
                // when data is null or empty.
                removeState(state);
                pushStateAndNotify(new ServiceDeskScreen(this, onRefresh(), type, data), true);
            } else {
                state.addReplies(type, data);
                // Relinks the screen above the top first, because setCurrent does not link it;
                // otherwise the screens above it would fall off the stack.
                if (state != current)
                    moveAboveCurrent(state);
                setCurrent(state);
            }
        }
    }

    /**
     * If the top matches, only the top is popped (current becomes null when it had no parent),
     * even when matching screens lie further down. Otherwise every matching screen below is
     * unlinked and exited, with the top and the busy indicator left untouched.
     */
    public final void removeStatesOfType(Class<?> type){
        if (type.isInstance(current)) {
            Screen parent = current;
            current.exit();
            current = current.parent;
            onStateChanged(parent, current);
        } else {
            Screen parent = current;
            Screen state = parent == null ? null : parent.parent;
            while (state != null) {
                if (type.isInstance(state)){
                    parent.parent = state.parent;
                    state.exit();
                } else {
                    parent = parent.parent;
                }
                state = parent == null ? null : parent.parent;
            }
        }
    }
    //endregion

    public void showMessage(String message) {
        Envelope env = new Envelope(9, message);
        ServiceProxy.getInstance().addObject(env);
    }

    public void openChatById(Trip trip) {
        // Any cached order, finished ones too; one the cache doesn't hold opens nothing.
        OrdersCache ordersCache = OrdersCache.getInstance();
        Order2 order = (Order2)ordersCache.getOrder(trip, false);
        if (order == null)
            return;
        // current is read after the removal, so the new presenter is built over the reduced stack.
        removeStatesOfType(ActiveOrderPresenter.class);
        setCurrent(new ActiveOrderPresenter(this, current, order));
    }

    public void openChat(Order2 order) {
        // Only the top DebugScreen is removed when one is on top; otherwise every DebugScreen
        // below is unlinked.
        removeStatesOfType(DebugScreen.class);
        setCurrent(new ActiveOrderPresenter(this, current, order));
    }

    /**
     * Unlike setCurrent, next is entered before the change handling runs, and applyAction decides
     * whether the busy indicator is cleared.
     */
    public final void pushStateAndNotify(Screen next, boolean applyAction) {
        Screen previous = current;
        current = next;
        activateState(current);
        applyStateChange(previous, next, applyAction);
    }

    public void handleNotice(Notice obj) {
        ServiceProxy.getInstance().addNotice(obj);
    }

    /**
     * Registers the service with every screen from the top down, then subscribes the dispatcher so
     * service envelopes reach handleMessage.
     */
    public void attachService(MaximaClientService anTarget){
        Screen state = current;
        while(state != null){
            state.registerListener(anTarget);
            state = state.parent;
        }

        anTarget.addDispatcher(listener);
    }

    /**
     * Returns true only for codes listed in ScreenCodes; every other code gives false.
     */
    public boolean canHandle(int progress) {
        if (isAllowedCode(progress)){
            return true;
        }
        if (!hasState()){
            return false;
        }
        return false;
    }

    final boolean containsState(Screen from, Class<?> type){
        for (Screen st = from; st != null; st = st.parent) {
            if (type.isInstance(st))
                return true;
        }
        return false;
    }

    public final Screen findStateOfType(Class<?> type) {
        return findState(type, null);
    }

    /**
     * With an empty stack, code 3 pushes a DebugScreen, since no presenter or activation screen
     * can be found; otherwise the top is entered and refreshed again.
     */
    public final void ensureState(){
        if(!hasState()) {
            canHandleOwn(3);
        } else {
            activateState(current);
        }
    }

    public void onMapCenterChanged(double latitude, double longitude) {
        CountEnvelope obj = new CountEnvelope(2, new GeoPoint2(latitude, longitude));
        ServiceProxy.getInstance().addObject(obj);
    }

    /**
     * Codes outside ScreenCodes go to the top screen's canHandle. Listed codes push or reorder
     * screens directly, and the top is entered once through activateState only when pushed is set.
     * Most cases remove older screens of the same type first and do nothing when one is already on
     * top.
     */
    public void canHandleOwn(int progress) {
        boolean pushed = false;
        if (isAllowedCode(progress)){
            switch(progress){
                case 2:
                    // While an ActivationScreen is anywhere in the stack, another one is refused
                    // with a message.
                    if (containsState(current, ActivationScreen.class)){
                        Envelope obj = new Envelope(9, context.getString(R.string.complite_register_process_first));
                        ServiceProxy.getInstance().addObject(obj);
                        return;
                    }

                    Screen beforeActivation = current;
                    current = new ActivationScreen(this, current);
                    onStateChanged(beforeActivation, current);
                    pushed = true;
                    break;
                case 3:
                    // Code 3 is refused during activation. When a presenter is on top or in the
                    // stack, nothing is pushed, pushed stays false and the top is not entered
                    // again.
                    if (!(current instanceof ActivationScreen) && !containsState(current, ActivationScreen.class)){
                        boolean needBringToFront = false;
                        if(!(current instanceof ActiveOrderPresenter) && findStateOfType(ActiveOrderPresenter.class) == null) {
                            if (containsState(current, ActiveOrderPresenter.class)) {
                                bringToFront(ActiveOrderPresenter.class);
                                needBringToFront = true;
                            }

                            if (!needBringToFront) {
                                Screen previous = current;
                                current = new DebugScreen(this, current);
                                onStateChanged(previous, current);
                            }
                            pushed = true;
                        }
                    } else {
                        showMessageRes(R.string.complite_register_process_first);
                        return;
                    }
                    break;
                case 8:
                    if(!(current instanceof MainScreen)) {
                        removeStatesOfType(MainScreen.class);

                        Screen iPreCurrent = current;
                        current = new MainScreen(this, current);
                        onStateChanged(iPreCurrent, current);
                        pushed = true;
                    }
                    break;
                case 5:
                    if(!(current instanceof SettingsScreen)){
                        removeStatesOfType(SettingsScreen.class);

                        Screen iPreCurrent = current;
                        current = new SettingsScreen(this, current);
                        onStateChanged(iPreCurrent, current);
                        pushed = true;
                    }
                    break;
                case 7:
                    if(!(current instanceof SupportScreen)){
                        removeStatesOfType(SupportScreen.class);

                        Screen iPreCurrent = current;
                        current = new SupportScreen(this, current);
                        onStateChanged(iPreCurrent, current);
                        pushed = true;
                    }
                    break;
                case 9:
                    if(!(current instanceof AboutScreen)){
                        removeStatesOfType(AboutScreen.class);

                        Screen iLocalCurrent1 = current;
                        current = new AboutScreen(this, current);
                        onStateChanged(iLocalCurrent1, current);
                        pushed = true;
                    }
                    break;
                case 11:
                    if(!(current instanceof ForDriversScreen)){
                        removeStatesOfType(ForDriversScreen.class);
                        Screen iPreCurrent = current;
                        current = new ForDriversScreen(this, current);
                        onStateChanged(iPreCurrent, current);
                        pushed = true;
                    }
                    break;
                case 10:
                    removeStatesOfType(DebugScreen.class);
                    // The presenter is brought forward only when fewer than two active orders are
                    // cached; for example, one order with a presenter in the stack moves that
                    // presenter to the top.
                    if (containsState(current, ActiveOrderPresenter.class) && OrdersCache.getInstance().getOrders(true).size() < 2) {
                        bringToFront(ActiveOrderPresenter.class);
                    } else if (!(current instanceof HistoryScreen)) {
                        // Without a presenter, or with several active orders, the list of current orders is shown instead.
                        removeStatesOfType(HistoryScreen.class);
                        Screen previous = current;
                        current = new HistoryScreen(this, current);
                        onStateChanged(previous, current);
                    }
                    // Set in every branch, so the top is entered again even when it already was a
                    // HistoryScreen.
                    pushed = true;
                    break;
                default:
                    pushed = true;
                    break;
            }
            if (pushed) {
                activateState(current);
            }
        } else {
            // Requires a screen on the stack.
            current.canHandle(progress);
        }
    }

    public void showError(String text) {
        Envelope env = new Envelope(2, text);
        ServiceProxy.getInstance().addObject(env);
    }

    /**
     * A null state means refresh whatever is on top; any screen other than the top is ignored.
     */
    public void refreshState(Screen state) {
        if (current != null && (current == state || state == null)) {
            current.onRefresh();
        }
    }

    /**
     * Nulling current first makes the change handling see no previous screen; the old screens are
     * dropped without exit calls.
     */
    public void clearStates() {
        current = null;
        setCurrent(new ActivationScreen(this, null));
    }

    /**
     * A busy indicator that is already up is hidden before the new message is shown, so the
     * service gets a hide before each new show.
     */
    public void showBusy(String message) {
        if (busy) {
            ServiceProxy.getInstance().sendFlagged(new FlaggedText(false));
        }
        busy = true;
        ServiceProxy.getInstance().sendFlagged(new FlaggedText(true, message));
    }

    /**
     * Returns true only when the top was removed. Removing a lower screen, or not finding it,
     * gives false. Removing the top neither runs the change handling nor enters the new top;
     * removeAndRestore does that.
     */
    public boolean removeState(Screen selection) {
        if (selection != this.current) {
            Screen place = current;
            Screen state = place == null ? null : place.parent;
            while (state != null) {
                if (selection == state) {
                    place.parent = state.parent;
                    state.exit();

                    return false;
                }
                place = place.parent;
                state = place == null ? null : place.parent;
            }
        } else {
            Screen was = current;
            current.exit();
            current = current.parent;

            return true;
        }
        return false;
    }

    public void showMessageRes(int id) {
        showMessage(context.getString(id));
    }

    public void requestUpdate() {
        CountEnvelope obj = new CountEnvelope(1);
        ServiceProxy.getInstance().addObject(obj);
    }

    /**
     * Only a removed top triggers the follow-up. An emptied stack gets a fresh DebugScreen entered
     * by hand, then the change handling runs and the new top is refreshed.
     */
    public void removeAndRestore(Screen selection){
        Screen was = current;
        if (removeState(selection)){
            if(current == null) {
                current = new DebugScreen(this, null);
                current.enter();
                current.onStop();
            }

            onStateChanged(was, current);
            notifyCurrent();
        }
    }

    public void showToastRes(int id) {
        showMessage(context.getString(id));
    }

    public void enter() {
        // Requires a non-empty stack.
        current.onPause();
    }

    public void showStringRes(int id) {
        // Resolves the string through the context returned by getTheme and shows it as busy text.
        showBusy(getTheme().getString(id));
    }

    /**
     * The top may consume the back press first. Otherwise the top is popped and the screen below
     * gets onStop. A bottom HistoryScreen is replaced by a DebugScreen when positionSaved is off
     * or no active order is cached. Returns false when nothing handled the press.
     */
    public boolean onPause() {
        if (current != null) {
            if (current.onBackPressed()) {
                notifyCurrent();
                return true;
            }

            if (current.parent != null) {
                current.exit();
                Screen was = current;
                current = current.parent;
                current.onStop();

                onStateChanged(was, current);
                notifyCurrent();
                return true;
            }

            if (current instanceof HistoryScreen && (!AppConfig.positionSaved || (OrdersCache.getInstance().getOrders(true) != null && OrdersCache.getInstance().getOrders(true).size() == 0))) {
                setCurrent(new DebugScreen(this, null));
                return true;
            }
        }

        return false;
    }

    public Context getTheme() {
        return context;
    }

    /**
     * Returns the top screen, the same value the other pushes read from current.
     */
    public Screen onRefresh() {
        return current;
    }

    public void onBackPressed() {
        Envelope env = new Envelope(39);
        ServiceProxy.getInstance().addObject(env);
    }

    public Vector<SavedAddressItem> getSavedItems() {
        return ServiceProxy.getInstance().getCategories();
    }

    /**
     * Hides the busy indicator unconditionally, even when busy was already false.
     */
    public void exit() {
        busy = false;
        ServiceProxy.getInstance().sendFlagged(new FlaggedText(false));
    }

    public void unregisterListener() {
        // Shows a busy indicator with empty text.
        showBusy("");
    }

    public final void openCards() {
        pushStateAndNotify(new PaymentCardsScreen(getInstance(), getInstance().onRefresh()), true);
    }

    /**
     * The new id is stored before the busy text is shown, so only the matching CommandResult in
     * handleMessage hides it, and results with an older id are ignored.
     */
    public void requestParams() {
        requestId = IdGenerator.nextLongId();
        showStringRes(R.string.references__loading_params);

        ServiceProxy.getInstance().removeItemById(requestId);
    }

    /**
     * Does nothing without a service-desk address. Existing service-desk screens are removed as
     * removeStatesOfType allows, then a fresh one is pushed and the busy indicator is cleared.
     */
    public void showServiceDesk() {
        if (StringUtils.isBlank(AppConfig.serviceDeskUrl)) {
            return;
        }

        if (findStateOfType(ServiceDeskScreen.class) != null) {
            removeStatesOfType(ServiceDeskScreen.class);
        }
        pushStateAndNotify(new ServiceDeskScreen(this, current), true);
    }

    public void showLoginState() {
        // Pushes a PlaceholderScreen over the top and clears the busy indicator.
        pushStateAndNotify(new PlaceholderScreen(this, current), true);
    }
}
