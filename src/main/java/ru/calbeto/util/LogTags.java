package ru.calbeto.util;

/**
 * Log tag and the debug-log flag used by LogUtils. AppConfig copies its own log flag and the
 * package name in here.
 */
public final class LogTags {

    public static final String TAG = "TaxiClient";

    public static boolean logEnabled = false;

    public static String packageName = "";

    private LogTags() {
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
