package com.huawei.android.util;

/** The notch API of Huawei's system images, as a device with the given notch would answer; no notch by default. */
public class HwNotchSizeUtil {
    public static int[] notchSize;

    public static boolean hasNotchInScreen() {
        return notchSize != null;
    }

    public static int[] getNotchSize() {
        return notchSize;
    }
}
