/*
 * Forwards calls from screens to a bound MaximaClientService through one shared instance from
 * getInstance. setService stores the service. Until it is set, or after it is set to null, calls
 * do nothing, and methods that return a value give null, 0 or false. Almost every method checks
 * the service, calls one service method and, if that throws, hands the exception to ErrorReporter
 * with a short code, so the caller sees the same default as when no service is bound. The Envelope
 * overloads and moveToLocation all go through sendEnvelope, and attachLabel is the one forwarding
 * call that lets exceptions through.
 */
package ru.calbeto.maximaclient.service;

import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.adapter.SavedAddressItem;
import ru.calbeto.maximaclient.app.AddressDisplayMode;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.params.Param;
import ru.calbeto.maximaclient.app.order.Item;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.order.OrderSource;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.event.Dispatcher;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.TargetEnvelope;
import ru.calbeto.maximaclient.notice.Notice;
import ru.calbeto.util.ErrorReporter;

/**
 * Client-side proxy for the background service.
 * Mediates communication between UI wrappers and the core service.
 * Implements a thread-safe singleton pattern.
 */
public final class ServiceProxy {

    // Bound service; null until setService is called
    MaximaClientService service;

    // Singleton instance holder
    static ServiceProxy instance;

    /**
     * Package-private; use getInstance()
     */
    ServiceProxy() {
    }

    /**
     * Lazy Singleton initialization (synchronized)
     */
    public final static synchronized ServiceProxy getInstance() {
        // getInstance is static synchronized, so this check runs under the class lock and two
        // threads calling it first at the same moment still share one proxy.
        if (instance == null) {
            instance = new ServiceProxy();
        }
        return instance;
    }

    /**
     * Returns null both when no service is bound and when getReviews throws, so callers must
     * handle null.
     */
    public Vector<Review> getList(int args) {
        try {
            if (service != null)
                return service.getReviews(args);
        } catch (Exception e) {
            ErrorReporter.report("ERR37", e);
        }
        return null;
    }

    /**
     * Returns null when no service is bound or on a failure reported as ERR44.1; otherwise returns
     * whatever findOrRequestInstance gives for the point.
     */
    public CachedInstance fetchEntry(GeoPoint2 point) {
        try {
            if (service != null)
                return service.findOrRequestInstance(point);
        } catch (Exception e) {
            ErrorReporter.report("ERR44.1", e);
        }
        return null;
    }

    /**
     * Has the same null contract as fetchEntry, but resolves from a trip instead of a point and
     * reports ERR44.
     */
    public CachedInstance fetchEntryById(Trip trip) {
        try {
            if (service != null)
                return service.resolveInstanceForTrip(trip);
        } catch (Exception e) {
            ErrorReporter.report("ERR44", e);
        }
        return null;
    }

    /**
     * Passes all seven arguments to addFavoriteAddress unchanged; the proxy does not check fare,
     * distance or mode.
     */
    public void addRecord(int type, String source, String destination, String details, double fare, double distance, AddressDisplayMode mode) {
        try {
            if (service != null)
                service.addFavoriteAddress(type, source, destination, details, fare, distance, mode);
        } catch (Exception e) {
            ErrorReporter.report("ERR22", e);
        }
    }

    /**
     * Forwards the id to requestState; the proxy keeps no list of its own to remove from.
     */
    public void removeItem(long id) {
        try {
            if (service != null)
                service.requestState(id);
        } catch (Exception e) {
            ErrorReporter.report("ERR46", e);
        }
    }

    /**
     * Forwards to sendQuery, as renameItem does; the two differ only in the reported code, ERR3
     * here and ERR30 there.
     */
    public void setLabel(long objectId, String label) {
        try {
            if (service != null)
                service.sendQuery(objectId, label);
        } catch (Exception e) {
            ErrorReporter.report("ERR3", e);
        }
    }

    /**
     * Pairs with updateRecord, which takes the same four arguments but calls postWithParams
     * instead of requestWithParams.
     */
    public void saveRecord(long id, String data, String details, String extra) {
        try {
            if (service != null)
                service.requestWithParams(id, data, details, extra);
        } catch (Exception e) {
            ErrorReporter.report("err1_v2", e);
        }
    }

    /**
     * Reports ERR62.1, while deleteRequest, which calls requestInstance with only a point, reports
     * ERR62.
     */
    public void attachItem(long id, GeoPoint2 point) {
        try {
            if (service != null)
                service.resolveInstance(id, point);
        } catch (Exception e) {
            ErrorReporter.report("ERR62.1", e);
        }
    }

