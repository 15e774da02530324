package com.britebex.tacticool.androidtacticoolhelper;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Reads Xiaomi's notch settings: MIUI sets the system property ro.miui.notch to 1 on devices with
 * a notch and gives its height as the framework dimension notch_height. Elsewhere the property is
 * absent, so there is no notch.
 */
public class XiaomiCutout implements ICutout {

    private final Activity mActivity;

    public XiaomiCutout(Activity activity) {

        mActivity = activity;
    }

    @Override
    public boolean HasNotch() {

        return GetSystemInt("ro.miui.notch", 0) == 1;
    }

    @Override
    public int GetNotchHeight() {

        Resources resources = mActivity.getResources();
        int resourceId = resources.getIdentifier("notch_height", "dimen", "android");

        return (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * android.os.SystemProperties is hidden from apps, so it is reached by reflection.
     */
    private static int GetSystemInt(String key, int defaultValue) {

        try {

            Class<?> properties = Class.forName("android.os.SystemProperties");

            return (Integer) properties.getMethod("getInt", String.class, int.class).invoke(null, key, defaultValue);
        }
        catch (ReflectiveOperationException | RuntimeException e) {

            return defaultValue;
        }
    }
}
