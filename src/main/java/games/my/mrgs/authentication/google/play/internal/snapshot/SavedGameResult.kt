/*
 * Holds the outcome of the saved-games picker and is built only through the factory methods. Each
 * factory pairs a status with the fields that status uses: a unique name for METADATA, an error
 * for FAILED, and neither for CANCELED or NEW.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult

/**
 *  @exclude
 */
internal class SavedGameResult private constructor(
    private val status: MRGSGpgShowSavedGamesResult.Status,
    private val uniqueName: String? = null,
    private val error: MRGSError? = null
) : MRGSGpgShowSavedGamesResult {

    override fun getStatus() = status

    override fun getUniqueName() = uniqueName

    override fun getError() = error

    /**
     * Optional parts are appended only when set, so a canceled result prints just its status
     * inside the braces.
     */
    override fun toString(): String {
        return StringBuilder().apply {
            append("MRGSGpgShowSavedGamesResult{")
            append("status=")
            append(status)
            append(if (uniqueName == null) "" else ", uniqueName=$uniqueName")
            append(if (error != null) ", error=$error" else "")
            append("}")
        }.toString()
    }

    companion object Factory {
        fun canceled() = SavedGameResult(MRGSGpgShowSavedGamesResult.Status.CANCELED)

        @JvmStatic
        fun failed(error: MRGSError): SavedGameResult =
            SavedGameResult(MRGSGpgShowSavedGamesResult.Status.FAILED, error = error)

        fun withMetadata(uniqueName: String) =
            SavedGameResult(MRGSGpgShowSavedGamesResult.Status.METADATA, uniqueName)

        fun newSnapshot() = SavedGameResult(MRGSGpgShowSavedGamesResult.Status.NEW)
    }
}
