// Stand-in for the Tinkoff core library (ru.tinkoff.core), which no registry reachable here serves: ru.tinkoff.core.log.Logger.
package ru.tinkoff.core.log;

import ru.tinkoff.core.log.internal.AndroidLogger;
import ru.tinkoff.core.log.internal.LoggerDelegate;

/** A static log facade that hands every entry to its delegate (Logcat by default). */
public class Logger {
    private static final int DEBUG = 2;

    private static volatile LoggerDelegate delegate = new AndroidLogger();

    public static void d(String tag, String message) {
        delegate.log(DEBUG, null, tag, message);
    }
}
