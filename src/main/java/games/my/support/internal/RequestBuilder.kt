/*
 * Collects an HTTP request's parts; method and body change only together, through
 * setMethodAndBody, which checks that they fit.
 */
package games.my.support.internal

import java.net.URL

internal class RequestBuilder {

    var method = HttpMethod.GET
        private set
    var url: URL? = null
    var body: AttachmentPayload? = null
        private set
    val contentType: ContentType = MediaTypes.APPLICATION_JSON

    val headers = mutableListOf<Pair<String, String>>()

    fun setMethodAndBody(method: HttpMethod, body: AttachmentPayload?) {
        require(method.toString().isNotEmpty()) { "method.length() == 0" }
        // GET or HEAD with a body, or POST without one, is rejected before either field is
        // assigned.
        require(body == null || (method.toString() != "GET" && method.toString() != "HEAD")) {
            "method $method must not have a request body."
        }
        require(body != null || method.toString() != "POST") {
            "method $method must have a request body."
        }

        this.method = method
        this.body = body
    }
}
