/*
 * Argument checks that throw IllegalArgumentException when a string is null or empty.
 */
package games.my.support.internal

internal object Preconditions {

    @Throws(IllegalArgumentException::class)
    fun requireNonEmpty(string: CharSequence?): CharSequence {
        require(string.isNullOrEmpty().not())
        // The require above has already rejected null, so this assertion cannot throw.
        return string!!
    }

    inline fun requireWithMessage(value: String?, lazyMessage: () -> Any) {
        if (value.isNullOrEmpty()) {
            val message = lazyMessage()
            throw IllegalArgumentException(message.toString())
        }
    }
}
