package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * The contents of a snapshot.
 */
public interface MRGSRenvaRenContents {
    /**
     * Get the contents of this snapshot.
     */
    @NonNull
    byte[] readFully() throws IOException;
}
