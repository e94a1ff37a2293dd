package ru.calbeto.util.geo.yandex;

import android.content.Context;

import ru.calbeto.util.geo.LocationProvider;

/**
 * Provider on the Yandex locator service. LocationTracker never selects it (its selectProvider
 * always returns Google), and the locator library is not part of this build, so it keeps its
 * arguments and delivers no fixes.
 */
public class YandexLocationProvider implements LocationProvider {

    final Context context;
    final YandexLocationListener listener;
    final String uuid;
    final String apiKey;

    public YandexLocationProvider(Context context, YandexLocationListener listener, String uuid, String apiKey) {
        this.context = context;
        this.listener = listener;
        this.uuid = uuid;
        this.apiKey = apiKey;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void requestUpdate() {
    }
}
