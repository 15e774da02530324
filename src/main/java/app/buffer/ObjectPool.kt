package app.buffer

import app.pool2.SynchronizedObjectPool

/**
 * Pools buffers: acquire hands out a released buffer, or a new one, prepared by onAcquire;
 * release checks the buffer with onRelease and keeps it while the pool has room.
 */
abstract class ObjectPool(maxSize: Int) {
    private val pool = SynchronizedObjectPool(maxSize)

    fun acquire(): Any = onAcquire(pool.acquire() ?: createBuffer())

    fun release(instance: Any): Boolean {
        onRelease(instance)
        return pool.release(instance)
    }

    protected abstract fun onAcquire(instance: Any): Any

    protected abstract fun onRelease(instance: Any)

    protected abstract fun createBuffer(): Any
}
