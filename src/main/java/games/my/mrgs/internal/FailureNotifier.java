/*
 * Runs on the main thread and passes the caught exception unchanged to the task's onFailure
 * callback.
 */
package games.my.mrgs.internal;

class FailureNotifier implements Runnable {
    final AdvertisingIdTask task;
    final Exception error;

    FailureNotifier(AdvertisingIdTask task, Exception error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        this.task.callback.onFailure(error);
    }
}
