/*
 * Stops the WebSocketClient's handler thread if it is still alive, using quitSafely so messages
 * already due are handled before the looper exits.
 */
package games.my.support.internal;

public final class ThreadQuitRunnable implements Runnable {

    public final WebSocketClient worker;

    public ThreadQuitRunnable(WebSocketClient worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        if (this.worker.handlerThread.isAlive()) {
            this.worker.handlerThread.quitSafely();
        }
    }
}
