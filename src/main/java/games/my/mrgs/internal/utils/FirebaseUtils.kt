/*
 * Reads the Firebase Analytics app instance id through reflection and keeps it in this object for
 * later calls. isLibExist checks once whether the analytics class can be found. fetchAppInstanceId
 * first answers from its cached id or its failure flag. Otherwise it calls
 * FirebaseAnalytics.getInstance, then getAppInstanceId, then Tasks.await, in that order.
 */
package games.my.mrgs.internal.utils

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.ReflectUtils
import java.util.concurrent.TimeUnit

internal object FirebaseUtils {

    /**
     * Stays null when the awaited result is null, so the next call queries Firebase again instead
     * of treating that as a failure.
     */
    private var appInstanceId: String? = null

    /**
     * Set by any throwable in fetchAppInstanceId and never cleared.
     */
    private var appInstanceIdFailed = false

    @JvmStatic
    val isLibExist: Boolean by lazy {
        ReflectUtils.isClassAvailable("com.google.firebase.analytics.FirebaseAnalytics")
    }

    // Firebase Analytics returns a task containing the instance id.
    // The calling thread is blocked for up to 30s until the task completes.
    // After a failure no further attempts are made.

    @JvmStatic
    fun fetchAppInstanceId(): String? {
        if (appInstanceId != null) {
            return appInstanceId
        }

        if (appInstanceIdFailed) {
            return null
        }

        return try {
            val getInstance = ReflectUtils.invokeStaticMethod(
                "com.google.firebase.analytics.FirebaseAnalytics",
                "getInstance",
                arrayOf(Context::class.java),
                arrayOf(MRGService.getAppContext()),
            )

            // The !! turns a null task into an exception, so the catch below records it as a
            // failure.
            val getAppInstanceId = ReflectUtils.invokeMethod(getInstance, "getAppInstanceId", arrayOf(), arrayOf())!!

            // The superclass of the returned task is passed as the parameter type so the lookup
            // matches the Task parameter of await, not the runtime implementation class.
            val getAppInstanceIdTask = ReflectUtils.invokeStaticMethod(
                "com.google.android.gms.tasks.Tasks",
                "await",
                arrayOf(
                    getAppInstanceId::class.java.superclass,
                    Long::class.java,
                    TimeUnit::class.java,
                ),
                arrayOf(getAppInstanceId, 30_000L, TimeUnit.MILLISECONDS)
            )
            val appInstanceId = getAppInstanceIdTask?.toString()

            this.appInstanceId = appInstanceId
            appInstanceId
        } catch (e: Throwable) {
            MRGSLog.error(
                "MRGService#appInstanceId failed, " +
                        "cause: ${e.message}", e
            )
            appInstanceIdFailed = true
            return null
        }
    }
}
