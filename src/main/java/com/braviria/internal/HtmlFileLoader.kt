/*
 * Reads the ad's HTML with scripts injected, on the background dispatcher, and posts it to
 * eventLiveData together with a base URL built from the ads directory's canonical path and the bid
 * id. Any failure, including a null bid id, is logged and posted as a JS ErrorEvent holding a
 * LoadException.
 */
package com.braviria.internal

import android.net.Uri
import java.io.File
import kotlinx.coroutines.withContext

internal class HtmlFileLoader(private val source: BaseAdViewModel) {
	suspend fun load() {
		try {
			val adId = requireNotNull(source.bidId.get())
			val text = withContext(CoroutineDispatchers.background.value) {
				source.useCase.repository.injectScripts(adId)
			}
			val pathToHtml =
				"${source.defaultAdsDir.canonicalPath}${File.separator}${source.bidId.get()}${File.separator}"
			val data =
				Pair("https://appassets.androidplatform.net$pathToHtml", text)
			source.eventLiveData.postValue(data)
		} catch (e: Exception) {
			val m = "Couldn't load html file for ${Uri.encode(source.bidId.get())}"
			val ce = LoadException(m, e.asCause())
			AdsLogger.ADS.error(ce) { m }
			source.postEvent(ErrorEvent(EventSource.JS, ce))
		}
	}
}
