/*
 * Chooses which HTML agreement asset to show and which localization to use. resolveShowFile
 * dispatches on the show reason to resolveAgreementFile, resolveUpdateFile or
 * resolvePublisherUpdateFile, each preferring a non-empty custom file name from the show params
 * over built-in default names. findLocalization matches the device locale against the supplied
 * localizations, and requireAssetFile checks that a chosen path exists in the app's assets.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRRegulation
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import java.io.File
import java.io.IOException
import java.util.Locale

internal object GdprFileResolver {

    @Throws(IOException::class)
    fun Context.requireAssetFile(pathname: String) {
        val file = File(pathname)
        val value = assets.list(file.parent ?: "") ?: error("assets list is null.")
        check(value.contains(file.name)) { " Couldn't find file in assets: $pathname" }
    }

    fun findLocalization(localizations: List<MRGSGDPRLocalization>): MRGSGDPRLocalization? {
        // If two localizations share a language, the last one wins, since associateBy overwrites
        // earlier keys.
        val sourceMap = localizations.associateBy { it.language }

        val locale = Locale.getDefault()
        // For a device locale of German in Germany the lookup order is de-DE, then de, then en.
        val currentLocaleKey = locale.language + "-" + locale.country
        // try to find provided locale: language + country
        var targetLocalization: MRGSGDPRLocalization? = sourceMap[currentLocaleKey]

        // otherwise, try to find user language (de, en ...)
        if (targetLocalization == null) {
            targetLocalization = sourceMap[locale.language]
        }

        // A match from either locale step returns before the English fallback is tried, and a
        // warning-level log is written even on success.
        if (targetLocalization != null) {
            Log.w(TAG, "Find localization for locale: $currentLocaleKey")
            return targetLocalization
        }

        // finally, try to find default english localization
        targetLocalization = sourceMap[DEFAULT_LOCALE]

        if (targetLocalization != null) {
            Log.w(TAG, "Find localization for default language: $DEFAULT_LOCALE")
            return targetLocalization
        }

        val reason = "neither for locale: $currentLocaleKey nor for default language: $DEFAULT_LOCALE"
        Log.w(TAG, "Couldn't find localization $reason")
        return null
    }

    fun resolveAgreementFile(custom: String?, withAdvertising: Boolean): String {
        return if (!custom.isNullOrEmpty()) {
            custom
        } else if (withAdvertising) {
            DEFAULT_AGREEMENT_FILE_NAME_ADVERTISING
        } else {
            DEFAULT_AGREEMENT_FILE_NAME
        }
    }

    fun resolvePublisherUpdateFile(customFile: String?): String {
        return if (!customFile.isNullOrEmpty()) {
            customFile
        } else {
            DEFAULT_PUB_AGREEMENT_FILE_NAME_UPDATES
        }
    }

    fun resolveShowFile(
        params: MRGSGDPRShowParams,
        reason: MRGSGDPRShowReason,
        existing: MRGSGDPRAgreement?,
        skipAdvertising: Boolean
    ): String? {
        // Any reason other than INITIAL, VERSION_UPDATE or PUBLISHER_UPDATE gives null.
        val file: String? = when (reason) {
            MRGSGDPRShowReason.INITIAL -> {
                // Only when the existing agreement's regulation is PIPA does INITIAL use a PIPA
                // file; a null or empty custom PIPA file falls back to the default PIPA name.
                val pipaAgreementFile = if (existing?.regulation == MRGSGDPRRegulation.PIPA) {
                    params.pipaInitialAgreementFile.takeIf {
                        !it.isNullOrEmpty()
                    } ?: DEFAULT_PIPA_INITIAL_AGREEMENT_FILE_NAME_ADVERTISING
                } else {
                    null
                }

                pipaAgreementFile ?: resolveAgreementFile(params.initialAgreementFile, params.withAdvertising())
            }

            MRGSGDPRShowReason.VERSION_UPDATE -> {
                // The advertising variant of the update file is not chosen when skipAdvertising is
                // set, even if the params request advertising.
                resolveUpdateFile(params.updateAgreementFile, params.withAdvertising() && !skipAdvertising)
            }

            MRGSGDPRShowReason.PUBLISHER_UPDATE -> {
                resolvePublisherUpdateFile(params.publisherUpdateFile)
            }

            else -> null
        }

        return file
    }

    fun resolveUpdateFile(custom: String?, withAdvertising: Boolean): String {
        return if (!custom.isNullOrEmpty()) {
            custom
        } else if (withAdvertising) {
            DEFAULT_UPDATE_AGREEMENT_FILE_NAME_ADVERTISING
        } else {
            DEFAULT_UPDATE_AGREEMENT_FILE_NAME
        }
    }

    private const val TAG = "MRGSGDPR"
    private const val DEFAULT_LOCALE = "en"
    private const val DEFAULT_AGREEMENT_FILE_NAME = "mrgsgdpr.html"
    private const val DEFAULT_AGREEMENT_FILE_NAME_ADVERTISING = "mrgsgdpr_advertising.html"
    private const val DEFAULT_UPDATE_AGREEMENT_FILE_NAME = "mrgsgdpr_update.html"
    private const val DEFAULT_UPDATE_AGREEMENT_FILE_NAME_ADVERTISING = "mrgsgdpr_update_advertising.html"
    private const val DEFAULT_PUB_AGREEMENT_FILE_NAME_UPDATES = "mrgsgdpr_publisher_update.html"
    private const val DEFAULT_PIPA_INITIAL_AGREEMENT_FILE_NAME_ADVERTISING = "mrgspipa_advertising.html"
}
