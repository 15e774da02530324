/*
 * Picks a graphics API override at startup and guards against repeated failed launches. check runs
 * once per startup: it reads a persisted GLES fallback, turns the VKQuality recommendation into
 * Vulkan, GLES or none, counts this launch as pending in SharedPreferences, and forces GLES when
 * the fallback is active. Each launch that never reaches confirmStartup leaves the pending count
 * raised. Once the count reaches FALLBACK_PENDING_LAUNCHES, the next check stores a force_gles
 * flag tied to the app's version code, and later launches honour it until the version changes.
 * applyToCommandLine and the getters expose the outcome once check has run.
 */
package com.britebex.tacticool.androidtacticoolhelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.games.vkquality.VKQuality;

import java.util.Locale;

public class VkQualityHelper {

    private static final String DEQP_FEATURE = "android.software.vulkan.deqp.level";

    private static final String KEY_PENDING_LAUNCHES = "pending_launches";

    private static final String KEY_FORCE_GLES = "force_gles";

    private static final String KEY_FORCE_GLES_VERSION = "force_gles_version";

    private static final String PREFS_NAME = "vkquality";

    private static final String TAG = "VKQUALITY";

    /**
     * Number of unconfirmed launches in a row that triggers the fallback: the count goes from 0 to
     * 1, then from 1 to 2, and the next launch reads 2 and switches to GLES.
     */
    private static final int FALLBACK_PENDING_LAUNCHES = 2;

    private static final int OVERRIDE_NONE = 0;

    private static final int OVERRIDE_GLES = 1;

    private static final int OVERRIDE_VULKAN = 2;

    /**
     * Static, so the pending count is raised at most once per process even across helper
     * instances. It is set only after a successful commit, so a failed write can be retried later
     * in the same process.
     */
    private static boolean sLaunchAccounted;

    /**
     * True when this launch must use GLES, either from the persisted flag or from the
     * pending-launch count.
     */
    private boolean startupFallback;

    /**
     * Holds one of OVERRIDE_NONE, OVERRIDE_GLES or OVERRIDE_VULKAN.
     */
    private int apiOverride = 0;

    /**
     * Name of the recommendation, the error or the exception class, with _FALLBACK appended when
     * GLES is forced.
     */
    private String vkQualityResult = "";

    /**
     * Joins with one space and skips empty parts: (null, "-force-gles") gives "-force-gles" and
     * ("a", "-force-gles") gives "a -force-gles".
     */
    private String appendCommandLineArgument(String cmdLine, String symbol) {

        if (symbol == null || symbol.isEmpty()) {

            return cmdLine;
        }

        if (cmdLine == null || cmdLine.isEmpty()) {

            return symbol;
        }

        return cmdLine + " " + symbol;
    }

    private void applyPendingAndFallback(Context context) {

        // A launch that is already on GLES, whether by fallback or by recommendation, is not
        // counted toward the fallback.
        if (startupFallback || apiOverride == OVERRIDE_GLES) {

            return;
        }

        if (sLaunchAccounted) {

            return;
        }

        SharedPreferences p = prefs(context);
        int pending = p.getInt(KEY_PENDING_LAUNCHES, 0);

        // With the threshold of 2, the third unconfirmed launch arrives here. The pending count is
        // left at 2, and the force flag is written together with the current version code when
        // that code is known.
        if (pending >= FALLBACK_PENDING_LAUNCHES) {

            startupFallback = true;
            SharedPreferences.Editor e = p.edit().putBoolean(KEY_FORCE_GLES, true);
            Long versionCode = tryGetVersionCode(context);

            if (versionCode != null) {

                e.putLong(KEY_FORCE_GLES_VERSION, versionCode);
            }

            if (e.commit()) {

                sLaunchAccounted = true;
            }
        } else if (p.edit().putInt(KEY_PENDING_LAUNCHES, pending + 1).commit()) {

            sLaunchAccounted = true;
        }
    }

    public static void confirmStartup(Context context) {

        if (context == null) {

            return;
        }

        // Zeroing the count makes the next launch count from 1 again. A force_gles flag that is
        // already stored is left untouched.
        prefs(context).edit().putInt(KEY_PENDING_LAUNCHES, 0).commit();
    }

