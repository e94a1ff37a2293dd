/*
 * Process-wide singleton that keeps the pickup source point and a cached location used in order
 * creation, and passes each change to one listener. setListener must come before setSource or
 * setLocation, because both call the listener without a null check. resolveLocation chooses its
 * source according to AppConfig.positionSaved.
 */
package ru.calbeto.maximaclient.app.order;

import java.util.Vector;

import ru.calbeto.maximaclient.activeorder.CreateOrderController;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.service.ServiceProxy;

public class OrderSource {

    public interface SourceListener{
        void onError(GeoPoint2 source);
        void onLocationChanged2(CachedInstance marker);
    }

    static volatile OrderSource instance = null;
    public int mode = 0;

    Vector<Address> items = new Vector<Address>();
    SourceListener listener;

    GeoPoint2 source = GeoPoint2.ORIGIN;
    private CachedInstance location;

    private OrderSource(){}

    /**
     * synchronized ensures that two racing threads still create only one instance.
     */
    public synchronized static OrderSource getInstance(){
        if(instance==null){
            instance = new OrderSource();
        }
        return instance;
    }

    /**
     * Setting a source drops any cached location and reports the new point through onError.
     */
    public void setSource(GeoPoint2 source){
        this.source = source;
        if(location!=null){
            location = null;
        }
        listener.onError(source);
    }

    public void setLocation(CachedInstance marker) {
        this.location = marker;
        listener.onLocationChanged2(marker);
    }

    public void setListener(SourceListener listener) {
        this.listener = listener;
    }

    public CachedInstance resolveLocation(){
        CachedInstance res;
        // With positionSaved set, the location is fetched through ServiceProxy for the
        // from-address of an on-screen CreateOrderController. The result is null when there is no
        // such controller or its address has no location. Otherwise the current marker from
        // AppConfig is returned.
        if(AppConfig.positionSaved){
            Object c = ScreenController.getInstance().findStateOfType(CreateOrderController.class);
            if(c!=null){
                Address addr = ((CreateOrderController) c).getAddrFrom();
                if(addr!=null&&!GeoPoint2.isEmpty(addr.getLocation())){
                    res = ServiceProxy.getInstance().fetchEntry(addr.getLocation());
                } else {
                    res = null;
                }
            } else
                res = null;
        } else {
            res = AppConfig.buildCurrentMarker();
        }
        return res;
    }
}
