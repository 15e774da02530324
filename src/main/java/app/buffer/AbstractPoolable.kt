package app.buffer

abstract class AbstractPoolable: Poolable {


    override fun checkAcquired(instance: Any) {

    }

    override fun dispose() {

    }

    /**
     * Closing hands this instance back through the releaser instead of disposing it.
     */
    override fun close() {
        Poolable.Releaser.release(this)
    }

}
