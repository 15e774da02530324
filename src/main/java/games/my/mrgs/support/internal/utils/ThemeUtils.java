/*
 * Maps the device's night-mode setting to a widget theme: DARK when night mode is on, LIGHT
 * otherwise.
 */
package games.my.mrgs.support.internal.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import games.my.mrgs.support.MRGSMyGamesSupport;

public class ThemeUtils {

    public static MRGSMyGamesSupport.WidgetTheme getCurrentOsTheme(@NonNull Context ctx) {
        // uiMode also carries the UI type bits, so the mask keeps only the night-mode bits.
        int currentNightMode = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                return MRGSMyGamesSupport.WidgetTheme.DARK;
            case Configuration.UI_MODE_NIGHT_NO:
            // Both undefined and unknown values fall through to LIGHT.
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                return MRGSMyGamesSupport.WidgetTheme.LIGHT;
        }
    }
}
