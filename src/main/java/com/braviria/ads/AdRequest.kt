package com.braviria.ads

/**
 * An ad request used to load interstitial and rewarded ads.
 *
 * @property adUnitId The ad unit ID. This is defined as a placement on supply host side
 * @property additionalData Provide any additional data which you would like passed to the ad
 *
 * @constructor Provides an immutable representation of the [Builder].
 * @param builder The builder from which properties are consumed.
 */
class AdRequest(builder: Builder) {

    /**
     * This is null when the builder never set an ad unit ID.
     */
    public val adUnitId: String? = builder.adUnitId

    /**
     * toMap() copies the builder's map, so changing the builder after build() never alters this
     * request. An empty builder map gives an empty map here.
     */
    public val additionalData: Map<String, Any> = builder.additionalData.toMap()

    /**
     * Ad request builder for creating [AdRequest].
     */
    public class Builder internal constructor() {

        /**
         * The ad unit ID. This is defined as a placement on supply host side.
         */
        public var adUnitId: String? = null

        /**
         * Provide any additional data which you would like passed to the ad.
         */
        public var additionalData: MutableMap<String, Any> = mutableMapOf()

        /**
         * Builds the [AdRequest].
         */
        public fun build(): AdRequest {
            // Each call takes a separate snapshot of the builder's state at that moment, so one
            // builder can produce several independent requests.
            return AdRequest(this)
        }
    }

    /**
     * Creates a request from a new [Builder] configured by [builder].
     */
    public constructor(builder: Builder.() -> Unit = {}) : this(Builder().apply(builder))

    /**
     * The output includes every entry of additionalData, so it is as long as that map's contents.
     */
    override fun toString(): String {
        return "AdRequest(" +
            "adUnitId=$adUnitId, " +
            "additionalData=$additionalData)"
    }
}
