/*
 * Builds the error for a failed ad download under code 10020, with the bid id and the cause's
 * message in the text. When the cause has no message, the cause itself is printed, and a null
 * cause prints as null.
 */
package com.braviria.internal

internal class AdDownloadException(
    bidId: String,
    cause: Throwable?
) : AdsException(
    code = 10020,
    message = "Couldn't download advertising for bidId $bidId, cause: ${cause?.message ?: cause}",
    cause = cause
)
