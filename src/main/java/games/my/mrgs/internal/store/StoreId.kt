/*
 * Identifies each supported store and the platform it serves.
 */
package games.my.mrgs.internal.store

import games.my.mrgs.MRGSPlatform

internal enum class StoreId(private val id: String, val targetPlatform: MRGSPlatform) {
    GOOGLE_PLAY_STORE("googlePlayStore", MRGSPlatform.ANDROID)
    ;
}
