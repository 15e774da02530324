/*
 * Runs each release and acquire under one lock, so the duplicate check and the push cannot
 * interleave.
 */
package app.pool2

/**
 * Synchronized version of [ObjectPool].
 */
open class SynchronizedObjectPool(maxSize: Int) : ObjectPool(maxSize) {

    /**
     * Private, so code outside the class cannot synchronize on it.
     */
    private val lock = Any()

    override fun release(instance: Any): Boolean = synchronized(lock) {
        super.release(instance)
    }

    override fun acquire(): Any? = synchronized(lock) {
        super.acquire()
    }

}
