package ru.calbeto.util.geo.yandex;

/**
 * Receives the fixes of YandexLocationProvider.
 */
public interface YandexLocationListener {
    void onLocationChanged(YandexLocationData data);
}
