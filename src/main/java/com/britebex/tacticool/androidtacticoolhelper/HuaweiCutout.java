package com.britebex.tacticool.androidtacticoolhelper;

import android.app.Activity;
import android.util.Log;

/**
 * Asks Huawei's notch API, com.huawei.android.util.HwNotchSizeUtil, by reflection. The class
 * exists only on Huawei's system images; where it is absent there is no notch.
 */
public class HuaweiCutout implements ICutout {

    private static final String NOTCH_SIZE_UTIL = "com.huawei.android.util.HwNotchSizeUtil";

    private final Activity mActivity;

    public HuaweiCutout(Activity activity) {

        mActivity = activity;
    }

    @Override
    public boolean HasNotch() {

        return Boolean.TRUE.equals(Invoke("hasNotchInScreen"));
    }

    /**
     * getNotchSize gives the notch's width and height in pixels.
     */
    @Override
    public int GetNotchHeight() {

        Object size = Invoke("getNotchSize");

        return (size instanceof int[] && ((int[]) size).length > 1) ? ((int[]) size)[1] : 0;
    }

    private Object Invoke(String method) {

        try {

            Class<?> util = mActivity.getClassLoader().loadClass(NOTCH_SIZE_UTIL);

            return util.getMethod(method).invoke(null);
        }
        catch (ClassNotFoundException e) {

            return null;
        }
        catch (ReflectiveOperationException | RuntimeException e) {

            Log.w("HuaweiCutout", "HwNotchSizeUtil." + method + " failed", e);
            return null;
        }
    }
}
