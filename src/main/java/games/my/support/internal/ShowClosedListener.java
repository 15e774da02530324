/*
 * Handles the widget's close result. It logs the exception, marks the widget closed on SupportCore
 * and resyncs the controller's user id. If a Consumer was given, it then hands the exception to it
 * on the main thread.
 */
package games.my.support.internal;

import games.my.support.MGException;
import games.my.support.function.Consumer;

public final class ShowClosedListener extends ErrorResultReceiver {

    public final SupportCore support;
    public final Consumer closeCallback;

    public ShowClosedListener(SupportCore support, Consumer closeCallback) {
        this.support = support;
        this.closeCallback = closeCallback;
    }

    public static final String describeClosed(MGException exception) {
        return "#show, closed: " + exception;
    }

    @Override
    public final void onError(MGException exception) {
        Logger.log("Core", () -> describeClosed(exception));
        // State is updated before the callback is posted, so the caller's consumer runs after the
        // widget is already marked closed.
        this.support.isWidgetOpen = false;
        this.support.syncControllerUserId();
        final Consumer callback = this.closeCallback;
        if (callback != null) {
            ThreadUtils.runOnMainThread(() -> deliverClosed(callback, exception));
        }
    }

    public static final void deliverClosed(Consumer consumer, MGException exception) {
        consumer.accept(exception);
    }
}
