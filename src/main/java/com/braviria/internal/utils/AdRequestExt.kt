/*
 * Stores typed ad-request fields in the untyped additionalData map under private string keys.
 * AdRequest gets read accessors and AdRequest.Builder gets read-write ones, both using the same
 * keys. Every getter uses a safe cast, so a missing key and a value of another type both read as
 * null. Every setter only writes and never removes a key.
 */
package com.braviria.internal.utils

import com.braviria.InternalAPI
import com.braviria.ads.AdRequest
import com.braviria.internal.ads.AdSystem

@InternalAPI
public val AdRequest.width: Int?
    get() = additionalData[WIDTH] as? Int

@InternalAPI
public val AdRequest.height: Int?
    get() = additionalData[HEIGHT] as? Int

/**
 * Only read here; none of the Builder properties below writes the placement key.
 */
@InternalAPI
public val AdRequest.placement: String?
    get() = additionalData[PLACEMENT] as? String

/**
 * Holds the enum constant itself, not its numeric id.
 */
@InternalAPI
public val AdRequest.mediationNetwork: AdSystem?
    get() = additionalData[MEDIATION_NETWORK] as? AdSystem

@InternalAPI
public val AdRequest.instanceName: String?
    get() = additionalData[INSTANCE_NAME] as? String

@InternalAPI
public val AdRequest.auctionId: String?
    get() = additionalData[AUCTION_ID] as? String

@InternalAPI
public val AdRequest.bidExpirationMillis: Long?
    get() = additionalData[BID_EXPIRATION_MILLIS] as? Long

@InternalAPI
public val AdRequest.bidResponse: String?
    get() = additionalData[BID_RESPONSE] as? String

@InternalAPI
public val AdRequest.isHardwareAccelerated: Boolean?
    get() = additionalData[HARDWARE_ACCELERATED] as? Boolean

@InternalAPI
public var AdRequest.Builder.width: Int?
    get() = additionalData[WIDTH] as? Int
    set(value) {
        // Assigning null leaves any earlier width in place rather than clearing it.
        if (value != null) {
            additionalData[WIDTH] = value
        }
    }

@InternalAPI
public var AdRequest.Builder.height: Int?
    get() = additionalData[HEIGHT] as? Int
    set(value) {
        if (value != null) {
            additionalData[HEIGHT] = value
        }
    }

@InternalAPI
public var AdRequest.Builder.mediationNetwork: AdSystem?
    get() = additionalData[MEDIATION_NETWORK] as? AdSystem
    set(value) {
        if (value != null) {
            additionalData[MEDIATION_NETWORK] = value
        }
    }

@InternalAPI
public var AdRequest.Builder.instanceName: String?
    get() = additionalData[INSTANCE_NAME] as? String
    set(value) {
        // Empty strings are ignored as well as null, so setting "" keeps the previous instance
        // name.
        if (!value.isNullOrEmpty()) {
            additionalData[INSTANCE_NAME] = value
        }
    }

@InternalAPI
public var AdRequest.Builder.auctionId: String?
    get() = additionalData[AUCTION_ID] as? String
    set(value) {
        if (!value.isNullOrEmpty()) {
            additionalData[AUCTION_ID] = value
        }
    }

@InternalAPI
public var AdRequest.Builder.bidExpirationMillis: Long?
    get() = additionalData[BID_EXPIRATION_MILLIS] as? Long
    set(value) {
        if (value != null) {
            additionalData[BID_EXPIRATION_MILLIS] = value
        }
    }

@InternalAPI
public var AdRequest.Builder.bidResponse: String?
    get() = additionalData[BID_RESPONSE] as? String
    set(value) {
        // Unlike auctionId, an empty bid response is stored.
        if (value != null) {
            additionalData[BID_RESPONSE] = value
        }
    }

@InternalAPI
public var AdRequest.Builder.isHardwareAccelerated: Boolean?
    get() = additionalData[HARDWARE_ACCELERATED] as? Boolean
    set(value) {
        if (value != null) {
            additionalData[HARDWARE_ACCELERATED] = value
        }
    }

/**
 * Key names shared by the AdRequest getters and the Builder properties; changing one changes both
 * sides.
 */
private const val AUCTION_ID = "auctionId"
private const val BID_EXPIRATION_MILLIS = "bidExpirationMillis"
private const val BID_RESPONSE = "bidResponse"
private const val HARDWARE_ACCELERATED = "hardwareAccelerated"
private const val HEIGHT = "height"
private const val INSTANCE_NAME = "instanceName"
private const val MEDIATION_NETWORK = "mediationNetwork"
private const val PLACEMENT = "placement"
private const val WIDTH = "width"
