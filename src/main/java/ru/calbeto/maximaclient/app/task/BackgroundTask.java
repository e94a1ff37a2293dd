/*
 * Scheduler task that runs doInBackground on a new thread named AsyncTask, allowing at most one
 * run at a time; the running flag is read and written only under lock.
 */
package ru.calbeto.maximaclient.app.task;

import ru.calbeto.util.log.LogUtils;
import ru.calbeto.scheduler.Task;

public abstract class BackgroundTask implements Task {

    Object lock = new Object();

    boolean running = false;
    boolean cancelled = false;

    protected abstract void doInBackground();

    /**
     * Not repeatable while a run is still in progress.
     */
    @Override
    public boolean isRepeatable() {
        synchronized (lock) {
            return !running;
        }
    }

    @Override
    public boolean isDone() {
        return cancelled;
    }

    /**
     * Returns at once if a run is going. The flag is reset in finally, so a run that throws
     * (logged) still allows the next execute.
     */
    @Override
    public void execute() {
        synchronized (lock) {
            if (running)
                return;
            running = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doInBackground();
                } catch (Exception e) {
                    LogUtils.logError(e);
                } finally {
                    synchronized (lock) {
                        running = false;
                    }
                }
            }
        }, "AsyncTask").start();
    }
}
