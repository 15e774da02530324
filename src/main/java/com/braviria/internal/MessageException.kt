package com.braviria.internal

internal class MessageException : ApiError {

    /**
     * A null message falls back to "Unknown exception.".
     */
    constructor(message: String?) : super(message ?: "Unknown exception.", -1)

    /**
     * The cause's message is tried before the fallback.
     */
    constructor(message: String?, cause: Throwable) : super(-1, message ?: cause.message ?: "Unknown exception.", cause)
}
