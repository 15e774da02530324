package games.my.mrgs.age.gate.internal

import games.my.mrgs.age.gate.MRGSAgeRangeResponseErrors

/**
 * The status an age provider answers in its "responseStatus" column (apiValue), with the error
 * code it stands for.
 */
internal enum class ResponseStatus(val code: Int) {
    NO_ERROR(0),
    API_NOT_AVAILABLE(MRGSAgeRangeResponseErrors.API_NOT_AVAILABLE.code),
    PLAY_STORE_NOT_FOUND(MRGSAgeRangeResponseErrors.PLAY_STORE_NOT_FOUND.code),
    NETWORK_ERROR(MRGSAgeRangeResponseErrors.NETWORK_ERROR.code),
    PLAY_SERVICES_NOT_FOUND(MRGSAgeRangeResponseErrors.PLAY_SERVICES_NOT_FOUND.code),
    CANNOT_BIND_TO_SERVICE(MRGSAgeRangeResponseErrors.CANNOT_BIND_TO_SERVICE.code),
    PLAY_STORE_VERSION_OUTDATED(MRGSAgeRangeResponseErrors.PLAY_STORE_VERSION_OUTDATED.code),
    PLAY_SERVICES_VERSION_OUTDATED(MRGSAgeRangeResponseErrors.PLAY_SERVICES_VERSION_OUTDATED.code),
    CLIENT_TRANSIENT_ERROR(MRGSAgeRangeResponseErrors.CLIENT_TRANSIENT_ERROR.code),
    APP_NOT_OWNED(MRGSAgeRangeResponseErrors.APP_NOT_OWNED.code),
    INTERNAL_ERROR(MRGSAgeRangeResponseErrors.INTERNAL_ERROR.code);

    val apiValue: String get() = name

    companion object {
        fun all(): List<ResponseStatus> = values().toList()
    }
}
