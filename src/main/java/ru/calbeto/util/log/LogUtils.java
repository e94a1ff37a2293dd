/*
 * Thin wrappers over android.util.Log that tag every message with LogTags.TAG, with some debug
 * output gated by a flag or a resource.
 */
package ru.calbeto.util.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.LogTags;

public class LogUtils {
    public static void logError(String message, Throwable exc) {
        // The message and the exception text reach logcat through logWarning, then the stack trace
        // goes to standard error and again to logcat with Log.e.
        logWarning(message + "\n" + exc.getMessage());
        exc.printStackTrace();
        Log.e(LogTags.TAG, message, exc);
    }

    public static void logError(Exception exc) {
        // Both one-argument overloads pass an empty message, so the logged text starts with a
        // newline.
        logError("", exc);
    }

    public static void logInfo(String message) {
        Log.i(LogTags.TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(LogTags.TAG, message);
    }

    public static void logDebugIfEnabled(String message) {
        if (LogTags.isLogEnabled()) {
            Log.d(LogTags.TAG, message);
        }
    }

    public static void logDebugIfDebug(Context context, String message) {
        // Gated on the is_debug boolean resource, so the Context must be able to supply resources.
        if (context.getResources().getBoolean(R.bool.is_debug)) {
            logDebug(message);
        }
    }

    public static void logError(Throwable exc) {
        logError("", exc);
    }

    public static void logWarning(String message) {
        // Writes at error priority through Log.e; empty or null messages are skipped.
        if (!TextUtils.isEmpty(message)) {
            Log.e(LogTags.TAG, message);
        }
    }

}