    /**
     * Hands an existing CachedInstance, such as one returned by fetchEntry, to
     * requestOrderInstance for the given id.
     */
    public void attachEntry(long id, CachedInstance instance) {
        try {
            if (service != null)
                service.requestOrderInstance(id, instance);
        } catch (Exception e) {
            ErrorReporter.report("ERR63", e);
        }
    }

    /**
     * Forwards to requestDirectCall, whereas changeStatus sends the same id and trip to
     * requestDriverCallByTrip.
     */
    public void setStatus(long id, Trip args) {
        try {
            if (service != null)
                service.requestDirectCall(id, args);
        } catch (Exception e) {
            ErrorReporter.report("ERR28", e);
        }
    }

    /**
     * ERR38 is also reported by updateRecord, renameEntry and resumeService, so that code alone
     * does not show which call failed.
     */
    public void sendRating(long id, Trip args, int priority, long delay) {
        try {
            if (service != null)
                service.loadDriverPhoto(id, args, priority, delay);
        } catch (Exception e) {
            ErrorReporter.report("ERR38", e);
        }
    }

    /**
     * Shares ERR8 with rescheduleAction; this method calls requestOrderCalculation and the other
     * calls requestOrderUpdate with the same arguments.
     */
    public void queueAction(long orderId, Order2 action, long delay) {
        try {
            if (service != null)
                service.requestOrderCalculation(orderId, action, delay);
        } catch (Exception e) {
            ErrorReporter.report("ERR8", e);
        }
    }

    /**
     * Passes the param vector to requestOrderUpdateWithOptions as given.
     */
    public void queueActions(long id, Order2 action, Vector<Param> data) {
        try {
            if (service != null)
                service.requestOrderUpdateWithOptions(id, action, data);
        } catch (Exception e) {
            ErrorReporter.report("ERR7", e);
        }
    }

    /**
     * The active flag goes straight to the service's registerHandler; with no service bound the
     * handler is never registered and receives nothing.
     */
    public void registerHandler(Handler handler, boolean active) {
        try {
            if (service != null)
                service.registerHandler(handler, active);
        } catch (Exception e) {
            ErrorReporter.report("ERR10", e);
        }
    }

    /**
     * The service starts the screen, so nothing opens when no service is bound.
     */
    public void openScreen(Class<?> activityClass, Bundle extras) {
        try {
            if (service != null)
                service.openScreen(activityClass, extras);
        } catch (Exception e) {
            ErrorReporter.report("ERR14", e);
        }
    }

    /**
     * Hands the message to sendClientData; the proxy shows nothing itself.
     */
    public void showNotice(String message) {
        try {
            if (service != null)
                service.sendClientData(message);
        } catch (Exception e) {
            ErrorReporter.report("ERR81", e);
        }
    }

    /**
     * Passes both vectors to processOrdersCopy as given.
     */
    public void updateLists(Vector<Order> active, Vector<Order> history) {
        try {
            if (service != null)
                service.processOrdersCopy(active, history);
        } catch (Exception e) {
            ErrorReporter.report("ERR66", e);
        }
    }

    public void applyBatch(Trip args, float category, List<Review> classes) {
        try {
            if (service != null)
                service.rateTrip(args, category, classes);
        } catch (Exception e) {
            ErrorReporter.report("ERR36", e);
        }
    }

    /**
     * The static argument type picks the overload: an Order reaches startOrderTracking here, while
     * addObject(Envelope) goes to envelope dispatch.
     */
    public void addObject(Order env) {
        try {
            if (service != null)
                service.startOrderTracking(env);
        } catch (Exception e) {
            ErrorReporter.report("ERR23", e);
        }
    }

    /**
     * Calls cancelOrder with the order and the item.
     */
    public void linkObject(Order parent, Item child) {
        try {
            if (service != null)
                service.cancelOrder(parent, child);
        } catch (Exception e) {
            ErrorReporter.report("ERR25", e);
        }
    }

    /**
     * The overload is chosen by static type, so an Order2 reaches storeOrder and
     * sendAction(Envelope) reaches dispatchEnvelope.
     */
    public void sendAction(Order2 action) {
        try {
            if (service != null)
                service.storeOrder(action);
        } catch (Exception e) {
            ErrorReporter.report("ERR13", e);
        }
    }

    /**
     * All the Envelope overloads below and moveToLocation reach dispatchEnvelope through this
     * method, so their failures are all reported as ERR16.
     */
    public void sendEnvelope(Envelope env) {
        try {
            if (service != null)
                service.dispatchEnvelope(env);
        } catch (Exception e) {
            ErrorReporter.report("ERR16", e);
        }
    }

    /**
     * The envelope overloads below post to the service's dispatchers, the same as sendEnvelope.
     */
    public void addObject(Envelope env) {
        sendEnvelope(env);
    }

