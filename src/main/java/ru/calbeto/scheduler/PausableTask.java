/*
 * A task that can be paused and can report whether it still runs.
 */
package ru.calbeto.scheduler;

public interface PausableTask extends Task {
    public void pause();
    public boolean isRunning();
}
