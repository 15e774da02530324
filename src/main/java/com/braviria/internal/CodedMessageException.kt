package com.braviria.internal

/**
 * An [ApiError] that carries a message together with a code.
 *
 * @param message Description of the error.
 * @param code Error code.
 */
internal class CodedMessageException internal constructor(
    message: String,
    code: Int,
) : ApiError(message, code)
