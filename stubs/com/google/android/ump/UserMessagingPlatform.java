// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves: decides from the user's region whether consent is required, asks the user in a plain dialog and stores the answer as the TCF strings the ad SDKs read.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Consent is required in the EEA and the UK: the device's country, or the debug geography on a
 * test device. The form has two buttons; the answer gives every purpose and vendor (10 each) the
 * same bit in IABTCF_PurposeConsents, IABTCF_PurposeLegitimateInterests, IABTCF_VendorConsents and
 * IABTCF_VendorLegitimateInterests.
 */
public final class UserMessagingPlatform {
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI",
            "FR", "GR", "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK",
            "GB", "IS", "LI", "NO");
    private static final String[] TCF_KEYS = {"IABTCF_PurposeConsents", "IABTCF_PurposeLegitimateInterests",
            "IABTCF_VendorConsents", "IABTCF_VendorLegitimateInterests"};
    private static Info info;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) {
            info = new Info(context.getApplicationContext());
        }
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        Info consent = (Info) getConsentInformation(activity);
        if (consent.status != ConsentInformation.ConsentStatus.REQUIRED) {
            listener.onConsentFormDismissed(null);
            return;
        }
        showForm(activity, consent, listener);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        Info consent = (Info) getConsentInformation(activity);
        if (consent.privacyOptions != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(new FormError(1, "Privacy options form is not required."));
            return;
        }
        showForm(activity, consent, listener);
    }

    private static void showForm(Activity activity, Info consent, ConsentForm.OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("We and our partners use your data for personalized ads and measurement.")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> {
                    consent.answer(true);
                    listener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Do not consent", (dialog, which) -> {
                    consent.answer(false);
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }

    private static final class Info implements ConsentInformation {
        private final Context context;
        private final Handler main = new Handler(Looper.getMainLooper());
        volatile int status = ConsentStatus.UNKNOWN;
        volatile PrivacyOptionsRequirementStatus privacyOptions = PrivacyOptionsRequirementStatus.UNKNOWN;

        Info(Context context) {
            this.context = context;
        }

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return privacyOptions;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            ConsentDebugSettings debug = parameters.getConsentDebugSettings();
            boolean required;
            if (debug != null && debug.isTestDevice() && debug.getDebugGeography() != ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED) {
                required = debug.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            } else {
                required = EEA.contains(Locale.getDefault().getCountry());
            }
            main.post(() -> {
                if (status != ConsentStatus.OBTAINED) {
                    status = required ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
                }
                privacyOptions = required ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        void answer(boolean consent) {
            String bits = consent ? "1111111111" : "0000000000";
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            for (String key : TCF_KEYS) {
                editor.putString(key, bits);
            }
            editor.apply();
            status = ConsentStatus.OBTAINED;
        }

        @Override
        public void reset() {
            status = ConsentStatus.UNKNOWN;
            privacyOptions = PrivacyOptionsRequirementStatus.UNKNOWN;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            for (String key : TCF_KEYS) {
                editor.remove(key);
            }
            editor.apply();
        }
    }
}
