// Stand-in for the Tinkoff core library (ru.tinkoff.core), which no registry reachable here serves: ru.tinkoff.core.log.internal.LoggerDelegate.
package ru.tinkoff.core.log.internal;

/** Writes one log entry. Levels: 1 = verbose, 2 = debug, 3 = info, 4 = error. */
public interface LoggerDelegate {
    void log(int level, Throwable t, String tag, String message);
}
