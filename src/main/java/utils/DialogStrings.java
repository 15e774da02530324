package utils;

import android.content.Context;

import games.my.mrgs.support.MRGSMyGamesSupportLocalization;
import games.my.mrgs.support.R;

/**
 * Texts of the storage permission dialogs of the support's file download; the localization has no
 * texts for them, so each comes from the bundled string resource.
 */
public final class DialogStrings {
    private DialogStrings() {
    }

    public static String getRationaleTitle(Context ctx, MRGSMyGamesSupportLocalization loc) {
        return ctx.getString(R.string.mrgs_support_rationale_title);
    }

    public static String getRationaleMessage(Context ctx, MRGSMyGamesSupportLocalization loc) {
        return ctx.getString(R.string.mrgs_support_rationale_message);
    }

    public static String getRationalePositiveButton(Context ctx, MRGSMyGamesSupportLocalization loc) {
        return ctx.getString(R.string.mrgs_support_rationale_positive);
    }

    public static String getRationaleNegativeButton(Context ctx, MRGSMyGamesSupportLocalization loc) {
        return ctx.getString(R.string.mrgs_support_rationale_negative);
    }

    public static String getSettingsTitle(Context ctx, MRGSMyGamesSupportLocalization loc) {
        return ctx.getString(R.string.mrgs_support_settings_title);
    }

    public static String getSettingsMessage(Context ctx, MRGSMyGamesSupportLocalization loc) {
        return ctx.getString(R.string.mrgs_support_settings_message);
    }

    public static String getSettingsPositiveButton(Context ctx, MRGSMyGamesSupportLocalization loc) {
        return ctx.getString(R.string.mrgs_support_settings_positive);
    }

    public static String getSettingsNegativeButton(Context ctx, MRGSMyGamesSupportLocalization loc) {
        return ctx.getString(R.string.mrgs_support_settings_negative);
    }
}
