package app.buffer

import io.ktor.utils.io.pool.ObjectPool as Poolable

abstract class AbstractPoolable: Poolable<Any> {


    override fun recycle(instance: Any) {

    }

    override fun dispose() {

    }

    /**
     * Closing runs the pool interface's own close, which disposes the pool.
     */
    override fun close() {
        super.close()
    }

}
