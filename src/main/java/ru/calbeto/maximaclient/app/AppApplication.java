/*
 * Application subclass whose onCreate runs once per process before any screen and prepares shared
 * state. It keeps the application context for static access, then loads config flags and the
 * server list, followed by the client profile, cached orders, stored connections, news and the
 * screen and reporting state.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.db.ConnectionsStore;
import ru.calbeto.maximaclient.db.NewsStorage;
import ru.calbeto.maximaclient.db.OrdersCache;
import ru.calbeto.maximaclient.util.AppInfo;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.reporting.SharedState;
import ru.calbeto.util.log.LogUtils;
import ru.tinkoff.acquiring.sdk.Journal;

public class AppApplication extends MultiDexApplication {
    /**
     * Assigned in onCreate; getAppContext returns null before that.
     */
    static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        if (AppConfig.isDebugMode(this)) {
            LogUtils.logDebug("AppApplication.OnCreate");
        }

        // Assigned before the stores below are set up, so static code that reaches getAppContext
        // during their setup sees a context.
        appContext = this;

        AppInfo.initVersionName(this);

        Journal.setDebug(false);

        // Reads key p_s from the bundled app_params; getLastMapCenter uses this flag to decide
        // whether to fall back to the configured default location.
        AppConfig.positionSaved = AppConfig.getBoolParam(this, "p_s", false);

        // Loads the bundled server list now, so later getActiveServer calls find it already
        // loaded.
        AppConfig.loadServers(this, PreferenceManager.getDefaultSharedPreferences(this));


        ClientProfile.getInstance().setContext(this);
        ClientProfile.getInstance().loadFromPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));

        // The orders cache is created, then given the context, and only after that asked to load
        // orders.
        OrdersCache.getInstance();
        OrdersCache.init(this);
        OrdersCache.getInstance().loadOrders(true, false);

        // The connections store must be opened before its connections are handed to InstanceCache.
        ConnectionsStore.getInstance().open(this);
        InstanceCache.getInstance().setInstances(this, ConnectionsStore.getInstance().getConnections());

        NewsStorage.getInstance().open(this);
        NewsStorage.getInstance().loadNews();
        ScreenController.init(this);


        SharedState.init(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

}
