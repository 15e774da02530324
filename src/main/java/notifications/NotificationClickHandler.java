package notifications;

import games.my.mrgs.MRGSMap;

/**
 * A module that handles the clicks on push notifications; the map holds the notification's data.
 */
public interface NotificationClickHandler {
    void onNotificationClicked(MRGSMap notification);
}
