/*
 * Reads facts about the host app from its Context and PackageManager, and computes each one once,
 * on first access, through a lazy property. The installer name and the instance id are also saved
 * in the SharedPreferences from prefsProvider, so later processes reuse the stored values instead
 * of querying again or generating a new id. The hardware-acceleration check for one activity is
 * cached in a field and guarded by double-checked locking on this object.
 */
package com.braviria.internal

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.os.ConfigurationCompat
import java.util.Locale
import java.util.UUID

internal class AppInstallInfo(
    private val context: Context,
    val prefsProvider: Lazy<SharedPreferences>
) {

    /**
     * Null until isBraviriaActivityFlagged first returns; after that it holds the answer, so later
     * calls skip the package manager lookup.
     */
    private var activityFlagCache: Boolean? = null

    val packageName by lazy { loadPackageName() }
    val language by lazy { loadLanguage() }
    val installerName by lazy { loadInstallerName() }
    val versionName by lazy { loadVersionName() }
    val packageInfo by lazy { loadPackageInfo() }

    /**
     * The first read returns a cached answer without locking. The second read, inside the lock,
     * stops a thread that missed the cache from repeating a lookup another thread has just
     * finished. If the activity is not declared, getActivityInfo throws NameNotFoundException and
     * nothing is cached.
     */
    fun isBraviriaActivityFlagged(context: Context) = activityFlagCache ?: synchronized(this) {
        activityFlagCache ?: run {
            val cn = ComponentName(context, "com.braviria.internal.ads.ui.BraviriaActivity")
            ((context.packageManager.getActivityInfo(cn, 0).flags
                    and ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0)
                .also { activityFlagCache = it }
        }
    }

    /**
     * Takes the first locale of the current configuration and falls back to the JVM default when
     * the list is empty or its first entry is null. It keeps only the language code, e.g. "en" for
     * en-US.
     */
    private fun loadLanguage() = ConfigurationCompat
        .getLocales(context.resources.configuration)
        .let { if (it.isEmpty) Locale.getDefault() else it[0] ?: Locale.getDefault() }
        .language

    private fun loadPackageName(): String = context.packageName

    /**
     * Returns the long version code as a decimal string, not the PackageInfo object.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private fun loadPackageInfo(): String = PackageInfoCompat.getLongVersionCode(
        context.packageManager.getPackageInfo(context.packageName, 0)
    ).toString()

    /**
     * versionName can be null, and orEmpty turns that into "".
     */
    @SuppressLint("QueryPermissionsNeeded")
    private fun loadVersionName(): String = context.packageManager
        .getPackageInfo(context.packageName, 0).versionName.orEmpty()

    //<editor-fold desc="Load installer name">
    @SuppressLint("QueryPermissionsNeeded", "InlinedApi")
    private fun loadInstallerName(): String {
        // Any stored value wins, even an empty string; only a missing key leads to a package
        // manager query.
        var installerName = prefsProvider.value.getString("appInstallerName", null)
        if (installerName == null) {
            installerName = when {
                // getInstallSourceInfo is available from API 30 (R); older versions use the
                // deprecated getInstallerPackageName.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    val installerInfo =
                        context.packageManager.getInstallSourceInfo(context.packageName)
                    installerInfo.installingPackageName
                }

                else -> @Suppress(
                    "DEPRECATION"
                ) context.packageManager.getInstallerPackageName(context.packageName)
            }
            // When no installer is reported, an empty string is stored, so the query is not
            // repeated on later runs.
            prefsProvider.value.edit().putString("appInstallerName", installerName ?: "")
                .apply()
        }
        // Callers always get a non-null string, "" when the installer is unknown.
        return installerName ?: ""
    }
    //</editor-fold>

    //<editor-fold desc="Load unique (as much as possible) feature-value">
    val instanceId by lazy { loadInstanceId() }

    private fun loadInstanceId(): String {
        // A missing key and an empty stored id are treated the same.
        var instanceId = prefsProvider.value.getString("appInstallInstanceId", "").orEmpty()
        if (instanceId.isEmpty()) {
            // A new random UUID is saved, so the same id is returned on later runs until the
            // preferences are cleared.
            instanceId = UUID.randomUUID().toString()
            prefsProvider.value.edit().putString("appInstallInstanceId", instanceId).apply()
        }
        return instanceId
    }
    //</editor-fold>
}
