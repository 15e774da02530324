/*
 * Holds one support ticket parsed from a server JSON object: its id, mask, creation time and
 * cancellation deadline. The two time fields are multiplied by 1000 when the ticket is built, and
 * the getters return the scaled values.
 */
package games.my.mrgs.support.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.support.MRGSMyGamesSupportTicket;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyGamesSupportTicketImpl implements MRGSMyGamesSupportTicket {

    private static final String J_ID = "id";
    private static final String J_MASK = "mask";
    private static final String J_DATELINE = "dateline";
    private static final String J_CANCEL = "cancel_to";

    private final long id;
    @NonNull
    private final String mask;
    private final long createdAt;
    private final long cancelUntil;

    /**
     * Any of the four keys that is missing or not convertible throws JSONException, because no
     * field has a default.
     */
    private MyGamesSupportTicketImpl(@NonNull final JSONObject json) throws JSONException {
        id = json.getLong(J_ID);
        mask = json.getString(J_MASK);
        // For example, a dateline of 1700 gives createdAt = 1700000; cancel_to is scaled the same
        // way.
        createdAt = json.getLong(J_DATELINE) * 1000;
        cancelUntil = json.getLong(J_CANCEL) * 1000;
    }

    @NonNull
    public static MRGSMyGamesSupportTicket from(@NonNull final JSONObject json) throws JSONException {
        return new MyGamesSupportTicketImpl(json);
    }

    @Override
    public long getCancelUntil() {
        return cancelUntil;
    }

    @Override
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public long getId() {
        return id;
    }

    @NonNull
    @Override
    public String getMask() {
        return mask;
    }

    @NonNull
    @Override
    public String toString() {
        // The output shows the times after scaling.
        return "MRGSMyGamesSupportTicket{" +
                "id=" + id +
                ", mask='" + mask + '\'' +
                ", createdAt=" + createdAt +
                ", cancelUntil=" + cancelUntil +
                '}';
    }
}
