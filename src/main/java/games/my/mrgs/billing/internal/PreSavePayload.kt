/*
 * Holds the data saved before a purchase, built either from a Builder or from a lambda applied to
 * a fresh Builder.
 */
package games.my.mrgs.billing.internal

import db.Validation
import java.util.UUID

class PreSavePayload(builder: Builder) {
	val id: UUID? = builder.id
	/**
	 * userId, productId and developerPayload each pass through Validation.validate with their own
	 * message, while id is copied unchecked.
	 */
	val userId: String? = Validation.validate(builder.userId) { "UserId cannot be null or empty" }
	val productId: String? = Validation.validate(builder.productId) { "Product cannot be null or empty" }
	val developerPayload: String? = Validation.validate(builder.developerPayload) { "Payload cannot be null or empty" }

	constructor(init: Builder.() -> Unit = {}): this(Builder().apply(init))

	@Suppress("UNUSED")
	class Builder {
		var id: UUID? = null
		var userId: String? = null
		var productId: String? = null
		var developerPayload: String? = null
	}
}
