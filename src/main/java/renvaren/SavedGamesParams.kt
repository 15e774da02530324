/*
 * Holds the options for showing the saved-games screen. They are collected through a mutable
 * builder and frozen into a params object by build. The builder starts with no title, adding and
 * deleting allowed, and a limit of -1. The params constructor copies each field once, turning a
 * null title into an empty string and any non-positive limit into -1.
 */
package renvaren

import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams

internal class SavedGamesParams(builder: SavedGamesParamsBuilder) : MRGSGpgShowSavedGamesParams() {

    private val title: String = builder.title ?: ""

    private val addButtonAllowed: Boolean = builder.addButtonAllowed

    private val deleteAllowed: Boolean = builder.deleteAllowed

    /**
     * Normalizes the limit: 0 and -5 both become -1, while 3 stays 3.
     */
    private val maxSnapshots: Int = if (builder.maxSnapshots > 0) builder.maxSnapshots else -1

    override fun getMaxSnapshots(): Int {
        return maxSnapshots
    }

    override fun getTitle(): String = title

    override fun isAddButtonAllowed(): Boolean = addButtonAllowed

    override fun isDeleteAllowed(): Boolean = deleteAllowed

    override fun toString(): String {
        return "MRGSGpgShowSavedGamesParams(title='${title}', addButtonAllowed=${addButtonAllowed}, deleteAllowed=${deleteAllowed}, maxSnapshots=${maxSnapshots})"
    }

    /**
     * Each setter only records its value and returns this builder so calls can be chained; build
     * can run repeatedly, each time giving a separate params object from the current settings.
     */
    class SavedGamesParamsBuilder : MRGSGpgShowSavedGamesParams.Builder() {

        // defaults
        var title: String? = null
            private set

        var addButtonAllowed = true
            private set

        var deleteAllowed = true
            private set

        var maxSnapshots = -1
            private set

        override fun setAddButtonAllowed(addButtonAllowed: Boolean): MRGSGpgShowSavedGamesParams.Builder {
            this.addButtonAllowed = addButtonAllowed
            return this
        }

        override fun setDeleteAllowed(deleteAllowed: Boolean): MRGSGpgShowSavedGamesParams.Builder {
            this.deleteAllowed = deleteAllowed
            return this
        }

        override fun setMaxSnapshots(maxSnapshots: Int): MRGSGpgShowSavedGamesParams.Builder {
            this.maxSnapshots = maxSnapshots
            return this
        }

        override fun setTitle(title: String?): MRGSGpgShowSavedGamesParams.Builder {
            this.title = title
            return this
        }

        override fun build(): MRGSGpgShowSavedGamesParams {
            return SavedGamesParams(this)
        }
    }
}
