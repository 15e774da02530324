package games.my.mrgs.advertising.internal

import java.util.concurrent.atomic.AtomicInteger

/**
 * A tracking link waiting to be sent, with the count of failed attempts.
 */
class TrackingLink(val link: String) {
    val attempts = AtomicInteger(0)
}
