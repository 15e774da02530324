/*
 * Builds an immutable request from a mutable builder, checking the user id, product and payload
 * once at construction; uuid is the only field allowed to stay null.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.internal.utils.requireNotEmpty
import java.util.UUID

internal class BillingRequest(
    builder: BillingRequestBuilder,
) {
    val uuid: UUID?
    val userId: String
    val product: String
    val payload: String

    init {
        uuid = builder.uuid
        userId = builder.userId.requireNotEmpty { "UserId cannot be null or empty" }
        product = builder.product.requireNotEmpty { "Product cannot be null or empty" }
        payload = builder.payload.requireNotEmpty { "Payload cannot be null or empty" }
    }

    /**
     * Lets callers write BillingRequest { userId = ...; product = ...; payload = ... }; the body
     * fills the builder first, so the init checks see the values it set, and the default empty
     * body leaves all three required fields null.
     */
    constructor(
        body: BillingRequestBuilder.() -> Unit = {},
    ) : this(BillingRequestBuilder().also(body))

    class BillingRequestBuilder {
        var uuid: UUID? = null
        var userId: String? = null
        var product: String? = null
        var payload: String? = null
    }
}
