package games.my.support.internal

/** The HTTP methods the support core sends. */
enum class HttpMethod { GET, POST, DELETE }

/** A Content-Type header value. */
class ContentType(private val value: String) {
    override fun toString() = value
}

object MediaTypes {
    @JvmField
    val TEXT_PLAIN = ContentType("text/plain; charset=utf-8")

    @JvmField
    val APPLICATION_JSON = ContentType("application/json; charset=utf-8")
}

/** A finished exchange: the status code and message, and the body read as text. */
class HttpResponse(val code: Int, val message: String?, val content: String)