    /**
     * Tells whether a stored GLES fallback applies to this build. An unknown version code keeps
     * the fallback, and a missing stored version is filled in with the current one. A stored
     * version that differs from the current one, for example stored 41 while running 42, clears
     * the flag, the version and the pending count, and then returns false.
     */
    private static boolean consumePersistedFallback(Context context) {

        SharedPreferences p = prefs(context);

        if (!p.getBoolean(KEY_FORCE_GLES, false)) {

            return false;
        }

        Long versionCode = tryGetVersionCode(context);

        if (versionCode == null) {

            return true;
        } else if (!p.contains(KEY_FORCE_GLES_VERSION)) {

            p.edit().putLong(KEY_FORCE_GLES_VERSION, versionCode).commit();

            return true;
        } else if (p.getLong(KEY_FORCE_GLES_VERSION, -1) != versionCode) {

            p.edit().putBoolean(KEY_FORCE_GLES, false).remove(KEY_FORCE_GLES_VERSION).putInt(KEY_PENDING_LAUNCHES, 0).commit();

            return false;
        }

        return true;
    }

    /**
     * Returns the date packed into the Vulkan dEQP feature's version as yyyy-MM-dd. The result is
     * "none" below API 33, when the feature is absent, when a field is out of range, or on any
     * exception.
     */
    public static String getDeqpLevel(Context context) {

        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

            return "none";
        }

