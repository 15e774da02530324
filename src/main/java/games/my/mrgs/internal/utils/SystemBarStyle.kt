/*
 * Holds the scrim colours for system bars in light and dark UI, plus the night-mode policy that
 * picks between them. Instances come only from the two factories: dark() builds a style that is
 * always dark with one colour, and create() builds a style that follows the system night mode.
 */
package games.my.mrgs.internal.utils

import android.app.UiModeManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import androidx.annotation.ColorInt

internal class SystemBarStyle private constructor(
    private val lightScrim: Int,
    val darkScrim: Int,
    val nightMode: Int,
    val detectDarkMode: (Resources) -> Boolean
) {
    fun getScrim(dark: Boolean) = if (dark) darkScrim else lightScrim

    /**
     * Every style from create() uses MODE_NIGHT_AUTO, so its enforced scrim is always transparent,
     * while dark() styles return their scrim.
     */
    fun getEnforcedScrim(dark: Boolean) = when (nightMode) {
        UiModeManager.MODE_NIGHT_AUTO -> Color.TRANSPARENT
        else -> if (dark) darkScrim else lightScrim
    }

    companion object {
        /**
         * Both scrims get the same colour, so getScrim returns it whatever flag is passed.
         */
        @JvmStatic
        fun dark(scrim: Int) = SystemBarStyle(
            lightScrim = scrim,
            darkScrim = scrim,
            nightMode = UiModeManager.MODE_NIGHT_YES,
            detectDarkMode = { _ -> true }
        )

        /**
         * The default detector masks the uiMode night bits, so only UI_MODE_NIGHT_YES counts as
         * dark.
         */
        fun create(
            @ColorInt lightScrim: Int,
            @ColorInt darkScrim: Int,
            detectDarkMode: (Resources) -> Boolean = { resources ->
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                        Configuration.UI_MODE_NIGHT_YES
            }
        ) = SystemBarStyle(
            lightScrim,
            darkScrim,
            UiModeManager.MODE_NIGHT_AUTO,
            detectDarkMode
        )
    }
}
