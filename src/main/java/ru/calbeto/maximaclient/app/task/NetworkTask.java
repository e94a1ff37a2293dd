/*
 * Scheduler task that waits for network connectivity, reporting a 5000 interval, and calls the
 * callback once the network is available.
 */
package ru.calbeto.maximaclient.app.task;

import android.content.Context;

import ru.calbeto.maximaclient.app.api.RequestParams;
import ru.calbeto.scheduler.Task;

public class NetworkTask implements Task {
    public interface Callback {
        void onReady();
    }

    Callback callback;
    Context context;
    boolean started;

    public NetworkTask(Context context, Callback callback) {
        this.callback = callback;
        this.context = context;
        this.started = false;

    }

    @Override
    public int getInterval() {
        return 5000;
    }

    /**
     * Without network nothing changes and isDone stays false; otherwise started is set before
     * onReady so isDone reports true. execute itself does not check started.
     */
    @Override
    public void execute() {
        if (RequestParams.isNetworkAvailable(context)) {
            started = true;
            callback.onReady();
        }
    }

    @Override
    public boolean isDone() {
        return started;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
