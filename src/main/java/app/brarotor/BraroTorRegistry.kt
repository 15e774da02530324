/*
 * Gathers version strings of third-party SDKs present at runtime, through reflection, into a map
 * from SDK name to version. A fixed list built in init gives each SDK a class to probe and,
 * optionally, a static method to call; entries without a method read a static field instead.
 * collectVersions tries AppsFlyer first through its singleton instance, then walks the list in
 * order, skipping absent classes and any lookup that throws or returns a non-String. One shared
 * instance is created lazily by getInstance.
 */
package app.brarotor

import games.my.mrgs.internal.ReflectionHelper

internal class BraroTorRegistry private constructor() {
    private data class BraroTor(
        val sdkName: String,
        private val sdkClassName: String,
        private val sdkMethodName: String?
    ) {
        val className: String get() = sdkClassName
        val methodName: String? get() = sdkMethodName
    }

    /**
     * The order of this list is the order of the collected map, since results go into a
     * LinkedHashMap.
     */
    private val sdks = mutableListOf<BraroTor>()

    init {
        sdks.add(BraroTor("AppCenter", "com.microsoft.appcenter.AppCenter", "getSdkVersion"))
        sdks.add(BraroTor("Applovin", "com.applovin.sdk.AppLovinSdk", null))
        sdks.add(BraroTor("IronSource", "com.ironsource.mediationsdk.utils.IronSourceUtils", "getSDKVersion"))

        // The replace turns the literal into com.my.tracker.MyTracker.
        val MyTracker = "com.my.tracker.MTracker".replace("MT", "MyT")
        sdks.add(BraroTor("MTracker", MyTracker, null))

        sdks.add(BraroTor("Firebase", "com.google.firebase.BuildConfig", null))

        sdks.add(BraroTor("Facebook", "com.facebook.FacebookSdk", "getSdkVersion"))
    }

    private fun readBuildConfigVersion(className: String): String? {
        // The Firebase entry reads BuildConfig.VERSION_NAME, while Applovin and MTracker read a
        // field named VERSION.
        val versionFiledName = if (className.contains("BuildConfig")) "VERSION_NAME" else "VERSION"
        return try {
            // Any exception, such as a missing field, yields null, so one unreadable SDK does not
            // stop collection.
            ReflectionHelper.getStaticField(className, versionFiledName).let { if (it is String) it.toString() else null }
        } catch (e: Exception) {
            null
        }
    }

    private fun readStaticVersion(className: String, methodName: String): String? {
        return try {
            ReflectionHelper.invokeStatic(className, methodName).let { if (it is String) it.toString() else null }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * AppsFlyer's version comes from an instance method and is split on spaces, keeping the second
     * token: "v 6.1 x" gives "6.1"; a one-token string adds nothing.
     */
    private fun addAppsFlyerVersion(map: MutableMap<String, String>) {
        if (ReflectionHelper.classExists("com.appsflyer.AppsFlyerLib")) {
            val instance = ReflectionHelper.invokeStatic("com.appsflyer.AppsFlyerLib", "getInstance")
            if (instance != null) {
                try {
                    val versionString = ReflectionHelper.invokeMethod(instance, "getSdkVersion").let {
                        if (it is String) it.toString() else null
                    }

                    if (versionString != null) {
                        val tokens = versionString.split(" ")
                        if (tokens.size >= 2) {
                            map["AppsFlyer"] = tokens[1]
                        }
                    }
                } catch (e: Exception) {

                }
            }
        }
    }

    fun collectVersions(): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        addAppsFlyerVersion(result)
        for (sdk in sdks) {
            if (!ReflectionHelper.classExists(sdk.className)) {
                continue
            }

            val methodName = sdk.methodName
            val sdkVersion = if (methodName == null) {
                readBuildConfigVersion(sdk.className)
            } else {
                readStaticVersion(sdk.className, methodName)
            }

            if (sdkVersion != null) {
                // SDKs whose version cannot be read are left out of the map rather than stored
                // with a placeholder.
                result[sdk.sdkName] = sdkVersion
            }
        }

        return result
    }

    companion object {
        @Volatile
        private var instance: BraroTorRegistry? = null

        @JvmStatic
        fun getInstance(): BraroTorRegistry {
            // A non-null volatile read returns without locking; the recheck inside the lock keeps
            // two racing callers from creating two registries.
            var instance = this.instance
            if (instance != null) {
                return instance
            }

            synchronized(BraroTorRegistry::class.java) {
                instance = this.instance
                if (instance == null) {
                    this.instance = BraroTorRegistry()
                    instance = this.instance
                }

                return instance!!
            }
        }
    }
}
