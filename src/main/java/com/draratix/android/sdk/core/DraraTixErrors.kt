/*
 * Defines the fixed set of error kinds the SDK can report, each constant overriding toString with
 * a human-readable message.
 */
package com.draratix.android.sdk.core

/**
 * Because each constant overrides toString, string templates and logging show the message text,
 * while name and valueOf still use the constant identifiers such as NO_FILL.
 */
enum class DraraTixErrors{
    NO_FILL {
        override fun toString(): String {
            return "No Fill"
        }
    },
    DISPLAY_ERROR {
        override fun toString(): String {
            return "Display Error"
        }
    },
    PLACEMENT_DOES_NOT_EXIST {
        override fun toString(): String {
            return "Placement Does Not Exist"
        }
    },
    /**
     * These three messages name loadAd on DraraTixBannerView as the failing call.
     */
    SDK_NOT_INITIALIZED {
        override fun toString(): String {
            return "DraraTix has not been initialized.  Please initialize DraraTix before calling loadAd on DraraTixBannerView"
        }
    },
    AD_SIZE_NOT_SET {
        override fun toString(): String {
            return "Please set the banner size before calling loadAd on DraraTixBannerView"
        }
    },
    PLACEMENT_NAME_NOT_SET {
        override fun toString(): String {
            return "Please set the placement name before calling loadAd on DraraTixBannerView"
        }
    },
    /**
     * Unlike PLACEMENT_NAME_NOT_SET, which asks for a name to be set, this message says a given
     * placementName value is invalid.
     */
    INVALID_BANNER_PLACEMENT_NAME {
        override fun toString(): String {
            return "Placement Name is invalid.  Please check value of placementName used to initialize the banner."
        }
    },
    AD_FAILED_TO_RENDER {
        override fun toString(): String {
            return "Ad failed to Render."
        }
    },
    UNKNOWN {
        override fun toString(): String {
            return "An unknown error has occurred."
        }
    }
}
