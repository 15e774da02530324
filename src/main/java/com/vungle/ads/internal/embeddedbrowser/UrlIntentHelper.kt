/*
 * Decides whether a URL from the embedded browser should leave it and, if so, hands it to an
 * installed app through a browsable VIEW intent. tryOpenExternal chains a null check,
 * isExternalUrl and openInInstalledApp. Custom-scheme links go through openCustomScheme with a
 * caller-supplied whitelist. Both launchers start activities via startActivityChecked and report
 * failure as false rather than throwing.
 */
package com.vungle.ads.internal.embeddedbrowser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.utils.Logger
import com.vungle.ads.internal.util.VungleLog
import java.net.URI

internal object UrlIntentHelper {

    internal val storeHosts = setOf(
        "play.google.com",
        "market.android.com",
        "play.app.goo.gl",
    )

    /**
     * Standard URL schemes. Any other well-formed scheme is treated as a
     * custom (deep-link) scheme.
     */
    internal val schemes = setOf(
        "http",
        "https",
        "about",
        "data",
        "javascript",
        "file",
        "content",
        "intent",
        "blob",
        "ws",
        "wss",
        "ftp",
    )

    internal val schemePattern = Regex("[A-Za-z][A-Za-z0-9+.-]*")

    fun tryOpenExternal(context: Context, url: String?, policy: StoreConfig): Boolean =
        url != null && isExternalUrl(url, policy) && openInInstalledApp(context, url)

    fun isExternalUrl(url: String, policy: StoreConfig): Boolean {
        if (!UrlChecker.isValidUrl(url)) return false

        // A URL that fails to parse, or that has no host, stays in the browser.
        runCatching { URI(url).host }.getOrNull() ?: return false
        if (isPlayStoreUrl(url, policy)) return false
        // A null pattern counts as no match, so the URL is treated as external.
        return policy.pattern?.containsMatchIn(url) != true
    }

    fun isPlayStoreUrl(url: String, policy: StoreConfig): Boolean {
        if (!UrlChecker.isValidUrl(url)) return false
        if (policy.pattern == null) {
            // Without a pattern only the fallback pattern is checked.
            return policy.fallbackPattern?.containsMatchIn(url) == true
        }
        val host = runCatching { URI(url).host }.getOrNull()?.lowercase() ?: return false
        return storeHosts.contains(host)
    }

    fun hasCustomScheme(url: String): Boolean {
        val colon = url.indexOf(':')
        if (colon <= 0) return false
        val scheme = url.substring(0, colon)
        return scheme.matches(schemePattern) && scheme.lowercase() !in schemes
    }

    // Opens a custom-scheme (deep-link) URL only when its scheme is whitelisted.
    fun openCustomScheme(
        context: EmbeddedBrowserActivity,
        url: String,
        schemeWhitelist: Set<String>,
    ): Boolean {
        if (!hasCustomScheme(url)) return false
        // The scheme is lowercased before the lookup, so whitelist entries must be lowercase to
        // match.
        val scheme = url.substringBefore(':').lowercase()
        if (scheme !in schemeWhitelist) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivityChecked(intent)
            VungleLog.debug("EmbeddedBrowser", "custom scheme opened in an installed app")
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (e: Exception) {
            VungleLog.warn("EmbeddedBrowser", "custom-scheme open failed: ${e.javaClass.simpleName}")
            false
        }
    }

    fun openInInstalledApp(context: Context, url: String): Boolean {
        // Below Android 11 this never tries and returns false, since
        // FLAG_ACTIVITY_REQUIRE_NON_BROWSER arrives in API R.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                // With this flag, the start throws ActivityNotFoundException when only browsers
                // could handle the URL, which becomes false below.
                addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER)
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }

        return try {
            context.startActivityChecked(intent)
            VungleLog.debug("EmbeddedBrowser", "url opened in an installed app")
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (e: Exception) {
            VungleLog.warn("EmbeddedBrowser", "app-open check failed: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Logs a fixed message, silently ignores a null intent, and reports the intent to
     * BrandSafetyUtils.detectAdClick before starting it. Start errors propagate to the callers'
     * catch blocks.
     */
    fun Context.startActivityChecked(intent: Intent?) {
        Logger.d(
            "SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V"
        );
        if (intent == null) return
        BrandSafetyUtils.detectAdClick(intent, "com.vungle");
        startActivity(intent)
    }
}
