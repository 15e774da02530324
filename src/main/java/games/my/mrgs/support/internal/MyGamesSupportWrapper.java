/*
 * This is the object handed out as the support singleton. It passes every public call to a
 * replaceable base, which starts as MyGamesSupportFake and is swapped for the real implementation
 * by setBase during module init. Notification clicks and user changes reach the base only when it
 * is a MyGamesSupport; with any other base they are dropped without a log.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

public final class MyGamesSupportWrapper extends MRGSMyGamesSupport {

    /**
     * The field is set at construction, so calls made before init go to the fake and never meet a
     * null base.
     */
    @NonNull
    private MRGSMyGamesSupport base
            = new MyGamesSupportFake();

    /**
     * This setter is package-private, so only code in this package can swap the base, and each
     * call replaces the previous base outright.
     */
    void setBase(@NonNull final MRGSMyGamesSupport base) {
        this.base = base;
    }

    @Override
    public void show(@NonNull final Activity activity) {
        base.show(activity);
    }

    @Override
    public void show(@NonNull final Activity activity, final Consumer<MRGSError> onCompleted) {
        base.show(activity, onCompleted);
    }

    @Override
    public void show(@NonNull final Activity activity,
                     final MRGSMyGamesSupportWidgetConfig config,
                     final Consumer<MRGSError> onCompleted) {
        base.show(activity, config, onCompleted);
    }

    @Override
    public void show(@NonNull final Activity activity, final MRGSMyGamesSupportWidgetConfig config) {
        base.show(activity, config);
    }

    @Override
    public void setSupportNotificationListener(
            final MRGSMyGamesSupportNotificationListener supportNotificationListener
    ) {
        base.setSupportNotificationListener(supportNotificationListener);
    }

    @Override
    public void setCustomUserId(final String id) {
        base.setCustomUserId(id);
    }

    @Override
    public String getCustomUserId() {
        return base.getCustomUserId();
    }

    @Override
    public void checkTickets(@NonNull final BiConsumer<Integer, MRGSError> onCompleted) {
        base.checkTickets(onCompleted);
    }

    @Override
    public void requestAccountDeletion(@NonNull final BiConsumer<MRGSMyGamesSupportTicket, MRGSError> onCompleted) {
        base.requestAccountDeletion(onCompleted);
    }

    @Override
    public void cancelAccountDeletionRequest(final long ticketId,
                                             @NonNull final Consumer<MRGSError> onCompleted) {
        base.cancelAccountDeletionRequest(ticketId, onCompleted);
    }

    public void clickOnNotification(@NonNull final MRGSMap notification) {
        // This method is not part of the public support API, so it can be called only on the
        // concrete MyGamesSupport.
        if (base instanceof MyGamesSupport) {
            ((MyGamesSupport) base).clickOnNotification(notification);
        }
    }

    public void setUserId(final String userId) {
        // The userId argument is not passed on; MyGamesSupport is only told that the id changed.
        if (base instanceof MyGamesSupport) {
            ((MyGamesSupport) base).onMrgsUserIdChanged();
        }
    }

}
