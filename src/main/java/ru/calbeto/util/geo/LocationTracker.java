/*
 * Process-wide location tracking that owns one LocationProvider and forwards its fixes to one
 * LocationListener2. Callers get the singleton, call setup with a Context and a listener, and then
 * call startTracking, refreshTracking and stopTracking. The first start or refresh builds the
 * provider lazily from the context and listener stored at that time, so setup has to come first.
 * Every method takes the static lock, which also serialises listener calls coming from the Yandex
 * callback.
 */
package ru.calbeto.util.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.google.GoogleLocationProvider;
import ru.calbeto.util.geo.yandex.YandexLocationData;
import ru.calbeto.util.geo.yandex.YandexLocationListener;
import ru.calbeto.util.geo.yandex.YandexLocationProvider;

public final class LocationTracker {
    /**
     * Created by the first getInstance call; nothing in this class resets it.
     */
    static LocationTracker instance = null;
    /**
     * Guards the instance, the fields and listener delivery. Java monitors are reentrant, so
     * createProvider can take the lock again inside start or refresh.
     */
    static Object lock = new Object();
    private Context context;
    LocationListener2 listener;
    LocationProvider provider;

    enum ProviderType {
        Google,
        Yandex
    }

    private LocationTracker() {
    }

    public static LocationTracker getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new LocationTracker();
            }
            return instance;
        }
    }

    public final void setup(final Context c, final LocationListener2 l) {
        synchronized (lock) {
            this.context = c;
            this.listener = l;
        }
    }

    /**
     * Decides which provider createProvider builds; it returns Google.
     */
    ProviderType selectProvider() {
        return ProviderType.Google;
    }

    public final void startTracking() {
        synchronized (lock) {
            if (provider == null) {
                createProvider();
            }
            provider.start();
        }
    }

    /**
     * Stops the provider without dropping it, so a later startTracking restarts the same object.
     */
    public final void stopTracking() {
        synchronized (lock) {
            if (provider != null) {
                provider.stop();
            }
        }
    }

    public final void refreshTracking() {
        synchronized (lock) {
            if (provider == null) {
                createProvider();
            }
            provider.requestUpdate();
        }
    }

    /**
     * Any existing provider is stopped and dropped before the new one is built, so only one
     * provider is held at a time.
     */
    void createProvider() {
        synchronized (lock) {
            if (provider != null) {
                provider.stop();
                provider = null;
            }
            final ProviderType providerType = selectProvider();
            switch (providerType) {
                case Google:
                    provider = new GoogleLocationProvider(context, listener);
                    break;
                case Yandex:
                    SharedPreferences s = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    // A UUID per Yandex key, created once and reused across launches.
                    String uuid = s.getString("UUID-"
                            + AppConfig.yandexKey, null);
                    // generateUuid yields 32 hex characters. apply updates the preferences in
                    // memory at once and writes to disk asynchronously.
                    if (uuid == null) {
                        uuid = StringUtils.generateUuid();
                        final SharedPreferences.Editor editor = s.edit();
                        editor.putString("UUID-"
                                + AppConfig.yandexKey, uuid);
                        editor.apply();
                    }
                    provider = new YandexLocationProvider(context, new YandexLocationListener() {
                        // Belongs to this listener instance, so it starts over only when
                        // createProvider builds a new provider.
                        boolean seenFirst = false;

                        @Override
                        public void onLocationChanged(YandexLocationData data) {
                            // IP-based fixes are ignored, and the first other fix is skipped
                            if (!"ip".equalsIgnoreCase(data.source)) {
                                if (seenFirst) {
                                    try {
                                        // Stale fixes and fixes with a blank latitude or longitude
                                        // are dropped silently, while a parse failure goes to
                                        // ErrorReporter.
                                        if (data.stale == false && !StringUtils.isBlank(data.lat) && !StringUtils.isBlank(data.lon)) {
                                            double latitude = Double.parseDouble(data.lat);
                                            double longitude = Double.parseDouble(data.lon);

                                            // Delivering under the lock keeps the callback from
                                            // overlapping setup, start or stop. It also reads
                                            // whatever listener setup last stored.
                                            synchronized (lock) {
                                                listener.onLocation(new GeoPoint2(latitude, longitude));
                                            }
                                        }
                                    } catch (Exception e) {
                                        ErrorReporter.report(context.getString(R.string.error_on_location_changed_processing_internal_ya), e);
                                    }
                                } else {
                                    seenFirst = true;
                                }
                            }

                        }

                    }, uuid, AppConfig.yandexKey);

                    break;
            }
        }
    }
}
