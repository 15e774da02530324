/*
 * Classifies ad markup (adm) by scanning its lowercased text for text markers and regex patterns,
 * in a fixed order where the first hit decides the result. Playable markers yield LIKELY_PLAYABLE.
 * Canvas or engine markers, touch or pointer listeners, or an external script in short markup
 * yield INTERACTIVE_HTML. Every hit is tagged ADM_HINT, and markup with no hit gets
 * CreativeProfileInfo.DEFAULT.
 */
package io.bidmachine.rendering.utils

import io.bidmachine.rendering.model.engagedclick.CreativeProfile
import io.bidmachine.rendering.model.engagedclick.CreativeProfileInfo
import io.bidmachine.rendering.model.engagedclick.ProfileSource

internal object AdmProfileDetector {

    /**
     * Markers are lowercased so that plain contains checks against the lowercased adm match
     * whatever their case.
     */
    private val playableMarkers = listOf(
        "appdata.playable",
        "\"type\":\"p\"",
        "playable_click",
        "engaged_click_tracker",
        "tmlplay",
        "window.dapi",
        "playable.js",
        "asset_provider=luna",
        "af_ad_type=playable",
        "af_ad_format=playable",
        "game.js",
        "playableinteraction",
        "playablefactory",
    ).map { it.lowercase() }

    /**
     * These are only checked after the playable markers miss, so markup containing both "<canvas"
     * and "playable.js" is classed as playable.
     */
    private val canvasMarkers = listOf(
        "<canvas",
        "webgl",
        "requestanimationframe",
        "ontouchstart",
        "phaser",
        "pixi",
        "cocos",
        "createjs",
        "playcanvas",
        "three.js",
        "bamadconfig",
    ).map { it.lowercase() }

    /**
     * Matches calls such as addEventListener('touchstart' or addEventListener(pointerdown, with
     * optional spaces and quote.
     */
    private val touchListenerPatterns = listOf(
        Regex("""addEventListener\s*\(\s*["'`]?(touch|pointer)""", RegexOption.IGNORE_CASE),
    )

    /**
     * The "http" prefix also matches "https" sources.
     */
    private val scriptSrcPattern =
        Regex("""<script[^>]*src\s*=\s*["']?http""", RegexOption.IGNORE_CASE)

    fun detect(adm: String): CreativeProfileInfo {
        val lower = adm.lowercase()

        // Order matters: the first matching group returns, so later groups never override an
        // earlier result.
        if (playableMarkers.any { lower.contains(it) })
            return CreativeProfileInfo(CreativeProfile.LIKELY_PLAYABLE, ProfileSource.ADM_HINT)

        if (canvasMarkers.any { lower.contains(it) })
            return CreativeProfileInfo(CreativeProfile.INTERACTIVE_HTML, ProfileSource.ADM_HINT)

        if (touchListenerPatterns.any { it.containsMatchIn(lower) })
            return CreativeProfileInfo(CreativeProfile.INTERACTIVE_HTML, ProfileSource.ADM_HINT)

        // The external script rule applies only to markup of at most 1500 characters, so a
        // 2000-character page with a remote script falls through to DEFAULT.
        if (lower.length <= 1500 && scriptSrcPattern.containsMatchIn(lower))
            return CreativeProfileInfo(CreativeProfile.INTERACTIVE_HTML, ProfileSource.ADM_HINT)

        return CreativeProfileInfo.DEFAULT
    }
}
