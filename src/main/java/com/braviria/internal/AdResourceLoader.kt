/*
 * Builds per-bid pieces from the shared ServiceComponent. The first is a view-model factory,
 * created once, that is fed the bid id and the ads cache directory. The second is a WebView client
 * whose asset loader serves files from the bid's folder under that cache directory.
 */
package com.braviria.internal

import androidx.lifecycle.ViewModel
import androidx.webkit.WebViewAssetLoader
import dagger.internal.DoubleCheck
import dagger.internal.Preconditions
import java.io.File
import java.io.IOException
import javax.inject.Provider

/**
 * Per-bid scope that serves the bid's cached ad files.
 */
internal class AdResourceLoader(
  val component: ServiceComponent,
  val bidId: BidId<String>
) {

  val adLoader: Provider<ViewModel> = DoubleCheck.provider<AdsViewModelFactory, ViewModel>(
    AdsViewModelFactory(
      component.viewModelDependencyFactory,
      Provider { bidId.get() },
      component.adsCacheDirProvider,
      component.viewModelDependencyProvider,
      Provider { false },
    )
  )

  /**
   * The asset loader that handles the content resources.
   */
  @Throws(IOException::class)
  fun loadAdResource(): WebViewClientImpl {
    val adContext = component.context
    val adsDir = component.adsCacheDirProvider.get()
    // Throws IllegalArgumentException when the bid id is null; otherwise the folder is named by
    // the bid id inside the cache directory.
    val dir = requireNotNull(bidId.get()).let { File(adsDir, it) }
    val loader = WebViewAssetLoader.Builder()
      .addPathHandler("${dir.canonicalPath}${File.separator}", WebViewAssetLoader.InternalStoragePathHandler(adContext, dir))
      .build()
    val fileLoader = Preconditions.checkNotNullFromProvides(loader)
    return Preconditions.checkNotNullFromProvides(WebViewClientImpl(fileLoader))
  }
}
