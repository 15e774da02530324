package app.device

/**
 * The look of the system bars: dark content on light bars, or light content on dark bars.
 */
enum class BarStyle {
    LIGHT, DARK;

    companion object {
        @JvmStatic
        fun of(dark: Boolean): BarStyle = if (dark) DARK else LIGHT
    }
}
