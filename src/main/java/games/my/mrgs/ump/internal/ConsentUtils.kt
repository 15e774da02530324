/*
 * Two helpers for consent handling. The first reads the IABTCF purpose-consent string from default
 * shared preferences and tests one purpose's character. The second calls FirebaseApp.initializeApp
 * through reflection and only logs if that fails.
 */
package games.my.mrgs.ump.internal

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log


internal fun Context.isPurposeConsented(purpose: Int): Boolean {
    val index = purpose - 1
    return with(PreferenceManager.getDefaultSharedPreferences(this)) {
        val purposeConsent = getString("IABTCF_PurposeConsents", "").orEmpty()
        // Purposes are 1-based. Purpose 3 with "1101" reads index 2, which is '0', so the result
        // is false. Zero, negative or too-large purposes also return false.
        index in 0..<purposeConsent.length && purposeConsent[index] == '1'
    }
}

internal fun initFirebase(context: Context) {
    try {
        val firebaseApp = Class.forName("com.google.firebase.FirebaseApp")
        firebaseApp
            .getMethod(
                "initializeApp",
                Context::class.java,
            )
            .invoke(
                /* obj = */ null,
                /* args = */ context,
            )
        Log.d(
            "MRGService",
            "[MRGSUmp] FirebaseApp#initializeApp was called via reflection",
        )
    } catch (t: Throwable) {
        Log.w(
            "MRGService",
            "[MRGSUmp] FirebaseApp#initializeApp via reflection failed, cause: $t",
        )
    }
}
