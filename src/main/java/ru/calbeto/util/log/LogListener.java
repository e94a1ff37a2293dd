/*
 * Callback interface that receives one log message string per onLog call.
 */
package ru.calbeto.util.log;

public interface LogListener {
    void onLog(String message);
}
