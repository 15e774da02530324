package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.Init

/**
 * Configuration for bid response capture.
 */
public data class BidResponseCaptureConfig(
    val enabled: Boolean,
    val uploadUrl: String,
    val sampleRate: Double,
    val maxUploadsPerSession: Int,
) {
    public companion object {
        public val DEFAULT: BidResponseCaptureConfig =
            BidResponseCaptureConfig(
                enabled = false,
                uploadUrl = "https://sdkopmetrics.example/v1/sdk/upload/bid_response",
                sampleRate = 0.0,
                maxUploadsPerSession = 10,
            )

        public fun defaultConfig(): BidResponseCaptureConfig {
            return DEFAULT
        }

        /**
         * Build-config override. It only applies when a build-time upload URL is set, and then
         * enables capture with a sample rate of 1.0.
         */
        public fun defaultOverride(): BidResponseCaptureConfig {
            // The build-time override upload URL is empty in this build.
            val overrideUploadUrl = ""
            // A blank URL means no override. The disabled default is returned, so resolve falls
            // through to the server config.
            if (overrideUploadUrl.isBlank()) {
                return defaultConfig()
            }
            // maxUploadsPerSession is not overridden and stays at the default of 10.
            return defaultConfig().copy(
                enabled = true,
                uploadUrl = overrideUploadUrl,
                sampleRate = 1.0,
            )
        }

        public fun fromInitResponse(initResponse: Init.SDKInitResponse?): BidResponseCaptureConfig {
            // A null init response, or one without a collection config, falls back to DEFAULT,
            // which is disabled.
            val config = initResponse?.takeIf { it.hasBidResponseCollectionConfig() }?.getBidResponseCollectionConfig()
                ?: return defaultConfig()
            // A cap of 0 is replaced by 10, so an unset cap never blocks every upload. Other
            // server values are used as given.
            return BidResponseCaptureConfig(
                enabled = config.getEnabled(),
                uploadUrl = config.getUploadUrl(),
                sampleRate = config.getSampleRate(),
                maxUploadsPerSession = config.getMaxUploadsPerSession().takeIf { it != 0 } ?: 10,
            )
        }

        public fun resolve(
            initResponse: Init.SDKInitResponse?,
            buildConfigOverride: BidResponseCaptureConfig = defaultOverride(),
        ): BidResponseCaptureConfig {
            // An enabled build-config override short-circuits the server config entirely
            // (enabled, upload_url, sample_rate all replaced). Otherwise the server config is used.
            if (buildConfigOverride.enabled) return buildConfigOverride
            // The server config is used even when it is disabled, because a disabled override is
            // never preferred.
            return fromInitResponse(initResponse)
        }
    }
}
