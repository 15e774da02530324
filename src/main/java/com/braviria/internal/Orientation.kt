package com.braviria.internal

/** The screen's orientation as the SDK reports it. */
internal enum class Orientation(val value: Int) { AUTO(0), PORTRAIT(1), LANDSCAPE(2) }

/** The display's rotation relative to its natural orientation. */
internal enum class LoadState(val value: Int) {
    UNKNOWN(0), PORTRAIT(1), LANDSCAPE(2), PORTRAIT_REVERSED(3), LANDSCAPE_REVERSED(4)
}

/** The active network's kind; [MOBILE] is 2, which DeviceInfo checks for. */
internal enum class ConnectionType(val value: Int) { NO_CONNECTION(0), WIFI(1), MOBILE(2), OTHER(3) }
