// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves: debug settings (forced geography, test devices).
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    /** Values of setDebugGeography. */
    public interface DebugGeography {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
        int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    private final int debugGeography;
    private final boolean testDevice;

    ConsentDebugSettings(int debugGeography, boolean testDevice) {
        this.debugGeography = debugGeography;
        this.testDevice = testDevice;
    }

    public int getDebugGeography() {
        return debugGeography;
    }

    public boolean isTestDevice() {
        return testDevice;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private int debugGeography;

        public Builder(Context context) {
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            testDevices.add(hashedId);
            return this;
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        /** Debug geography applies to test devices only; any hashed id added makes this one. */
        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography, !testDevices.isEmpty());
        }
    }
}
