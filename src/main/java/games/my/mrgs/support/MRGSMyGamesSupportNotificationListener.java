package games.my.mrgs.support;

/**
 * Told when answers to the user's tickets arrive: the count of unread tickets.
 */
public interface MRGSMyGamesSupportNotificationListener {
    void onUnreadTicketsChanged(int unreadTickets);
}
