// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.Journal.
package ru.tinkoff.acquiring.sdk;

import android.util.Log;

/** The SDK's log: writes to Logcat only while debug is on. */
public class Journal {
    private static final String TAG = "AcquiringSdk";
    private static volatile boolean debug;

    public static void setDebug(boolean debug) {
        Journal.debug = debug;
    }

    public static boolean isDebug() {
        return debug;
    }

    static void log(String message) {
        if (debug)
            Log.d(TAG, message);
    }
}
