/*
 * Resolves the texts of the support error dialog: each getter returns the value from the optional
 * localization object when it is non-empty, and otherwise falls back to the bundled string
 * resource.
 */
package games.my.mrgs.support.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.support.MRGSMyGamesSupportLocalization;
import games.my.mrgs.support.R;

import storage.StringUtils;

public final class LocalizationUtils {

    private LocalizationUtils() {}

    @NonNull
    public static String getErrorDialogButton(@NonNull Context ctx, MRGSMyGamesSupportLocalization loc) {
        // loc may be null, and an empty string counts as unset, so "" also falls back to the
        // resource. The getter is called twice, so it must return the same value both times.
        if (loc != null && StringUtils.isNotEmpty(loc.getErrorDialogButton())) {
            return loc.getErrorDialogButton();
        } else {
            return ctx.getString(R.string.mrgs_support_error_dialog_button);
        }
    }

    @NonNull
    public static String getErrorDialogMessage(@NonNull Context ctx, MRGSMyGamesSupportLocalization loc) {
        if (loc != null && StringUtils.isNotEmpty(loc.getErrorDialogMessage())) {
            return loc.getErrorDialogMessage();
        } else {
            return ctx.getString(R.string.mrgs_support_error_dialog_message);
        }
    }

    @NonNull
    public static String getErrorDialogTitle(@NonNull Context ctx, MRGSMyGamesSupportLocalization loc) {
        if (loc != null && StringUtils.isNotEmpty(loc.getErrorDialogTitle())) {
            return loc.getErrorDialogTitle();
        } else {
            return ctx.getString(R.string.mrgs_support_error_dialog_title);
        }
    }
}
