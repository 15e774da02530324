package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

/**
 * A cloud save game. A snapshot consists of two parts:
 *
 * <ol>
 * <li>a {@link MRGSRenvaRenMetadata} object containing information about the game snapshot
 *     such as unique name, description, etc.</li>
 * <li>a {@link MRGSRenvaRenContents} object, which contains the buffer of bytes that makes up the
 *       contents.</li>
 * </ol>
 */
public interface MRGSRenvaRen {
    /**
     * Return the snapshot metadata object associated with this snapshot.
     */
    @NonNull
    MRGSRenvaRenMetadata getMetadata();
    /**
     * Return the snapshot contents object associated with this snapshot.
     */
    @NonNull
    MRGSRenvaRenContents getSnapshotContents();
}
