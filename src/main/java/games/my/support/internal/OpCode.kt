package games.my.support.internal

/** Websocket frame opcodes (RFC 6455). */
internal enum class OpCode(val value: Int) {
    TEXT(1), CONNECTION_CLOSE(8), PING(9), PONG(10)
}
