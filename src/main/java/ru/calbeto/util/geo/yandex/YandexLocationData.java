package ru.calbeto.util.geo.yandex;

/**
 * One fix of the Yandex locator. source names how it was found ("ip" for an IP-based guess);
 * lat and lon are decimal degrees as text.
 */
public class YandexLocationData {
    public String source;
    public boolean stale;
    public String lat;
    public String lon;
}
