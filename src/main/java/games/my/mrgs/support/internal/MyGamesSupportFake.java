/*
 * Stands in for the support feature until init installs the real one. Each call logs the function
 * name and a "wasn't initialized" message, and getCustomUserId returns null. Each non-null
 * callback receives an error with code -1 through ExecutorUtils.post, so it runs after the calling
 * method has returned rather than inside it.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.common.MRGSSupportError;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import storage.ExecutorUtils;

final class MyGamesSupportFake extends MRGSMyGamesSupport {
    private static final String ERROR_MESSAGE = "MRGSMyGamesSupport wasn't initialized.";

    @Override
    public void show(@NonNull final Activity activity) {
        show(activity, null, null);
    }

    @Override
    public void show(@NonNull final Activity activity, final MRGSMyGamesSupportWidgetConfig config) {
        // The config is dropped because the four-argument show never uses it.
        show(activity, null, null);
    }

    @Override
    public void show(@NonNull final Activity activity, final Consumer<MRGSError> onCompleted) {
        show(activity, null, onCompleted);
    }

    /**
     * All show overloads end here, and only the callback decides whether anything happens beyond
     * logging.
     */
    @Override
    public void show(@NonNull final Activity activity,
                     final MRGSMyGamesSupportWidgetConfig config,
                     final Consumer<MRGSError> onCompleted) {
        MRGSLog.function();
        printInitializationProblem();

        // If there is no callback, the call only logs.
        if (onCompleted == null) {
            return;
        }

        // The error is posted rather than delivered inline, so callers see the same callback
        // timing that a real asynchronous call would give.
        ExecutorUtils.post(() -> {
            final MRGSError error = MRGSSupportError.newError(-1, ERROR_MESSAGE);
            onCompleted.accept(error);
        });
    }

    @Override
    public void setSupportNotificationListener(final MRGSMyGamesSupportNotificationListener supportNotificationListener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setCustomUserId(final String id) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public String getCustomUserId() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    @Override
    public void checkTickets(@NonNull final BiConsumer<Integer, MRGSError> onCompleted) {
        MRGSLog.function();
        printInitializationProblem();

        ExecutorUtils.post(() -> {
            final MRGSError error = MRGSSupportError.newError(-1, ERROR_MESSAGE);
            // The ticket count is reported as 0 alongside the error.
            onCompleted.accept(0, error);
        });
    }

    @Override
    public void requestAccountDeletion(@NonNull final BiConsumer<MRGSMyGamesSupportTicket, MRGSError> onCompleted) {
        MRGSLog.function();
        printInitializationProblem();
        // No ticket is created, so the callback gets a null ticket with the error.
        ExecutorUtils.post(() -> onCompleted.accept(null, MRGSSupportError.newError(-1, ERROR_MESSAGE)));
    }

    @Override
    public void cancelAccountDeletionRequest(final long ticketId,
                                             @NonNull final Consumer<MRGSError> onCompleted) {
        MRGSLog.function();
        printInitializationProblem();
        // The ticket id is ignored, and every cancellation fails the same way.
        ExecutorUtils.post(() -> onCompleted.accept(MRGSSupportError.newError(-1, ERROR_MESSAGE)));
    }

    /**
     * The message is logged at debug level on every call, not only the first.
     */
    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }
}
