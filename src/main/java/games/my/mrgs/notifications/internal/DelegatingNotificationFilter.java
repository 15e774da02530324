/*
 * Forwards notification filtering to a replaceable delegate and returns false for every
 * notification while none is set.
 */
package games.my.mrgs.notifications.internal;

import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;

class DelegatingNotificationFilter implements MRGSPushNotificationHandler.NotificationFilter {

    private MRGSPushNotificationHandler.NotificationFilter delegate;

    @Override
    public boolean filter(MRGSPushNotification notification, boolean isDirect) {
        // The field is read once, so the null check and the call use the same delegate even if
        // setDelegate runs in between.
        MRGSPushNotificationHandler.NotificationFilter delegate = this.delegate;
        return (delegate!=null && delegate.filter(notification, isDirect));
    }

    public MRGSPushNotificationHandler.NotificationFilter getDelegate() {
        return delegate;
    }

    public void setDelegate(MRGSPushNotificationHandler.NotificationFilter delegate) {
        this.delegate = delegate;
    }
}
