package com.moloco.sdk.internal.gpp

internal data class GppDecision(
    val doNotSell: Boolean?,
    val blocksIlrd: Boolean,
    val result: String,
) {
    /**
     * Merges another do-not-sell value: true from either side wins, else this value, else the other.
     */
    fun combineDoNotSell(other: Boolean?): Boolean? = when {
        // Example: false with null stays false; true from either side gives true.
        other == true || doNotSell == true -> true
        doNotSell == null -> other
        else -> doNotSell
    }
}
