/*
 * Process-wide static configuration: preference and param key names, mutable runtime flags, and
 * readers for three bundled asset files. loadServers decrypts the server_address asset into a list
 * of ServerAddress entries, and getActiveServer and rotateServerIndex choose among them using an
 * index persisted in SharedPreferences. ensureParamsLoaded lazily decrypts app_params into a
 * shared JSONObject that the typed getters, applyLogSettings and getLastMapCenter read.
 * setInForeground switches the background service as the UI becomes visible or hidden.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.ServerAddress;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.CipherHelper;
import ru.calbeto.util.LogTags;
import ru.calbeto.util.StringCodec;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.TextTransform;
import ru.calbeto.util.geo.GeoUtils;
import ru.calbeto.util.log.LogUtils;

public class AppConfig {
    /**
     * Zoom levels passed to CachedInstance by buildCurrentMarker.
     */
    public static int defaultZoom;
    public static int maxZoom;
    public static boolean logEnabled = false;
    public static String notificationGroupKey = "GROUP_OF_NOTIFICATIONS_MX";

    /**
     * Key names; addrSearchModeKey and defaultLocationKey are looked up in app_params by this
     * class.
     */
    public static String requirePinKey = "require_pin";
    public static String autoUseBankCardsKey = "auto_use_bank_cards";
    public static String pinNumKey = "pin_num";
    public static String KEY_APP_VERSION = "version_start";
    public static String KEY_ONBOARDING_SHOWN = "app_start";
    public static String ymapModeKey = "ymap_mode";
    public static String addrSearchModeKey = "addr_search_mode";
    public static String defaultLocationKey = "default_location";
    public static String addressConfirmationModeKey = "address_confirmation_mode";
    public static String saasIdKey = "saas_id";
    public static String allowTripRatingsKey = "allow_trip_ratings";
    public static String scoresCrcKey = "scores_crc";

    public static String sessionToken;
    public static String defaultLanguage;
    public static boolean isDebugBuild;
    public static boolean positionSaved;
    public static boolean isTripActive;
    public static boolean isOnboardingShown;
    public static boolean isOfflineMode;
    public static boolean isCacheEnabled;
    public static boolean allowCallToDriver;

    public static int startCount = 0;
    public static int orderTrackIntervalSec = 15;
    public static int errorCount = 0;

    public static String phoneMask = "+N(NNN)NNN-NN-NN";
    public static String pinMask = "••••";

    public static int callToDriverMode;
    public static int serverPortFallback;

    public static String lastPhone = "";
    public static String lastName = "";
    public static String currentAddress;

    public static String lastServiceAddress;

    public static int lastOrderId = -1;

    /**
     * Compared with lowercased full names in Address.createAddress, so it is expected in
     * lowercase; null or blank disables the filter.
     */
    public static String cityFilter;
    public static String yandexKey;
    public static String serviceDeskUrl;

    public static double defaultLat;
    public static double defaultLon;

    /**
     * Mirrors of the server config (get_app) that the service keeps up to date.
     */
    public static int ordersPollIntervalSec = 45;
    public static String dispatcherName = "";
    /**
     * The dispatcher phone a client may call back when a callback request fails.
     */
    public static String callbackAvailable;
    public static boolean useTripRating;
    public static boolean serviceDeskEnabled;
    public static int searchRadiusKm;
    /**
     * tariff_plan_id, allow_fast_addr_search and addr_search_mode_online.
     */
    public static int serviceOptions;
    public static boolean cardPaymentOptions;
    public static int bonusOptions;

    public static boolean appActive;
    public static boolean serviceRunning;

    public static GeoPoint2 cachedLocation;

    /**
     * Both keys are passed to CipherHelper.decrypt for the server_address and app_params assets.
     */
    public static byte[] encryptionKeyA = "ENCRYPTION_KEY_A_PLACEHOLDER".getBytes();
    public static byte[] encryptionKeyB = "ENCRYPTION_KEY_B_PLACEHOLDER".getBytes();
    /**
     * Last state given to setInForeground; compared there so the service is switched only on a
     * change.
     */
    static boolean isVisible = false;

    /**
     * Set only after a non-empty servers array has been parsed, so an empty list or a failed load
     * is tried again on the next call.
     */
    static Boolean serversLoaded = false;
    static Vector<ServerAddress> servers = new Vector<>();
    /**
     * Copy of the persisted active_server_index, reread from preferences by getActiveServer and
     * rotateServerIndex.
     */
    static int activeServerIndex = -1;

    /**
     * Decrypted app_params built by ensureParamsLoaded; an empty object when the asset can't be
     * read or decrypted, so the getters then return their defaults.
     */
    static JSONObject params = null;

    /**
     * Guards the lazy load of params and the map-center cache.
     */
    private static Object lock = new Object();

    public static final IGeoPoint defaultPoint = new GeoPoint(55.7542886495075, 37.6201915740967);
    /**
     * Memoized result of getLastMapCenter; once set it is returned without reading preferences, so
     * later saveLastLocation calls don't change it.
     */
    static IGeoPoint cachedPoint = null;

    static {
        // Copies the initial logEnabled value into LogTags before any params are read;
        // applyLogSettings may change it later.
        LogTags.logEnabled = logEnabled;
        LogTags.packageName = "ru.calbeto.maximaclient";
    }

    /**
     * Reads the whole asset line by line, joined with newlines. StringCodec.decode of that raw
     * text serves as a fingerprint: when it differs from the stored servers_hash, the persisted
     * active index is reset to 0 and the last service address is cleared, so an index from an old
     * list isn't reused. The trimmed text is then decrypted as JSON and one or more ServerAddress
     * entries are appended per servers element.
     */
    public static synchronized void loadServers(Context context, SharedPreferences preferences) {
        try {
            if (!serversLoaded) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(context.getResources().getAssets().
                                open("server_address")));

                StringBuilder serverParams = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    serverParams.append(line).append("\n");
                }

                String md5Hash = StringCodec.decode(serverParams.toString());
                String prevSessionAddr = preferences.getString("servers_hash", "");
                if (!prevSessionAddr.equalsIgnoreCase(md5Hash)) {
                    preferences.edit().
                            putString("servers_hash", md5Hash).
                            putInt("active_server_index", 0).
                            putString("last_active_service_address", "").
                            commit();
                }

                CipherHelper helper = CipherHelper.getInstance();
                JSONObject rootServerParams = new JSONObject(
                        helper.decrypt(serverParams.toString().trim(), encryptionKeyA, encryptionKeyB));

                if (rootServerParams.has("servers")) {
                    JSONArray jsonServers = rootServerParams.getJSONArray("servers");

                    // An empty list returns without setting serversLoaded.
                    if (jsonServers.length() == 0)
                        return;

                    JSONArray arr = rootServerParams.getJSONArray("servers");
                    int len = arr.length();

                    for (int i = 0; i < len; i++) {
                        JSONObject o = arr.getJSONObject(i);

                        // The optional boolean "x" flag, false when absent, goes into every
                        // ServerAddress built from this entry.
                        boolean isXamarin = false;

                        if (o.has("x")) {
                            isXamarin = o.getBoolean("x");
                        }

                        String address = o.getString("address");

                        // Type codes: url 0, google_sheet 1, direct 2, intermediate_url 10,
                        // intermediate_google 11. The two sheet types treat the address as a
                        // spreadsheet id inside a public JSON feed URL. A direct address with
                        // commas gives one entry per non-blank item, so "a:1,b:2" gives two.
                        // Unknown types are skipped.
                        if (o.getString("type").equalsIgnoreCase("url")) {
                            servers.add(new ServerAddress(0, address, isXamarin));
                        } else if (o.getString("type").equalsIgnoreCase("google_sheet")) {
                            servers.add(new ServerAddress(1, String.format("https://spreadsheets.google.com/feeds/list/%s/od6/public/values?alt=json", address), isXamarin));
                        } else if (o.getString("type").equalsIgnoreCase("direct")) {
                            if (!StringUtils.isBlank(address)) {
                                if (address.contains(",")) {
                                    String[] tmp = address.split(",");
                                    for (String item : tmp) {
                                        if (!StringUtils.isBlank(item)) {
                                            servers.add(new ServerAddress(2, item, isXamarin));
                                        }
                                    }
                                } else {
                                    servers.add(new ServerAddress(2, address, isXamarin));
                                }
                            }
                        } else if (o.getString("type").equalsIgnoreCase("intermediate_url")) {
                            servers.add(new ServerAddress(10, address, isXamarin));
                        } else if (o.getString("type").equalsIgnoreCase("intermediate_google")) {
                            servers.add(new ServerAddress(11, String.format("https://spreadsheets.google.com/feeds/list/%s/od6/public/values?alt=json", address), isXamarin));
                        }
                    }

                    serversLoaded = true;
                }
            }

        } catch (IOException e) {
            LogUtils.logError(e);
        } catch (JSONException e) {
            LogUtils.logError(e);
        } catch (Exception e) {
            LogUtils.logError(e);
        }
    }

    /**
     * Makes sure the list is loaded, then reads the persisted index and resets it to 0 when it
     * points past the end (index 4 with 3 servers becomes 0), saving the reset. Returns null when
     * there are no servers or on any exception.
     */
    public static synchronized ServerAddress getActiveServer(Context context, SharedPreferences preferences) {
        try {
            loadServers(context, preferences);
            if (servers.size() == 0) return null;

            activeServerIndex = preferences.getInt("active_server_index", 0);
            if (activeServerIndex > servers.size() - 1) {
                activeServerIndex = 0;
                preferences.edit().putInt("active_server_index", 0).commit();
            }

            return servers.get(activeServerIndex);

        } catch (Exception e) {
            LogUtils.logError(e);
        }

        return null;
    }

    /**
     * Advances the persisted index cyclically: with 3 servers it goes 0→1→2→0. It doesn't load the
     * list; with no servers, size-1 is -1, so the index becomes 0.
     */
    public static void rotateServerIndex(Context context, SharedPreferences preferences) {
        activeServerIndex = preferences.getInt("active_server_index", 0);
        if (activeServerIndex >= servers.size() - 1)
            activeServerIndex = 0;
        else
            activeServerIndex = activeServerIndex + 1;

        preferences.edit().putInt("active_server_index", activeServerIndex).commit();
    }

    public static void saveLastServiceAddress(Context context, SharedPreferences preferences, String address) {
        preferences.edit().
                putString("last_active_service_address", address).
                commit();
    }

    public static void clearLastServiceAddress(Object context, SharedPreferences preferences) {
        preferences.edit().
                putString("last_active_service_address", "").
                commit();
    }

    /**
     * Empty string is the default, and it is also what clearLastServiceAddress and a changed
     * server list in loadServers store.
     */
    public static String getLastServiceAddress(Context context, SharedPreferences preferences) {
        return preferences.getString("last_active_service_address", "");
    }

    public static String getCurrentAddress() {
        return currentAddress;
    }

    /**
     * Acts only when visibility changes: becoming visible stops the service and finishes its work,
     * and going to the background pauses it. Since isVisible starts false, a first call with false
     * leaves the service alone.
     */
    public static synchronized void setInForeground(boolean visible) {
        if (AppConfig.isVisible != visible) {
            if (visible) {
                ServiceProxy.getInstance().stopService();
                ServiceProxy.getInstance().finishWork();
            } else {
                ServiceProxy.getInstance().pauseService();
            }
        }

        AppConfig.isVisible = visible;

        if (logEnabled) {
            if (isVisible) {
                LogUtils.logDebugIfEnabled("Main: visible");
            } else {
                LogUtils.logDebugIfEnabled("Main: paused");
            }
        }
    }

    public static boolean isVisibleNow() {
        return isVisible;
    }

    /**
     * Stores the point as text under last_known_position, which getLastMapCenter parses back;
     * cachedPoint isn't updated.
     */
    public static void saveLastLocation(Context context, GeoPoint2 position) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.edit().putString("last_known_position", GeoUtils.formatPoint(position)).commit();
    }

    /**
     * A blank default language counts as Russian, so this is true until applyLogSettings sets
     * another language.
     */
    public static boolean isRussianLocale() {
        return StringUtils.isBlank(defaultLanguage) || "ru-RU".equalsIgnoreCase(defaultLanguage);
    }

    /**
     * Reads the is_debug resource; a null context or null resources gives false.
     */
    public static boolean isDebugMode(Context context) {
        return context != null && context.getResources() != null ?
                context.getResources().getBoolean(R.bool.is_debug) : false;
    }

    /**
     * Returns null when no current address is set. Otherwise it builds a CachedInstance from the
     * zoom settings and current address at GeoPoint2.ORIGIN. The retry count comes from the
     * addr_search_mode param: 0 gives 1, 1 gives 3, 2 gives 4, and any other value 0. It reads
     * params through the application context, so AppApplication.onCreate must have run.
     */
    public static CachedInstance buildCurrentMarker() {
        CachedInstance instance = null;

        if (!StringUtils.isBlank(AppConfig.getCurrentAddress())) {
            instance = new CachedInstance(AppConfig.defaultZoom, AppConfig.maxZoom, AppConfig.getCurrentAddress(),
                    GeoPoint2.ORIGIN, 0, 0, 1);

            int retryCount = 0;

            int mode = AppConfig.getIntParam(AppApplication.getAppContext(), AppConfig.addrSearchModeKey, 0);

            if (mode == 0) {
                retryCount = 1;
            } else if (mode == 1) {
                retryCount = 3;
            } else if (mode == 2) {
                retryCount = 4;
            }

            instance.setRetryCount(retryCount);
        }
        return instance;
    }

    /**
     * One-time lazy load under lock: reads app_params, decrypts it with the same keys, and falls
     * back to an empty object on any failure, so params is non-null once this returns.
     */
    private static void ensureParamsLoaded(Context context) {
        synchronized (lock) {
            if (params == null) {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(context.getResources().getAssets().
                                    open("app_params")));

                    StringBuilder serverParams = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        serverParams.append(line).append("\n");
                    }


                    CipherHelper helper = CipherHelper.getInstance();
                    params = new JSONObject(
                            helper.decrypt(serverParams.toString().trim(), encryptionKeyA, encryptionKeyB));
                } catch (Exception e) {
                    LogUtils.logError(e);
                    params = new JSONObject();
                }
            }
        }
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * Copies default_language and the log flag from params; LogTags is updated together with
     * logEnabled.
     */
    public static void applyLogSettings(Context context) {
        synchronized (lock) {
            ensureParamsLoaded(context);

            try {
                if (params.has("default_language")) {
                    defaultLanguage = params.getString("default_language");
                }

                if (params.has("log")) {
                    logEnabled = params.getBoolean("log");
                    LogTags.logEnabled = logEnabled;
                }
            } catch (JSONException e) {
                LogUtils.logError(e);
            }
        }
    }

    /**
     * Chooses in order: the cached point if already set, then a non-empty saved
     * last_known_position. Only when positionSaved is false does it fall back to the
     * default_location param parsed by GeoUtils, or defaultPoint when that doesn't give two
     * values. When none of these applies it returns null without caching, so the next call tries
     * again.
     */
    public static IGeoPoint getLastMapCenter(Context context) {
        synchronized (lock) {

            ensureParamsLoaded(context);

            try {

                if (cachedPoint != null) {
                    return cachedPoint;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                GeoPoint2 pos = null;

                if (prefs.contains("last_known_position")) {
                    pos = new GeoPoint2(prefs.getString("last_known_position", ""));
                }

                if (!GeoPoint2.isEmpty(pos)) {
                    cachedPoint = new GeoPoint(pos.latitude, pos.longitude);
                } else if (!positionSaved) {
                    if (params.has(defaultLocationKey)) {
                        String sPos = params.getString(defaultLocationKey);

                        double[] values = GeoUtils.parsePoint(sPos);

                        if (values != null && values.length >= 2) {
                            cachedPoint = new GeoPoint(values[0], values[1]);
                        } else {
                            cachedPoint = defaultPoint;
                        }
                    }
                }

            } catch (JSONException e) {
                LogUtils.logError(e);
            }
        }

        return cachedPoint;
    }

    /**
     * Unlike the other assets, initial_params isn't decrypted with the keys: the trimmed text goes
     * through TextTransform.transform and then StringCodec.decode before JSON parsing. Returns
     * null on read or JSON errors, and nothing is cached, so each call rereads the asset.
     */
    public static JSONObject loadInitialConfig(Context context) {
        JSONObject params = null;

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getResources().getAssets().
                            open("initial_params")));

            StringBuilder serverParams = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                serverParams.append(line).append("\n");
            }

            String decoded = TextTransform.transform(serverParams.toString().trim());

            decoded = StringCodec.decode(decoded);

            return new JSONObject(decoded);
        } catch (IOException e) {
            LogUtils.logError(e);
        } catch (JSONException e) {
            LogUtils.logError(e);
        }

        return params;
    }

    /**
     * Returns the default when the key is missing or its value can't be read as a boolean;
     * org.json also accepts the strings "true" and "false". getStringParam and getIntParam follow
     * the same pattern.
     */
    public static boolean getBoolParam(Context context, String paramName, boolean defaultValueBool) {
        ensureParamsLoaded(context);

        try {
            boolean value = defaultValueBool;
            if (params.has(paramName)) {
                value = params.getBoolean(paramName);
            }

            return value;
        } catch (JSONException e) {
            LogUtils.logError(e);
        }

        return defaultValueBool;
    }

    public static String getStringParam(Context context, String paramName, String defaultStringValue) {
        ensureParamsLoaded(context);

        try {
            String value = defaultStringValue;
            if (params.has(paramName)) {
                value = params.getString(paramName);
            }

            return value;
        } catch (JSONException e) {
            LogUtils.logError(e);
        }

        return defaultStringValue;
    }

    /**
     * org.json's getInt also accepts a numeric string or a double, truncated toward zero, so 2.7
     * gives 2.
     */
    public static int getIntParam(Context context, String paramName, int defaultIntValue) {
        ensureParamsLoaded(context);

        try {
            int value = defaultIntValue;
            if (params.has(paramName)) {
                value = params.getInt(paramName);
            }

            return value;
        } catch (JSONException e) {
            LogUtils.logError(e);
        }

        return defaultIntValue;
    }
}
