/*
 * Declares AdAssetTask as an open subclass of BaseAdViewModel that passes its four constructor
 * arguments straight through, plus the BidIdSupplier alias.
 */
package com.braviria.internal

import android.app.Application
import java.io.File

internal open class AdAssetTask(
    application: Application,
    bidId: BidIdSupplier,
    defaultAdsDir: File,
    useCase: AdRepositoryHolder
) : BaseAdViewModel(application, bidId, defaultAdsDir, useCase)
internal typealias BidIdSupplier = BidId<String>
