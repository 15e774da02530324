package com.braviria.ads

/**
 * An object that describes a banner ad's size in device-independent pixel (DP).
 *
 * @property formatName The name of the ad format these dimensions are associated with.
 * @property width The banner ad's width, in DP.
 * @property height The banner ad's height, in DP.
 *
 * @constructor Creates an instance of [BraviriaAdSize].
 */
public class BraviriaAdSize private constructor(public val formatName: String, public val width: Int, public val height: Int) {

    /**
     * The constructor is private, so these four instances are the only sizes that exist. Without
     * an equals override, comparing sizes is by reference. MEDIUM_RECTANGLE's formatName is
     * "MREC", not its property name.
     */
    public companion object {
        /** Ad size: 320 x 50. */
        @JvmStatic
        public val BANNER: BraviriaAdSize = BraviriaAdSize("BANNER", 320, 50)

        /** Ad size: 320 x 90. */
        @JvmStatic
        public val LARGE: BraviriaAdSize = BraviriaAdSize("LARGE", 320, 90)

        /** Ad size: 300 x 250. */
        @JvmStatic
        public val MEDIUM_RECTANGLE: BraviriaAdSize = BraviriaAdSize("MREC", 300, 250)

        /** Ad size: 728 x 90. */
        @JvmStatic
        public val LEADERBOARD: BraviriaAdSize = BraviriaAdSize("LEADERBOARD", 728, 90)
    }
}
