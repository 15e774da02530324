package games.my.mrgs.notifications.internal

/**
 * Whether the notifications module was asked to start (isRequested) and started (isAccepted):
 * pushes are shown only after that.
 */
internal object AgreementStorage {
    @Volatile
    var isRequested: Boolean = false

    @Volatile
    var isAccepted: Boolean = false
}
