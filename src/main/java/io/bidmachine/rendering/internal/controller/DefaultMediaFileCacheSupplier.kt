/*
 * Supplies the media file cache manager from Rendering's registered provider, returning null when
 * no provider is set.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.Rendering
import io.bidmachine.util.cache.MediaFileCacheManager

internal object DefaultMediaFileCacheSupplier : Function0<MediaFileCacheManager?> {

    override fun invoke(): MediaFileCacheManager? {
        return Rendering.getMediaFileCacheManagerProvider()?.invoke()
    }

}
