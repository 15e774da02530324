/*
 * Exposes a Play Games SnapshotMetadata through the MRGSRenvaRenMetadata interface by forwarding
 * each getter to the matching property of the wrapped object, so every call reads the wrapped
 * metadata at that moment.
 */
package renvaren

import com.google.android.gms.games.snapshot.SnapshotMetadata
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadata

internal class RenvaRenMetadataWrapper(original: SnapshotMetadata) : MRGSRenvaRenMetadata {
    private val metadata = original

    override fun getDescription(): String = metadata.description

    override fun getDeviceName(): String? = metadata.deviceName

    override fun getLastModifiedTimestamp(): Long = metadata.lastModifiedTimestamp

    override fun getPlayedTime(): Long = metadata.playedTime

    override fun getProgressValue(): Long = metadata.progressValue

    override fun getSnapshotId(): String = metadata.snapshotId

    override fun getUniqueName(): String = metadata.uniqueName

    /**
     * The text names the interface type rather than this class and embeds the wrapped metadata's
     * own toString.
     */
    override fun toString(): String {
        return "MRGSRenvaRenMetadata(metadata=$metadata)"
    }
}
