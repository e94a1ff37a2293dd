package ru.calbeto.util;

import android.content.Context;
import android.widget.Toast;

import ru.calbeto.util.log.LogUtils;

/**
 * Static error sink. Every overload logs the error; none passes it on to the listener. Overloads
 * that take a Context and whose name says the user should see the error (showError,
 * reportWithMessage, handleError) also show a short toast.
 */
public final class ErrorReporter {

    /**
     * The main activity registers itself here, but its onError is the payment form's result
     * (PayableActivity), so reported errors are never handed to it.
     */
    public interface Listener {
        void onError(Exception ex);
    }

    /**
     * Set by the main activity.
     */
    public static Listener listener;

    private ErrorReporter() {
    }

    public static void report(Exception e) {
        report("", e);
    }

    public static void report(String message, Exception e) {
        LogUtils.logError(message == null ? "" : message, e);
    }

    public static void report(Context context, Exception e) {
        report("", e);
    }

    public static void report(Context context, String message, Exception e) {
        report(message, e);
    }

    public static void report(Context context, Throwable t) {
        if (t instanceof Exception) {
            report((Exception) t);
        } else {
            LogUtils.logError(t);
        }
    }

    public static void reportError(String message) {
        LogUtils.logWarning(message);
    }

    public static void reportError(String message, Exception e) {
        report(message, e);
    }

    public static void reportError(Context context, String message) {
        reportError(message);
    }

    public static void reportError(Context context, String message, Exception e) {
        report(message, e);
    }

    public static void reportError(Context context, Exception e) {
        report(e);
    }

    public static void reportWarning(String message, Exception e) {
        report(message, e);
    }

    public static void reportWithMessage(String message, Exception e) {
        report(message, e);
    }

    public static void reportWithMessage(Context context, String message, Exception e) {
        report(message, e);
        showToast(context, message);
    }

    public static void showError(Context context, String message, Exception e) {
        report(message, e);
        showToast(context, message);
    }

    public static void showError(Context context, Exception e) {
        report(e);
        showToast(context, e.getMessage());
    }

    public static void showError(Context context, Throwable t) {
        report(context, t);
        showToast(context, t.getMessage());
    }

    public static void handleError(Context context, Exception e) {
        showError(context, e);
    }

    private static void showToast(Context context, String message) {
        if (context != null && !StringUtils.isBlank(message)) {
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                // not on a looper thread: the error is already logged
                LogUtils.logError(ex);
            }
        }
    }
}
