package games.my.mrgs.internal.payautotracker

/**
 * The store's product types; value is what a stored receipt keeps.
 */
enum class ProductType(val value: String) {
    INAPP("inapp"),
    SUBS("subs")
}
