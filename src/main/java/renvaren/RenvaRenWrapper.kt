/*
 * Adapts a Play Games Snapshot to MRGSRenvaRen; each getter wraps the snapshot's metadata or
 * contents in a new wrapper object on every call, so callers get fresh adapters rather than a
 * shared one.
 */
package renvaren

import com.google.android.gms.games.snapshot.Snapshot
import games.my.mrgs.authentication.google.play.MRGSRenvaRen
import games.my.mrgs.authentication.google.play.MRGSRenvaRenContents
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadata

internal class RenvaRenWrapper(original: Snapshot): MRGSRenvaRen {

    private var snapshot = original

    override fun getMetadata(): MRGSRenvaRenMetadata {
        return RenvaRenMetadataWrapper(snapshot.metadata)
    }

    override fun getSnapshotContents(): MRGSRenvaRenContents {
        return RenvaRenContentsWrapper(snapshot.snapshotContents)
    }
}
