package games.my.mrgs.internal.api;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to one Request: status, headers (first value of each) and the body as text.
 */
public final class HttpResponse {
    private final Request request;
    private final int code;
    private final String message;
    private final long sentRequestAtMillis;
    private final long receivedResponseAtMillis;
    private final List<Pair<String, String>> headers;
    private final String body;

    HttpResponse(Builder builder) {
        request = builder.request;
        code = builder.code;
        message = builder.message;
        sentRequestAtMillis = builder.sentRequestAtMillis;
        receivedResponseAtMillis = builder.receivedResponseAtMillis;
        headers = new ArrayList<>(builder.headers);
        body = builder.body;
    }

    public Request getRequest() {
        return request;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }

    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    public long getSentRequestAtMillis() {
        return sentRequestAtMillis;
    }

    public long getReceivedResponseAtMillis() {
        return receivedResponseAtMillis;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private Request request;
        private int code = -1;
        private String message;
        private long sentRequestAtMillis;
        private long receivedResponseAtMillis;
        private final List<Pair<String, String>> headers = new ArrayList<>();
        private String body;

        public Builder() {
        }

        Builder(HttpResponse response) {
            request = response.request;
            code = response.code;
            message = response.message;
            sentRequestAtMillis = response.sentRequestAtMillis;
            receivedResponseAtMillis = response.receivedResponseAtMillis;
            headers.addAll(response.headers);
            body = response.body;
        }

        public Builder request(Request request) {
            this.request = request;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder sentRequestAtMillis(long millis) {
            this.sentRequestAtMillis = millis;
            return this;
        }

        public Builder receivedResponseAtMillis(long millis) {
            this.receivedResponseAtMillis = millis;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(new Pair<>(name, value));
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public HttpResponse build() {
            if (request == null) throw new IllegalStateException("request == null");
            if (code < 0) throw new IllegalStateException("code < 0: " + code);
            return new HttpResponse(this);
        }
    }
}
