package com.braviria.ads

import java.io.Serializable

/**
 * An error of the SDK as the ad callbacks receive it: a numeric [code] and a readable [message].
 */
public open class AptError(
    public val code: Int,
    override val message: String,
    cause: Throwable? = null,
) : Exception(message, cause), Serializable
