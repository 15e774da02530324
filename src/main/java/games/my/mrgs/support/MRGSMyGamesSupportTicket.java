package games.my.mrgs.support;

import androidx.annotation.NonNull;

/**
 * An account deletion ticket: its id, masked account name, and when it was made and may be
 * cancelled until (milliseconds).
 */
public interface MRGSMyGamesSupportTicket {
    long getId();

    @NonNull
    String getMask();

    long getCreatedAt();

    long getCancelUntil();
}
