/*
 * Runs on the main thread and reports the advertising ID that the device holds when it runs.
 */
package games.my.mrgs.internal;

class SuccessNotifier implements Runnable {
    final AdvertisingIdTask task;

    SuccessNotifier(AdvertisingIdTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.callback.onSuccess(this.task.device.advertisingId);
    }
}
