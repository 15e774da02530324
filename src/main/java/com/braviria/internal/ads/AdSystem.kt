/*
 * Mediation sources an ad request can name, each with a fixed numeric id.
 */
package com.braviria.internal.ads

import com.braviria.InternalAPI

@InternalAPI
public enum class AdSystem(public val id: Int) {
    APP(id = 1),
    IRON_SOURCE(id = 2),
    APPLOVIN(id = 3);
}
