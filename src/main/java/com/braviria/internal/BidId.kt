package com.braviria.internal

/** Supplies the current value of something that changes, read each time a request is built. */
internal fun interface BidId<T> {
    fun get(): T
}