    public void sendAction(Envelope env) {
        sendEnvelope(env);
    }

    public void sendPacket(Envelope env) {
        sendEnvelope(env);
    }

    public void post(Envelope env) {
        sendEnvelope(env);
    }

    public void sendFlagged(Envelope env) {
        sendEnvelope(env);
    }

    /**
     * Centres the map on the point (TargetEnvelope, code 38).
     */
    public void moveToLocation(GeoPoint2 point) {
        // Wraps the point in a new TargetEnvelope on each call.
        sendEnvelope(new TargetEnvelope(point));
    }

    /**
     * Called once the activation permissions are granted. The code screen's call receiver and the
     * SMS receiver then get their broadcasts; the service has nothing more to start.
     */
    public void startAutoRegistration() {
    }

    /**
     * Reports ERR49, the same code deleteItem uses.
     */
    public void addNotice(Notice notice) {
        try {
            if (service != null)
                service.saveNewsItem(notice);
        } catch (Exception e) {
            ErrorReporter.report("ERR49", e);
        }
    }

    /**
     * Passing null returns every method to its no-service behaviour.
     */
    public void setService(MaximaClientService service) {
        this.service = service;
    }

    /**
     * Returns true only when addDispatcher finished without throwing; false means either no
     * service or a failure reported as ERR60. Undo it with releasePacket. This overloads
     * sendPacket(Envelope), which returns nothing.
     */
    public boolean sendPacket(Dispatcher packet) {
        try {
            if (service != null) {
                service.addDispatcher(packet);
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.report("ERR60", e);
        }
        return false;
    }

    /**
     * Returns 0 both when no service is bound and on failure, so a 0 result cannot be told apart
     * from a 0 that requestGeocode itself returns.
     */
    public long geocode(GeoPoint2 point) {
        try {
            if (service != null)
                return service.requestGeocode(point);
        } catch (Exception e) {
            ErrorReporter.report("ERR59", e);
        }
        return 0;
    }

    /**
     * Calls the service's releaseResources, not this class's method of the same name, which calls
     * requestClientIdentity.
     */
    public void flushPending() {
        try {
            if (service != null)
                service.releaseResources();
        } catch (Exception e) {
            ErrorReporter.report("ERR6", e);
        }
    }

    /**
     * Takes an int id, unlike the long ids elsewhere, and passes it to removeFavoriteAddress.
     */
    public void cancelItem(int id) {
        try {
            if (service != null)
                service.removeFavoriteAddress(id);
        } catch (Exception e) {
            ErrorReporter.report("ERR45", e);
        }
    }

    /**
     * Forwards to requestMessages and reports ERR49, the same code addNotice uses.
     */
    public void deleteItem(long id) {
        try {
            if (service != null)
                service.requestMessages(id);
        } catch (Exception e) {
            ErrorReporter.report("ERR49", e);
        }
    }

    public void renameItem(long id, String label) {
        try {
            if (service != null)
                service.sendQuery(id, label);
        } catch (Exception e) {
            ErrorReporter.report("ERR30", e);
        }
    }

    public void updateRecord(long id, String data, String details, String extra) {
        try {
            if (service != null)
                service.postWithParams(id, data, details, extra);
        } catch (Exception e) {
            ErrorReporter.report("ERR38", e);
        }
    }

    public void changeStatus(long id, Trip args) {
        try {
            if (service != null)
                service.requestDriverCallByTrip(id, args);
        } catch (Exception e) {
            ErrorReporter.report("ERR29", e);
        }
    }

    public void rescheduleAction(long id, Order2 action, long delay) {
        try {
            if (service != null)
                service.requestOrderUpdate(id, action, delay);
        } catch (Exception e) {
            ErrorReporter.report("ERR8", e);
        }
    }

    /**
     * Stops tracking one order started by addObject(Order); finishWork passes null instead of an
     * order.
     */
    public void removeObject(Order session) {
        try {
            if (service != null)
                service.stopOrderTracking(session);
        } catch (Exception e) {
            ErrorReporter.report("ERR24", e);
        }
    }

    /**
     * Counterpart of sendPacket(Dispatcher); it reports ERR61 on failure but gives the caller no
     * result.
     */
    public void releasePacket(Dispatcher packet) {
        try {
            if (service != null)
                service.removeDispatcher(packet);
        } catch (Exception e) {
            ErrorReporter.report("ERR61", e);
        }
    }

    /**
     * May return null, as getList does.
     */
    public Vector<SavedAddressItem> getCategories() {
        try {
            if (service != null)
                return service.getFavoriteAddresses();
        } catch (Exception e) {
            ErrorReporter.report("ERR21", e);
        }
        return null;
    }

    /**
     * Passes the id to setGeoRequestId.
     */
    public void removeItemById(long id) {
        try {
            if (service != null)
                service.setGeoRequestId(id);
        } catch (Exception e) {
            ErrorReporter.report("ERR80", e);
        }
    }

    /**
     * There is no try/catch here, so an exception from pingServer reaches the caller instead of
     * being reported.
     */
    public void attachLabel(long id, String label) {
        if (service != null)
            service.pingServer(id, label);
    }

    public void setItemStatus(long id, Trip args) {
        try {
            if (service != null)
                service.requestOrderStatusCheck(id, args);
        } catch (Exception e) {
            ErrorReporter.report("ERR65", e);
        }
    }

    public void deleteRequest(GeoPoint2 point) {
        try {
            if (service != null)
                service.requestInstance(point);
        } catch (Exception e) {
            ErrorReporter.report("ERR62", e);
        }
    }

    /**
     * Starts the service's poll task; resetState stops it.
     */
    public void clearAll() {
        try {
            if (service != null)
                service.startPollTask();
        } catch (Exception e) {
            ErrorReporter.report("ERR31", e);
        }
    }

    public void renameEntry(long id, String label) {
        try {
            if (service != null)
                service.sendCommand(id, label);
        } catch (Exception e) {
            ErrorReporter.report("ERR38", e);
        }
    }

    /**
     * ERR67 is shared with onPermissionsGranted.
     */
    public void updateEntryStatus(long id, Trip args) {
        try {
            if (service != null)
                service.requestOrderDetails(id, args);
        } catch (Exception e) {
            ErrorReporter.report("ERR67", e);
        }
    }

    public void resetState() {
        try {
            if (service != null)
                service.stopPollTask();
        } catch (Exception e) {
            ErrorReporter.report("ERR32", e);
        }
    }

    /**
     * Acquires the service's wake lock, and pauseService releases it, so the two calls go in
     * pairs.
     */
    public void stopService() {
        try {
            if (service != null)
                service.acquireWakeLock();
        } catch (Exception e) {
            ErrorReporter.report("ERR33", e);
        }
    }

    public void pauseService() {
        try {
            if (service != null)
                service.releaseWakeLock();
        } catch (Exception e) {
            ErrorReporter.report("ERR34", e);
        }
    }

    public void resumeService() {
        try {
            if (service != null)
                service.resumeService();
        } catch (Exception e) {
            ErrorReporter.report("ERR38", e);
        }
    }

    /**
     * Returns the service's current OrderSource, or null when no service is bound or on a failure
     * reported as ERR39.
     */
    public OrderSource getStatus() {
        try {
            if (service != null)
                return service.getCurrentInstance();
        } catch (Exception e) {
            ErrorReporter.report("ERR39", e);
        }
        return null;
    }

    /**
     * startSync, stopSync and restartSync call startBackgroundUpdates, stopLocationTracking and
     * startLocationUpdates in that order.
     */
    public void startSync() {
        try {
            if (service != null)
                service.startBackgroundUpdates();
        } catch (Exception e) {
            ErrorReporter.report("ERR41", e);
        }
    }

    public void stopSync() {
        try {
            if (service != null)
                service.stopLocationTracking();
        } catch (Exception e) {
            ErrorReporter.report("ERR42", e);
        }
    }

    public void restartSync() {
        try {
            if (service != null)
                service.startLocationUpdates();
        } catch (Exception e) {
            ErrorReporter.report("ERR43", e);
        }
    }

    /**
     * Returns null when no service is bound or on a failure reported as ERR48.
     */
    public Vector<Notice> getPending() {
        try {
            if (service != null)
                return service.getPrefsVector();
        } catch (Exception e) {
            ErrorReporter.report("ERR48", e);
        }
        return null;
    }

    /**
     * Restarts the service
     */
    public void onPermissionsGranted() {
        try {
            if (service != null)
                service.restartService();
        } catch (Exception e) {
            ErrorReporter.report("ERR67", e);
        }
    }

    /**
     * Calls requestClientIdentity; flushPending is the method that reaches the service's own
     * releaseResources.
     */
    public void releaseResources() {
        try {
            if (service != null)
                service.requestClientIdentity();
        } catch (Exception e) {
            ErrorReporter.report("ERR74", e);
        }
    }

    /**
     * Stops the service's order tracking.
     */
    public void finishWork() {
        // Passes null as the order, so the service is given no particular order.
        try {
            if (service != null)
                service.stopOrderTracking(null);
        } catch (Exception e) {
            ErrorReporter.report("ERR82", e);
        }
    }
}
