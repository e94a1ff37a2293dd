/*
 * Turns platform location fixes into GeoPoint2 values for the LocationListener2. start registers
 * one platform listener with the GPS and network providers the device lists, stop unregisters it,
 * and requestUpdate pushes the newest cached fix at once. Each path ends in deliver, which skips
 * null fixes and calls back only when a listener was given. With no LocationManager (null
 * context), all three public methods return at once. The started flag keeps a repeated start from
 * registering again until stop clears it.
 */
package ru.calbeto.util.geo.google;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.util.geo.LocationListener2;
import ru.calbeto.util.geo.LocationProvider;
import ru.calbeto.util.log.LogUtils;

/**
 * Location provider on the platform LocationManager (GPS and network providers). Fixes are
 * delivered on the main looper to the LocationListener2 given at construction. Without location
 * permission the request fails and is logged.
 */
public class GoogleLocationProvider implements LocationProvider {

    /**
     * Minimum time between updates, ms.
     */
    static final long MIN_TIME_MS = 10 * 1000;

    /**
     * Minimum distance between updates, m.
     */
    static final float MIN_DISTANCE_M = 10;

    private final Context context;
    private final LocationListener2 listener;
    private final LocationManager manager;
    /**
     * Becomes true only once some provider accepts the request; if none does (no permission, no
     * such provider), it stays false so a later start tries again.
     */
    private boolean started = false;

    /**
     * A single instance serves both providers, so the one removeUpdates call in stop unregisters
     * both.
     */
    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public GoogleLocationProvider(Context context, LocationListener2 listener) {
        this.context = context;
        this.listener = listener;
        this.manager = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void start() {
        if (manager == null || started) {
            return;
        }
        // Both providers feed the same listener, so GPS and network fixes arrive interleaved.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // The check skips providers the device lacks; an IllegalArgumentException from the
                // request is still caught and logged below.
                if (manager.getAllProviders().contains(provider)) {
                    // Updates are throttled by MIN_TIME_MS and MIN_DISTANCE_M and posted on the
                    // main looper, whatever thread calls start.
                    manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, platformListener,
                            Looper.getMainLooper());
                    started = true;
                }
            } catch (SecurityException e) {
                // A refused permission for one provider is logged, and the loop goes on to the
                // next.
                LogUtils.logError(e);
            } catch (IllegalArgumentException e) {
                LogUtils.logError(e);
            }
        }
    }

    @Override
    public void stop() {
        if (manager == null) {
            return;
        }
        try {
            manager.removeUpdates(platformListener);
        } catch (SecurityException e) {
            LogUtils.logError(e);
        }
        // Reset even when removeUpdates failed, so the next start registers again.
        started = false;
    }

    /**
     * Passes on the newest last-known fix of any provider.
     */
    @Override
    public void requestUpdate() {
        if (manager == null) {
            return;
        }
        Location best = null;
        try {
            // Only enabled providers are scanned, and the later getTime wins: a GPS fix at 1000
            // and a network fix at 2000 give the network one.
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException ends the scan, but a fix found before it is still delivered.
            LogUtils.logError(e);
        }
        if (best != null) {
            deliver(best);
        }
    }

    /**
     * Only latitude and longitude are passed on; the fix's accuracy and time are dropped.
     */
    void deliver(Location location) {
        if (listener != null && location != null) {
            listener.onLocation(new GeoPoint2(location.getLatitude(), location.getLongitude()));
        }
    }
}
