/*
 * Hands out fixed-size heap byte buffers: new ones are allocated at bufferSize, each one acquired
 * is cleared and set back to big-endian, and each one released must have exactly the pool's
 * capacity and be non-direct, or check throws IllegalStateException.
 */
package app.buffer

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ByteBufferPool(maxSize: Int, private val bufferSize: Int) : ObjectPool(maxSize) {


    override fun onAcquire(instance: Any): ByteBuffer {
        return resetBuffer(instance as ByteBuffer);
    }

    override fun onRelease(instance: Any) {
        validateBuffer(instance as ByteBuffer)
    }

    protected fun resetBuffer(instance: ByteBuffer): ByteBuffer {
        (instance as Buffer).clear()
        instance.order(ByteOrder.BIG_ENDIAN)
        return instance
    }

    override fun createBuffer(): ByteBuffer {
        return ByteBuffer.allocate(bufferSize)
    }

    protected fun validateBuffer(instance: ByteBuffer) {
        check(instance.capacity() == bufferSize)
        check(!instance.isDirect)
    }

}
