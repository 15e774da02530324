package app.gdpr

import android.content.Context

/**
 * Builds the agreement page, answers the page's links and reports the user's choice.
 */
internal interface GdprPresenter : GdprWebViewClient.GdprWebViewListener {
    val backgroundColor: Int

    fun detachView()

    fun loadHtml(context: Context)

    fun onBackPressed()
}
