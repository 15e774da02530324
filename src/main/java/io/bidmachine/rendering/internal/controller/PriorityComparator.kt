/*
 * Orders rendered ads by params().priority() in ascending order via compareValues, so sorting puts
 * lower priorities first.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.model.RenderedAd

internal class PriorityComparator : Comparator<RenderedAd> {

    override fun compare(o1: RenderedAd, o2: RenderedAd): Int {
        return compareValues(o1.params().priority(), o2.params().priority())
    }
}