        try {

            PackageManager pm = context.getPackageManager();
            FeatureInfo[] features = pm.getSystemAvailableFeatures();

            if (features == null) {

                return "none";
            }

            for (FeatureInfo f : features) {

                if (f == null || !DEQP_FEATURE.equals(f.name)) {

                    continue;
                }

                int v = f.version;
                // Year comes from bits 16-31, month from bits 8-15 and day from bits 0-7, so (2022
                // << 16) | (1 << 8) | 1 yields "2022-01-01".
                int year = (v >> 16) & 0xFFFF;
                int month = (v >> 8) & 0xFF;
                int day = v & 0xFF;

                if (year < 2019 || month < 1 || month > 12 || day < 1 || day > 31) {

                    return "none";
                }

                return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
            }

            return "none";
        } catch (Throwable t) {

            Log.e(TAG, "deqp level", t);

            return "none";
        }
    }

    /**
     * Turns a non-zero start result into a name, logs it as an error and returns it so that it
     * becomes vkQualityResult. Unlisted codes keep their number in the message.
     */
    private String logError(int error) {

        String message;

        switch (error) {

            case -5:
                message = "ERROR_MISSING_DATA_FILE";
                break;
            case -4:
                message = "ERROR_INVALID_DATA_FILE";
                break;
            case -3:
                message = "ERROR_INVALID_DATA_VERSION";
                break;
            case -2:
                message = "ERROR_NO_VULKAN";
                break;
            case -1:
                message = "ERROR_INITIALIZATION_FAILURE";
                break;
            default:
                message = "Unknown startVkQuality result: " + error;
                break;
        }

        Log.e(TAG, message);

        return message;
    }

    /**
     * Turns the recommendation code into a name the same way, but logs it at info level.
     */
    private String logResult(int result) {

        String message;

        switch (result) {

            case -1:
                message = "RECOMMENDATION_ERROR_NOT_INITIALIZED";
                break;
            case -2:
                message = "RECOMMENDATION_NOT_READY";
                break;
            case 0:
                message = "RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH";
                break;
            case 1:
                message = "RECOMMENDATION_VULKAN_BECAUSE_PREDICTION_MATCH";
                break;
            case 2:
                message = "RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID";
                break;
            case 5:
                message = "RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH";
                break;
            case 3:
                message = "RECOMMENDATION_GLES_BECAUSE_OLD_DEVICE";
                break;
            case 4:
                message = "RECOMMENDATION_GLES_BECAUSE_OLD_DRIVER";
                break;
            case 6:
                message = "RECOMMENDATION_GLES_BECAUSE_PREDICTION_MATCH";
                break;
            default:
                message = "Unknown getVkQuality result: " + result;
                break;
        }

        Log.i(TAG, message);

        return message;
    }

    private static SharedPreferences prefs(Context context) {

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A non-zero value from vkQuality.c leaves the override at none and returns early. Otherwise
     * the value from vkQuality.a sets both the result name and the override, and vkQuality.d runs
     * in finally, where its own errors are only logged.
     */
    private void runVkQuality(Activity activity) {

        VKQuality vkQuality = new VKQuality(activity);
        int vkQualityInitResult = vkQuality.c("", 0);

        // Non-zero means the start call failed.
        if (vkQualityInitResult != 0) {

            vkQualityResult = logError(vkQualityInitResult);
            apiOverride = OVERRIDE_NONE;

            return;
        }

        try {

            int result = vkQuality.a();

            vkQualityResult = logResult(result);
            apiOverride = mapRecommendation(result);
        } finally {

            try {

                vkQuality.d();
            } catch (Throwable t) {

                Log.e(TAG, "StopVkQuality failed", t);
            }
        }
    }

    private static Long tryGetVersionCode(Context context) {

        try {

            // Uses the long version code from API 28 and the int field below that. Any failure
            // yields null, which callers treat as an unknown version.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            if (packageInfo == null) {

                return null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                return packageInfo.getLongVersionCode();
            }

            //noinspection deprecation
            return (long) packageInfo.versionCode;
        } catch (Throwable t) {

            Log.e(TAG, "versionCode", t);

            return null;
        }
    }

    /**
     * Appends -force-vulkan or -force-gles for the chosen override. With no override the command
     * line comes back unchanged.
     */
    public String applyToCommandLine(String cmdLine) {

        if (apiOverride == OVERRIDE_VULKAN) {

            return appendCommandLineArgument(cmdLine, "-force-vulkan");
        } else if (apiOverride == OVERRIDE_GLES) {

            return appendCommandLineArgument(cmdLine, "-force-gles");
        }

        return cmdLine;
    }

    /**
     * The order matters. The persisted fallback is read first, so a fallback that applies skips
     * counting this launch. The recommendation runs next, and any throw from it leaves the
     * override at none and records the exception's simple class name. startupFallback is applied
     * last, so it overrides whatever the recommendation chose.
     */
    public void check(Activity activity) {

        boolean consumed = consumePersistedFallback(activity);

        if (consumed) {

            startupFallback = true;
        }

        try {

            runVkQuality(activity);
        } catch (Throwable t) {

            apiOverride = OVERRIDE_NONE;
            vkQualityResult = t.getClass().getSimpleName();
            Log.e(TAG, "vkQuality start failed", t);
        }

        if (!consumed) {

            applyPendingAndFallback(activity);
        }

        // A result of RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH becomes
        // RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH_FALLBACK with the override set to GLES, and
        // an empty result becomes FALLBACK.
        if (startupFallback) {

            apiOverride = OVERRIDE_GLES;
            if (vkQualityResult != null && !vkQualityResult.isEmpty()) {

                if (!vkQualityResult.endsWith("_FALLBACK")) {

                    vkQualityResult = vkQualityResult + "_FALLBACK";
                }
            } else {

                vkQualityResult = "FALLBACK";
            }
        }

        Log.i(TAG, "graphicsApiOverride=" + getGraphicsApiOverride() + " vkQualityResult=" + vkQualityResult);
    }

    public String getGraphicsApiOverride() {

        if (apiOverride == OVERRIDE_VULKAN) {

            return "vulkan";
        } else if (apiOverride == OVERRIDE_GLES) {

            return "gles";
        }

        return "none";
    }

    public String getVkQualityResult() {

        return vkQualityResult;
    }

    public boolean isStartupFallback() {

        return startupFallback;
    }

    // Recommendations 0-2 favour Vulkan, 3, 4 and 6 favour GLES.
    private static int mapRecommendation(int result) {

        // Code 5, the negative codes and any unknown value fall through to OVERRIDE_NONE, which
        // leaves the command line as it is.
        if (result == 0
                || result == 1
                || result == 2) {

            return OVERRIDE_VULKAN;
        } else if (result == 3
                || result == 4
                || result == 6) {

            return OVERRIDE_GLES;
        }

        return OVERRIDE_NONE;
    }
}
