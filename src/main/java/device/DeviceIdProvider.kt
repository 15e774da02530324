package device

import games.my.mrgs.MRGSDevice
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The device id (OpenUDID), which MRGSDevice hands out through a callback.
 */
object DeviceIdProvider {
    suspend fun getDeviceId(device: MRGSDevice): String? = suspendCoroutine { continuation ->
        device.getOpenUDID { id -> continuation.resume(id) }
    }
}
