/*
 * Writes log entries to Android Logcat. log() cuts a non-empty message into pieces of at most
 * LOGGER_ENTRY_MAX_LEN characters and writes each piece as its own entry. It then writes the
 * throwable's stack trace, if there is one, as one more entry at the same level. logWithType maps
 * the numeric level to the Log call, and getTraceString supplies the trace text.
 */
package ru.tinkoff.core.log.internal;

import android.text.TextUtils;
import android.util.Log;

public class AndroidLogger implements LoggerDelegate {
    private static final String NULL = "null";

    // system Logcat has limit to string length.
    private static final int LOGGER_ENTRY_MAX_LEN = 2048;

    @Override
    public void log(int level, Throwable t, String tag, String message) {
        String traceString = getTraceString(t);

        if (!TextUtils.isEmpty(message)) {
            int start;
            int end;

            // slice message for Logcat limits and write logger entry in loop
            for (int i = 0; i <= message.length() / LOGGER_ENTRY_MAX_LEN; i++) {
                start = i * LOGGER_ENTRY_MAX_LEN;
                end = (i + 1) * LOGGER_ENTRY_MAX_LEN;
                if (end > message.length()) {
                    end = message.length();
                }

                logWithType(level, tag, message.substring(start, end));
            }
        } else {
            // A null message is written as the text "null", and an empty one is written as is.
            if (message == null) {
                logWithType(level, tag, NULL);
            } else {
                logWithType(level, tag, message);
            }
        }

        if (!TextUtils.isEmpty(traceString)) {
            logWithType(level, tag, traceString);
        }
    }

    // 1 = verbose, 2 = debug, 3 = info, 4 = error; other levels are not written
    private void logWithType(int level, String tag, String message) {
        switch (level) {
            case 4:
                Log.e(tag, message);
                break;
            case 3:
                Log.i(tag, message);
                break;
            case 2:
                Log.d(tag, message);
                break;
            case 1:
                Log.v(tag, message);
        }
    }

    private String getTraceString(Throwable t) {
        // An empty string for a null throwable makes log() skip the trace entry, and the leading
        // newline puts the trace on its own line.
        return t == null ? "" : "\n" + Log.getStackTraceString(t);
    }
}
