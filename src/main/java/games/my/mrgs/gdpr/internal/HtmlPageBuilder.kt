/*
 * Fills an agreement HTML template. build replaces each placeholder found in the page with its
 * localized text and wraps that text for Korean. It then adds the project id to the known terms
 * and privacy links and, when a base URL is given, swaps it in. Without a localization the
 * placeholders stay in the page.
 */
package games.my.mrgs.gdpr.internal

import storage.StringUtils

internal class HtmlPageBuilder(
    private val projectId: String,
    private val publisher: String,
    private val html: String,
    private val baseUrl: String?,
    private val localization: Localization?
) {
    /**
     * Each token is the literal text searched for in the template. The dollar signs are escaped so
     * Kotlin does not treat them as string templates.
     */
    private enum class PlaceHolder(val placeholder: String) {
        HEADER("\$GDPR_HEADER\$"),
        UPDATE_HEADER("\$GDPR_UPDATE_HEADER\$"),
        TEXT("\$GDPR_TEXT\$"),
        UPDATE_TEXT("\$GDPR_UPDATE_TEXT\$"),
        UPDATE_CHECKBOX("\$GDPR_UPDATE_CHECK_BOX\$"),
        ADVERTISING_TEXT("\$GDPR_ADVERTISING_TEXT\$"),
        ADVERTISING_CHECK_BOX("\$GDPR_ADVERTISING_CHECK_BOX\$"),
        SUBMIT_BUTTON("\$GDPR_SUBMIT_BUTTON\$"),
        CONTINUE_BUTTON("\$GDPR_CONTINUE_BUTTON\$"),
        PUBLISHER_UPDATE_TEXT("\$GDPR_PUBLISHER_UPDATE_TEXT\$");
    }

    private val urls = listOf(
        "https://portal.example/pub/terms.php",
        "https://portal.example/pub/privacy.php"
    )

    private fun resolveHolder(holder: PlaceHolder, localization: Localization): String {
        return when (holder) {
            PlaceHolder.HEADER -> localization.header
            PlaceHolder.UPDATE_HEADER -> localization.updateHeader
            PlaceHolder.TEXT -> localization.text
            PlaceHolder.UPDATE_TEXT -> localization.updateText
            PlaceHolder.UPDATE_CHECKBOX -> localization.updateCheckBox
            PlaceHolder.ADVERTISING_TEXT -> localization.advertisingText
            PlaceHolder.ADVERTISING_CHECK_BOX -> localization.advertisingCheckBox
            PlaceHolder.SUBMIT_BUTTON -> localization.submitButton
            PlaceHolder.CONTINUE_BUTTON -> localization.continueButton
            // The publisher text has its own nested token, which is filled with the trimmed
            // publisher name.
            PlaceHolder.PUBLISHER_UPDATE_TEXT -> localization.publisherUpdateText.replace("\$GDPR_PUBLISHER\$", publisher.trim())
        }
    }

    // Adds the application id to the known agreement links in the page
    private fun addAppIdToLinks(html: String): String {
        // An empty project id or page is returned as it is, and the base URL replacement is
        // skipped as well.
        if (projectId.isEmpty() || html.isEmpty()) {
            return html
        }
        var formattedHtml = html
        for (url in urls) {
            val appId = "appId=${projectId}"
            val urlWithParams = "$url?$appId"
            // Only the first matching pattern applies for each URL. A link followed by ? already
            // has a query, so appId is put first and followed by &. A quoted bare link gets ?appId
            // added. For example, with id 42 the quoted terms link becomes the terms link followed
            // by ?appId=42.
            when {
                formattedHtml.contains("$url?") -> formattedHtml = formattedHtml.replace("$url?", "$url?$appId&")
                formattedHtml.contains("\"$url\"") -> formattedHtml = formattedHtml.replace("\"$url\"", "\"$urlWithParams\"")
            }
        }

        return if (!baseUrl.isNullOrEmpty()) {
            StringUtils.replaceDefaultUrls(formattedHtml, baseUrl)
        } else formattedHtml
    }

    fun build(): String {
        var html = html
        localization?.let { localization ->
            for (holder in PlaceHolder.values()) {
                // Only placeholders present in the page are resolved, and replace changes every
                // occurrence.
                if (html.contains(holder.placeholder)) {
                    var replacement = resolveHolder(holder, localization)

                    if (localization.language == "ko") {
                        // Keeps Korean words from being broken across lines
                        replacement = "<p style=\"word-break: keep-all; margin: 0; padding: 0;\">${replacement}</p>"
                    }

                    html = html.replace(holder.placeholder, replacement)
                }
            }
        }

        // Links are rewritten after substitution, so links inside the localized texts are tagged
        // too.
        html = addAppIdToLinks(html)

        return html
    }
}
