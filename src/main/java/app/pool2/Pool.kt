package app.pool2

/**
 * A pool that [ObjectPool] fills: release keeps an instance for reuse, acquire hands one out.
 */
interface Pool {
    fun release(instance: Any): Boolean

    fun acquire(): Any?
}
