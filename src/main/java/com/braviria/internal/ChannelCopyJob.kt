/*
 * Writes the first length bytes of the array into the channel, passes the channel to reader.f,
 * calls g() on it and returns f's Long result.
 */
package com.braviria.internal

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.c_2
import io.ktor.utils.io.f
import io.ktor.utils.io.writeFully

internal class ChannelCopyJob(
	private val channel: ByteChannel,
	private val bytes: ByteArray,
	private val length: Int,
	private val reader: c_2,
) {
	suspend fun run(): Long {
		channel.writeFully(bytes, 0, length)
		val bytes = reader.f(channel)
		channel.g()
		return bytes
	}
}
