package errors

import com.applovin.mediation.adapter.MaxAdapterError
import com.braviria.ads.AptError

/**
 * The MAX error for an error of the ad SDK, carrying the SDK's code and message as the network's
 * own error.
 */
fun AptError.toMaxAdapterError(): MaxAdapterError = MaxAdapterError(
    when (code) {
        10001 -> MaxAdapterError.NOT_INITIALIZED
        10016 -> MaxAdapterError.NO_FILL
        10003, 10004, 10005, 10009 -> MaxAdapterError.INVALID_LOAD_STATE
        else -> MaxAdapterError.UNSPECIFIED
    },
    code,
    message,
)
