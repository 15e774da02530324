/*
 * Wraps the Play Games SnapshotsClient to show the saved-games picker and to list, open and write
 * snapshots, reporting each outcome to a callback the caller supplies. Each public method fetches
 * a client for the given activity and starts a Task. It routes success and failure to a handler in
 * the companion object, which turns library results and exceptions into MRGS results and errors.
 * The class keeps no fields, so calls share no state here. A save is two Tasks in order: an open
 * that may create the snapshot, then commitAndClose on the opened snapshot.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.AnnotatedData
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.SnapshotsClient.DataOrConflict
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult
import games.my.mrgs.authentication.google.play.MRGSRenvaRen
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadata
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadataChange
import games.my.mrgs.authentication.google.play.internal.ui.MRGSGpgSavedGamesProxyActivity
import games.my.mrgs.authentication.internal.MRGSErrors
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import renvaren.RenvaRenMetadataWrapper
import renvaren.RenvaRenWrapper

/**
 *  @exclude
 */
internal class GoogleSnapshotsClient {

    /**
     * Asks the library for the picker intent built from params and hands it to a proxy activity;
     * the user's choice arrives later through launchSavedGames, and a failure to build the intent
     * becomes a FAILED result via onSelectFailure.
     */
    fun showSavedGames(
        activity: Activity,
        params: MRGSGpgShowSavedGamesParams,
        callback: Consumer<MRGSGpgShowSavedGamesResult>
    ) {
        getSnapshotsClient(activity)
            .getSelectSnapshotIntent(
                params.title,
                params.isAddButtonAllowed,
                params.isDeleteAllowed,
                params.maxSnapshots
            )
            .addOnSuccessListener { intent: Intent ->
                launchSavedGames(activity, callback, intent)
            }
            .addOnFailureListener { exception: Exception ->
                onSelectFailure(callback, exception)
            }
    }

    /**
     * The callback gets wrapped items and a null error on success, or an empty list and an error
     * on failure. forceReload is passed straight to load.
     */
    fun loadSnapshots(
        activity: Activity,
        forceReload: Boolean,
        callback: BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError?>
    ) {
        getSnapshotsClient(activity)
            .load(forceReload)
            .addOnSuccessListener { dataOrBuffer: AnnotatedData<SnapshotMetadataBuffer?> ->
                onLoadSuccess(callback, dataOrBuffer)
            }
            .addOnFailureListener { exception: Exception ->
                onLoadFailure(callback, exception)
            }
    }

    fun openSnapshot(
        activity: Activity,
        fileName: String,
        conflictPolicy: MRGSGpgResolutionPolicy,
        callback: BiConsumer<MRGSRenvaRen?, MRGSError?>
    ) {
        // The false argument is createIfNotFound, so no new snapshot is made for a fileName that
        // does not exist yet.
        getSnapshotsClient(activity)
            .open(fileName, false, toConflictResolution(conflictPolicy))
            .addOnSuccessListener { dataOrConflict: DataOrConflict<Snapshot> ->
                onOpenSuccess(callback, dataOrConflict)
            }
            .addOnFailureListener { exception: Exception ->
                onOpenFailure(callback, exception)
            }
    }

    fun saveSnapshot(
        activity: Activity,
        change: MRGSRenvaRenMetadataChange,
        callback: BiConsumer<Boolean, MRGSError?>
    ) {
        val snapshotsClient = getSnapshotsClient(activity)
        // Here createIfNotFound is true, so saving under a new uniqueName creates the snapshot.
        // The same client instance is captured and passed on so that the later commitAndClose runs
        // on it.
        snapshotsClient
            .open(change.uniqueName, true, toConflictResolution(change.resolutionPolicy))
            .addOnSuccessListener { dataOrConflict: DataOrConflict<Snapshot> ->
                onChangeSuccess(callback, change, snapshotsClient, dataOrConflict)
            }
            .addOnFailureListener { exception: Exception ->
                onChangeFailure(callback, exception)
            }
    }

    private fun getSnapshotsClient(activity: Activity): SnapshotsClient {
        return PlayGames.getSnapshotsClient(activity)
    }

