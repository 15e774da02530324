/*
 * Runnable that starts HTTP checks on the given TicketsTracker with the stored message when it
 * runs, so the call can be posted to another thread or handler.
 */
package games.my.support.internal;

public final class DispatchRunnable implements Runnable {

    public final TicketsTracker target;
    public final String message;

    public DispatchRunnable(String message, TicketsTracker target) {
        this.target = target;
        this.message = message;
    }

    @Override
    public final void run() {
        this.target.startHttpChecks(this.message);
    }
}
