/*
 * Holds the engaged-click detection thresholds and replaces each non-positive argument with its
 * default. For example, sampleSize 0 becomes 128 and diffThreshold -1 becomes 0.12.
 */
package io.bidmachine.rendering.model.engagedclick

class ClickDetectionParams(
    sampleSize: Int,
    diffThreshold: Double,
    ambientThreshold: Double
) {

    // Non-positive (or NaN) values fall back to the defaults
    val sampleSize: Int = if (sampleSize > 0) sampleSize else DEFAULT_SAMPLE_SIZE
    val diffThreshold: Double = if (diffThreshold > 0) diffThreshold else DEFAULT_DIFF_THRESHOLD
    val ambientThreshold: Double = if (ambientThreshold > 0) ambientThreshold else DEFAULT_AMBIENT_THRESHOLD

    companion object {
        const val DEFAULT_SAMPLE_SIZE = 128
        const val DEFAULT_DIFF_THRESHOLD = 0.12
        const val DEFAULT_AMBIENT_THRESHOLD = 1.3
    }
}
