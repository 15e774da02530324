/*
 * Turns the upload manager's result for a cancel-profile-deletion request into an
 * onCancelAccountDeletion call on the listener, with the ticket id read back from the original
 * request. A successful upload is checked in this order: a missing action, an empty response, an
 * error field, a missing tickets list, and an empty list. Only a non-empty list counts as success
 * and is reported with a null error. A failed upload reports NETWORK_ERROR.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.utils.MRGSJson;

import storage.StringUtils;

public final class CancelProfileDeletionHandler implements MRGSTransferManager.UploadCallback {

    public static final String ACTION_REMOTE = "support_cancelProfileDeletion";
    public static final String ACTION_LOCALE = "cancelProfileDeletion";

    private static final String KEY_ACTION = "action";
    private static final String KEY_RESPONSE = "response";
    private static final String KEY_RESPONSE_ERROR = "error";
    private static final String KEY_RESPONSE_TICKETS = "tickets";
    private static final String KEY_REQUEST_POST = "POST";
    private static final String KEY_REQUEST_TICKET_ID = "ticketId";

    @NonNull
    public final SupportApiResultListener resultListener;

    public CancelProfileDeletionHandler(@NonNull final SupportApiResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void uploadFinished(final String action, final MRGSMap request) {
        // The first parameter holds the raw response text, which is parsed here. If the text
        // cannot be parsed or has no action, the method returns without calling the listener at
        // all.
        final MRGSMap dataJson = MRGSJson.mapWithString(action);
        if (dataJson == null || dataJson.valueForKey(KEY_ACTION) == null) {
            return;
        }

        // The response must be a map; any other type throws a ClassCastException.
        final MRGSMap jsonResponse = (MRGSMap) dataJson.get(KEY_RESPONSE);
        if (jsonResponse == null || jsonResponse.isEmpty()) {
            onFailure(findTicketId(request), MRGSMyGamesSupport.UNKNOWN_ERROR, "response is null");
            return;
        }

        // The error key counts as a failure even when its value is null, and a null or empty text
        // becomes "Unknown error.".
        if (jsonResponse.containsKey(KEY_RESPONSE_ERROR)) {
            final String errorText = (String) jsonResponse.get(KEY_RESPONSE_ERROR);
            final String message = (StringUtils.isEmpty(errorText)) ? "Unknown error." : errorText;
            onFailure(findTicketId(request), MRGSMyGamesSupport.UNKNOWN_ERROR, message);
            return;
        }

        final MRGSList jsonTicket = (MRGSList) jsonResponse.get(KEY_RESPONSE_TICKETS);

        if(jsonTicket == null){
            onFailure(findTicketId(request), MRGSMyGamesSupport.UNKNOWN_ERROR, "response is empty");
            return;
        }

        // An empty list is the only case reported as TICKET_NOT_FOUND; every other failure here is
        // UNKNOWN_ERROR.
        if (jsonTicket.isEmpty()) {
            onFailure(findTicketId(request),
                    MRGSMyGamesSupport.TICKET_NOT_FOUND, "Ticket not found."
            );
            return;
        }
        MRGSLog.d("MRGSMyGamesSupport#cancelAccountDeletion success");
        // The list's contents are not read, so success means the list has at least one entry.
        resultListener.onCancelAccountDeletion(findTicketId(request), null);
    }

    @Override
    public void uploadFailed(final MRGSMap data, final String error, final MRGSMap request) {
        MRGSLog.error("MRGSMyGamesSupport#cancelAccountDeletion failed: " + error);
        // The server's error text is only logged, and the listener always gets the generic
        // "Request error.".
        final MRGSError failure = new MRGSError(MRGSMyGamesSupport.NETWORK_ERROR, "Request error.");
        resultListener.onCancelAccountDeletion(findTicketId(request), failure);
    }

    /**
     * The id is read from the original request (its POST part, or the JSON body that the API call
     * posts); a missing id gives -1.
     */
    private long findTicketId(@NonNull final MRGSMap request) {
        try {
            final Object post = request.get(KEY_REQUEST_POST);
            // For example, a request of {"POST":{"ticketId":42}} gives 42. Without a POST map the
            // top-level ticketId is read instead, and a value that is not a Number throws and
            // falls to -1.
            return ((Number) (post instanceof MRGSMap ? ((MRGSMap) post).get(KEY_REQUEST_TICKET_ID) : request.get(KEY_REQUEST_TICKET_ID))).longValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private void onFailure(final long ticketId, final int code, final String message) {
        // Failures found in the response body are logged at debug level, while uploadFailed logs
        // at error level.
        MRGSLog.d("MRGSMyGamesSupport#cancelAccountDeletion failed: " + message);
        final MRGSError failure = new MRGSError(code, message);
        resultListener.onCancelAccountDeletion(ticketId, failure);
    }
}
