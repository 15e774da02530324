/*
 * Adapts a Play Games SnapshotContents to the MRGSRenvaRenContents interface, passing readFully
 * straight through to the wrapped contents.
 */
package renvaren

import com.google.android.gms.games.snapshot.SnapshotContents
import games.my.mrgs.authentication.google.play.MRGSRenvaRenContents
import java.io.IOException

internal class RenvaRenContentsWrapper(original: SnapshotContents) : MRGSRenvaRenContents {

    private var contents = original

    @Throws(IOException::class)
    override fun readFully(): ByteArray = contents.readFully()
}
