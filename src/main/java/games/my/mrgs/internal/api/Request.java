/*
 * Describes one HTTP call: URL, method, media type, headers, optional body, redirect flag, retry
 * settings and timeouts, copied from a Builder when build is called. Builder checks that the
 * method and body fit together and requires a URL and a media type. newBuilder turns a request
 * back into a builder that has its own header list. RequestBody writes its content to a stream and
 * reports its type and length, and its create factories wrap byte arrays or UTF-8 strings.
 */
package games.my.mrgs.internal.api;

import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class Request {
    final URL url;
    final Method method;
    final MediaType mediaType;
    /**
     * Raw list of Pair entries. The interceptor casts each name and value to String.
     */
    final List headers;
    final RequestBody body;
    final boolean followRedirects;
    final RetryConfig tag;
    /**
     * Optional per-request overrides; when this is null or a value is not positive, the
     * interceptor uses the chain's timeout instead.
     */
    final RequestTimeouts timeouts;

    Request(Builder builder) {
        url = builder.url;
        method = builder.method;
        mediaType = builder.mediaType;
        headers = builder.headers;
        body = builder.body;
        followRedirects = builder.followRedirects;
        tag = builder.tag;
        timeouts = builder.timeouts;
    }

    public RequestBody getBody() {
        return body;
    }

    public List getHeaders() {
        return headers;
    }

    @SuppressWarnings("unchecked")
    public List<Pair<String, String>> headerList() {
        return headers;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * The new builder gets a copy of the header list, so headers added to it leave this request
     * unchanged. Body, tag and timeouts are shared.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public URL getUrl() {
        return url;
    }

    public static class Builder {
        private URL url;
        /**
         * Defaults are GET with no body, form media type, redirects off, and no retry config or
         * timeouts.
         */
        private Method method = Method.GET;
        private MediaType mediaType = MediaType.APPLICATION_FORM;
        private List headers = new ArrayList();
        private RequestBody body;
        private boolean followRedirects = false;
        private RetryConfig tag = null;
        private RequestTimeouts timeouts = null;

        public Builder(){

        }

        public Builder addHeader(String key, String value) {
            headers.add(new Pair(key, value));
            return this;
        }

        public Request build() {
            // A URL is required; mediaType can only become null through setMediaType(null).
            if (url == null) throw new IllegalStateException("url == null");
            if(mediaType == null) throw new IllegalStateException("MediaType == null");
            return new Request(this);
        }

        public Builder get() {
            return method(Method.GET, null);
        }

        public Builder setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * Rejects a body on any method that RequestUtils says takes none, and a missing body on
         * POST; for example, post(null) throws IllegalArgumentException.
         */
        public Builder method(Method method, RequestBody body) {
            if (method == null) throw new NullPointerException("method == null");
            if (method.toString().length() == 0) throw new IllegalArgumentException("method.length() == 0");
            if (body != null && !RequestUtils.hasRequestBody(method.toString()))
                throw new IllegalArgumentException("method " + method + " must not have a request body.");
            if (body == null && RequestUtils.isPost(method.toString()))
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            // Method and body are set together, so get() also clears any earlier body.
            this.method = method;
            this.body = body;
            return this;
        }

        public Builder followRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        public Builder post(RequestBody body) {
            return method(Method.POST, body);
        }

        public Builder tag(RetryConfig retryConfig) {
            this.tag = retryConfig;
            return this;
        }

        public Builder timeouts(RequestTimeouts timeouts) {
            this.timeouts = timeouts;
            return this;
        }

        public Builder url(String url) {
            if (url == null) throw new NullPointerException("url == null");
            try {
                // URI.create rejects bad syntax with IllegalArgumentException directly. toURL
                // failures such as an unknown scheme arrive as MalformedURLException and are
                // rethrown as IllegalArgumentException.
                return url(URI.create(url).toURL());
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e.getCause());
            }
        }

        public Builder url(URL url) {
            if (url == null) throw new NullPointerException("url == null");
            this.url = url;
            return this;
        }

        Builder(Request request) {
            this.url = request.url;
            this.method = request.method;
            this.mediaType = request.mediaType;
            this.headers = new ArrayList(request.headers);
            this.body = request.body;
            this.followRedirects = request.followRedirects;
            this.tag = request.tag;
            this.timeouts = request.timeouts;
        }
    }

    /**
     * Subclasses supply the content, its media type and its byte length; the interceptor calls
     * writeTo once on the connection's output stream.
     */
    public abstract static class RequestBody {
        public abstract MediaType contentType();
        public abstract long contentLength();
        public abstract void writeTo(OutputStream sink) throws IOException;

        public static RequestBody create(final MediaType mediaType, byte[] content, final int offset, final int byteCount) {
            if (content == null) throw new NullPointerException("content == null");
            // Offset and count are checked against the array length when the body is created, so a
            // bad range fails here rather than while sending.
            RequestUtils.checkOffsetAndCount(content.length, offset, byteCount);
            // The array is captured by reference, not copied, so changes to it before sending
            // change what is written. For example, offset 2 and count 3 on a 10-byte array writes
            // bytes 2 to 4, and contentLength reports 3.
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() {
                    return byteCount;
                }

                @Override
                public void writeTo(OutputStream sink) throws IOException {
                    sink.write(content, offset, byteCount);
                }
            };
        }

        public static RequestBody create(MediaType mediaType, byte[] content) {
            return create(mediaType, content, 0, content.length);
        }

        public static RequestBody create(MediaType mediaType, String content) {
            // Strings are always encoded as UTF-8, so the length is counted in bytes; for example,
            // "é" becomes 2 bytes and contentLength 2.
            Charset charset = Charset.forName("utf-8");
            byte[] bytes = content.getBytes(charset);
            return create(mediaType, bytes);
        }
    }
}
