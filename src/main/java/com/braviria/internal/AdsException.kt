package com.braviria.internal

import com.braviria.ads.AptError

/** The base of the SDK's own errors, each with its code. */
public open class AdsException(code: Int, message: String, cause: Throwable? = null) :
    AptError(code, message, cause)

/** Why an ad that won its auction was not shown; the code replaces [LOSS_REASON] in loss URLs. */
internal enum class LossReason(val code: Int) { SKIP_SHOWING(1), CACHE_ERROR(2) }
