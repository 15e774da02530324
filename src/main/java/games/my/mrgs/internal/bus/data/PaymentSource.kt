package games.my.mrgs.internal.bus.data

/**
 * The store a purchase was made in.
 */
enum class PaymentSource(val methodName: String) {
    GOOGLE("google")
}
