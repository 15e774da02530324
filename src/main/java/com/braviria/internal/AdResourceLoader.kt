package com.braviria.internal

import di.DoubleCheckProvider
import di.InstanceFactory
import di.Preconditions
import di.Provider
import java.io.File
import java.io.IOException
import webkit.WebFileLoader

/**
 * Per-bid scope that serves the bid's cached ad files.
 */
internal class AdResourceLoader(
  val component: ServiceComponent,
  eventFactory: EventFactory,
  factory: MessageFactory,
  val bidId: BidId
) {

  /**
   * This loader is bound to this scope's bid id, together with the shared application, ads
   * directory and request factory.
   */
  val adLoader: Provider<*> = DoubleCheckProvider.provider(
    AdLoader(
      component.applicationRef,
      InstanceFactory.create(bidId),
      component.adsDirectory,
      component.adRequestFactory,
    )
  )

  /**
   * The asset loader that handles the content resources.
   */
  @Throws(IOException::class)
  fun loadAdResource(): WebViewAdClient {
    val adContext = component.context
    val adsDir = AdsCacheDirProvider.provideAdsDir(component.module, adContext)
    // Throws IllegalArgumentException when the bid has no id. Each bid's files live in a directory
    // named after its id.
    val dir = requireNotNull(bidId.get()).let { File(adsDir, it) }
    val loader = WebFileLoader.Builder()
      .addPathHandler("${dir.canonicalPath}${File.separator}", WebFileLoader.AssetsPathHandler(adContext, dir))
      .build()
    val fileLoader = Preconditions.checkNotNullFromProvides(loader)
    return Preconditions.checkNotNullFromProvides(WebViewAdClient(fileLoader))
  }
}
