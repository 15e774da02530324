package common

import android.app.Activity
import android.content.res.Configuration
import androidx.core.view.WindowCompat
import app.device.BarStyle
import games.my.mrgs.MRGService

/** Whether the device shows the dark theme. */
fun currentDeviceStyle(): Boolean {
    val uiMode = MRGService.getAppContext()?.resources?.configuration?.uiMode ?: return false
    return uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

/** Gives the activity's status and navigation bars the style's content colour. */
fun Activity.applyBarStyle(style: BarStyle) {
    WindowCompat.getInsetsController(window, window.decorView).apply {
        isAppearanceLightStatusBars = style == BarStyle.LIGHT
        isAppearanceLightNavigationBars = style == BarStyle.LIGHT
    }
}
