package com.braviria

/**
 * Class used to store information relating to the user and privacy.
 */
public class BraviriaParams {
    /**
     * The TCF consent string as defined by IAB.
     *
     * This can be obtained from the consent information supplied by a Consent Management
     * Platform (CMP) when after prompting the user for consent.
     */
    public var tcfConsentString: String? = null

    /**
     * The GPP consent string as defined by IAB.
     *
     * This can be obtained from the GPP data supplied by a Consent Management Platform (CMP)
     * when after prompting the user for consent.
     */
    public var gppConsentString: String? = null

    /**
     * The GPP string sections.
     *
     * This can be obtained from the GPP data supplied by a Consent Management Platform (CMP)
     * when after prompting the user for consent.
     */
    public var gppSectionsApplies: String? = null

    /**
     * The consent string.
     *
     * This can be obtained from the consent information supplied by a Consent Management
     * Platform (CMP) when after prompting the user for consent.
     */
    public var consentString: String? = null

    /**
     * The USP consent string as defined by IAB.
     *
     * This can be obtained from the consent information supplied by a Consent Management
     * Platform (CMP) when after prompting the user for consent.
     */
    public var usPrivacyConsentString: String? = null

    /**
     * Indicates if GDPR applies to the user.
     *
     * This can be obtained from the consent information supplied by a Consent Management
     * Platform (CMP) when after prompting the user for consent.
     */
    public var tcfGdprApplies: Boolean = false

    /**
     * Indicates if COPPA compliance applies to the user.
     */
    public var isAgeRestrictedUser: Boolean = false

    /**
     * Enum class for Gender.
     */
    public enum class Gender(val id: Int) {
        /**
         * Each entry has an explicit id, so reordering the entries never changes an entry's number
         * the way its ordinal would. UNKNOWN is 0, which is also what userGender starts with.
         */
        UNKNOWN(0),
        /**
         * FEMALE is 1. Changing these numbers changes the value every reader of `id` sees.
         */
        FEMALE(1),
        /**
         * MALE is 2. Adding an entry needs a new id that no other entry uses, because nothing here
         * enforces that ids are unique.
         */
        MALE(2)
    }

    /**
     * Returns or sets the user ID.
     */
    public var userId: String? = null

    /**
     * Returns or sets the MyGames user ID.
     */
    public var userMyGamesId: String? = null

    /**
     * Returns or sets the MRGS device ID.
     */
    public var mrgsDeviceId: String? = null

    /**
     * Returns or sets the user's age.
     */
    public var userAge: Int = 0

    /**
     * Returns or sets the user's IMEI.
     *
     * IMEI (International Mobile Equipment Identity) is a 15-digit serial number
     * to uniquely identify mobile phones.
     */
    public var deviceImei: String? = null

    /**
     * Returns or sets the user's AndroidID.
     */
    public var deviceAndroidId: String? = null

    /**
     * Returns or sets the device MAC address.
     *
     * MAC address is a unique identifier assigned to a device's Network Interface Controller for
     * communications on a network.
     */
    public var deviceMac: String? = null
    /**
     * Like the other optional user fields, null means the value was never set. No format check is
     * applied to the string.
     */
    public var userEmail: String? = null
    /**
     * This defaults to UNKNOWN rather than null, so a gender value is always present, even when
     * the user never provided one.
     */
    public var userGender: Gender = Gender.UNKNOWN
}
