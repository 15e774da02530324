/*
 * Runs on the main thread and reports a missing-class error to the task's callback as a
 * ClassNotFoundException with the same message and cause.
 */
package games.my.mrgs.internal;

class ClassNotFoundNotifier implements Runnable {
    final AdvertisingIdTask task;
    final NoClassDefFoundError error;

    ClassNotFoundNotifier(AdvertisingIdTask task, NoClassDefFoundError error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        this.task.callback.onFailure(new ClassNotFoundException(error.getMessage(), error.getCause()));
    }
}
