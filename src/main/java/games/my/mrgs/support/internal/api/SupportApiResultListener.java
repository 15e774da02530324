package games.my.mrgs.support.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;

/**
 * Gets the results of the account deletion requests: a ticket or an error each.
 */
public interface SupportApiResultListener {
    void onRequestAccountDeletion(MRGSMyGamesSupportTicket ticket, MRGSError error);

    void onCancelAccountDeletion(long ticketId, MRGSError error);
}
