/*
 * Fixed-capacity stack of reusable objects. Release pushes into items and acquire pops the most
 * recently released one, so releasing A then B makes the next acquire return B. It has no locking
 * of its own.
 */
package app.pool2

/**
 * Simple object pool to reuse objects rather than allocating new ones.
 */
open class ObjectPool(maxSize: Int) : Pool {

    private val items: Array<Any?>
    private var size: Int = 0

    /**
     * Create the ObjectPool with the given maximum size.
     */
    init {
        // Zero or negative capacity is rejected.
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        items = arrayOfNulls(maxSize)
    }

    /**
     * Compares by identity over the occupied slots only, so every release costs a linear scan.
     */
    private fun contains(o: Any?): Boolean {
        for (i in 0 until size) {
            if (items[i] === o) {
                return true
            }
        }
        return false
    }

    override fun release(instance: Any): Boolean {
        if (contains(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        // When the pool is full, the instance is not stored, false is returned, and the caller
        // keeps it.
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }

    override fun acquire(): Any? =
        if (size > 0) {
            val element = items[size - 1]
            // Clears the slot so the pool holds no reference to an object it has handed out.
            items[size - 1] = null
            --size
            element
        } else {
            null
        }

}