    /**
     * The else branch is reached only by MOST_RECENTLY_MODIFIED, the one enum value not listed;
     * any value added to the enum later would also land there.
     */
    private fun toConflictResolution(policy: MRGSGpgResolutionPolicy): Int {
        return when (policy) {
            MRGSGpgResolutionPolicy.LAST_KNOWN_GOOD -> SnapshotsClient.RESOLUTION_POLICY_LAST_KNOWN_GOOD
            MRGSGpgResolutionPolicy.LONGEST_PLAYTIME -> SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME
            MRGSGpgResolutionPolicy.HIGHEST_PROGRESS -> SnapshotsClient.RESOLUTION_POLICY_HIGHEST_PROGRESS
            else -> SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED
        }
    }

    companion object {
        private fun launchSavedGames(activity: Activity, callback: Consumer<MRGSGpgShowSavedGamesResult>, intent: Intent) {
            MRGSGpgSavedGamesProxyActivity.launch(
                activity,
                intent,
                object : ResultReceiver(Handler(Looper.getMainLooper())) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                        // Any code other than RESULT_CANCELED, not only RESULT_OK, goes on to
                        // parse the bundle.
                        if (resultCode == Activity.RESULT_CANCELED) {
                            callback.accept(SavedGameResult.canceled())
                            return
                        }

                        if (resultData == null) {
                            callback.accept(SavedGameResult.failed(MRGSErrors.apiError("Result bundle is null")))
                            return
                        }

                        // The picker's result intent is expected under the key data; a missing
                        // entry yields null and a FAILED result.
                        val resultIntent = BundleCompat.getParcelable(
                            resultData, "data", Intent::class.java
                        ) ?: run {
                            callback.accept(SavedGameResult.failed(MRGSErrors.apiError("Result intent is null")))
                            return
                        }

                        // EXTRA_SNAPSHOT_NEW is checked first, so an intent carrying both extras
                        // gives NEW with no unique name.
                        if (resultIntent.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW)) {
                            callback.accept(SavedGameResult.newSnapshot())
                        } else if (resultIntent.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
                            IntentCompat.getParcelableExtra(
                                resultIntent, SnapshotsClient.EXTRA_SNAPSHOT_METADATA, SnapshotMetadata::class.java
                            )?.let { metadata: SnapshotMetadata ->
                                callback.accept(SavedGameResult.withMetadata(metadata.uniqueName))
                                // This return leaves onReceiveResult, so the Metadata is null
                                // failure below is reached only when the extra exists but cannot
                                // be read as SnapshotMetadata.
                                return
                            }

                            callback.accept(SavedGameResult.failed(MRGSErrors.apiError("Metadata is null")))
                        } else {
                            callback.accept(SavedGameResult.failed(MRGSErrors.apiError("Unknown result")))
                        }
                    }
                })
        }

        private fun onSelectFailure(callback: Consumer<MRGSGpgShowSavedGamesResult>, exception: Exception) {
            exception.let {
                // ApiException carries a status code, so its message includes it: statusCode 4
                // gives "ApiException code: 4. Message: ..."; any other exception contributes only
                // its message. Every failure handler below repeats this split.
                callback.accept(SavedGameResult.failed(if (it is ApiException) {
                    MRGSErrors.apiError("ApiException code: ${it.statusCode}. Message: ${it.message}")
                } else {
                    MRGSErrors.apiError("Task exception: ${it.message}")
                }))
            }
        }

        private fun onLoadSuccess(callback: BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError?>, dataOrBuffer: AnnotatedData<SnapshotMetadataBuffer?>) {
            // use releases the metadata buffer only after both the mapping and the callback
            // finish. It also accepts a null buffer, which gives an empty list with no error.
            dataOrBuffer.get().use { buffer ->
                val items = buffer?.map {
                    RenvaRenMetadataWrapper(it)
                } ?: emptyList()

                callback.accept(items, null)
            }
        }

        private fun onLoadFailure(callback: BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError?>, exception: Exception) {
            exception.let {
                callback.accept(
                    emptyList<RenvaRenMetadataWrapper>(), if (it is ApiException) {
                        MRGSErrors.apiError("ApiException code: ${it.statusCode}. Message: ${it.message}")
                    } else {
                        MRGSErrors.apiError("Task exception: ${it.message}")
                    }
                )
            }
        }

        private fun onOpenSuccess(callback: BiConsumer<MRGSRenvaRen?, MRGSError?>, dataOrConflict: DataOrConflict<Snapshot>) {
            // A conflict is not resolved here; it is reported as an error with a null snapshot
            // even though the Task itself succeeded.
            if (dataOrConflict.isConflict) {
                callback.accept(null, MRGSErrors.apiError("Couldn't load saved game because of conflicts"))
                return
            }

            // The let block evaluates to the Unit from accept, which is non-null, so the elvis
            // branch runs only when data itself is null.
            dataOrConflict.data?.let {
                callback.accept(RenvaRenWrapper(it), null)
            } ?: callback.accept(null, MRGSErrors.apiError("Google returned success result with not data"))
        }

        private fun onOpenFailure(callback: BiConsumer<MRGSRenvaRen?, MRGSError?>, exception: Exception) {
            exception.let {
                callback.accept(
                    null, if (it is ApiException) {
                        MRGSErrors.apiError("ApiException code: ${it.statusCode}. Message: ${it.message}")
                    } else {
                        MRGSErrors.apiError("Task exception: ${it.message}")
                    }
                )
            }
        }

        private fun onChangeSuccess(
            callback: BiConsumer<Boolean, MRGSError?>,
            change: MRGSRenvaRenMetadataChange,
            snapshotsClient: SnapshotsClient,
            dataOrConflict: DataOrConflict<Snapshot>
        ) {
            // As with opening, a conflict ends the save with false and an error before anything is
            // written.
            if (dataOrConflict.isConflict) {
                callback.accept(false, MRGSErrors.apiError("Couldn't load saved game because of conflicts"))
                return
            }

            dataOrConflict.data?.let { snapshot ->
                change.content?.let {
                    val snapshotContents = snapshot.snapshotContents
                    snapshotContents.writeBytes(it)
                }

                // Only the non-null fields of change are set on the builder, so fields left unset
                // stay out of the metadata change; both numeric values are converted with toLong.
                val snapshotMetadataChange = SnapshotMetadataChange.Builder().apply {
                    change.coverImage?.let { setCoverImage(it) }
                    change.description?.let { setDescription(it) }
                    change.playedTimeMillis?.let { setPlayedTimeMillis(it.toLong()) }
                    change.progressValue?.let { setProgressValue(it.toLong()) }
                }.build()

                // commitAndClose is a second Task, so the callback fires only when it completes:
                // true with no error on success, false with an error on failure. The let block
                // evaluates to this Task, so the elvis below runs only for null data.
                snapshotsClient.commitAndClose(snapshot, snapshotMetadataChange)
                    .addOnSuccessListener {
                        onCommitSuccess(callback)
                    }
                    .addOnFailureListener {
                        onCommitFailure(callback, it)
                    }
            } ?: callback.accept(false, MRGSErrors.apiError("Google returned success result with not data"))
        }

        private fun onChangeFailure(callback: BiConsumer<Boolean, MRGSError?>, exception: Exception) {
            exception.let {
                callback.accept(
                    false, if (it is ApiException) {
                        MRGSErrors.apiError("ApiException code: ${it.statusCode}. Message: ${it.message}")
                    } else {
                        MRGSErrors.apiError("Task exception: ${it.message}")
                    }
                )
            }
        }

        private fun onCommitSuccess(callback: BiConsumer<Boolean, MRGSError?>) {
            callback.accept(true, null)
        }

        private fun onCommitFailure(callback: BiConsumer<Boolean, MRGSError?>, exception: Exception) {
            exception.let {
                callback.accept(
                    false, if (it is ApiException) {
                        MRGSErrors.apiError("ApiException code: ${it.statusCode}. Message: ${it.message}")
                    } else {
                        MRGSErrors.apiError("Task exception: ${it.message}")
                    }
                )
            }
        }
    }
}
