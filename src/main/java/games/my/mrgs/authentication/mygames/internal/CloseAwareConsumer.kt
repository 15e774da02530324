package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.utils.optional.Consumer

/**
 * A subscribe callback that is told when the user closes the subscription page (USER_CANCELED)
 * rather than getting no error.
 */
interface CloseAwareConsumer : Consumer<MRGSError?>
