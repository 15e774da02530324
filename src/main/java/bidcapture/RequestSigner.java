package bidcapture;

import games.my.mrgs.internal.ApiUrlProvider;
import games.my.mrgs.internal.api.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests to the project's backend with the project credentials: "mrgs-app-id" names the
 * project and "mrgs-signature" is the hex HMAC-SHA256, keyed with the app secret, of
 * "METHOD\npath?query\nbody". Only the backend's own hosts (from the URL provider) get them.
 */
public final class RequestSigner {
    private final String appId;
    private final String appKey;
    private final ApiUrlProvider urls;

    public RequestSigner(String appId, String appKey, ApiUrlProvider urls) {
        this.appId = appId;
        this.appKey = appKey;
        this.urls = urls;
    }

    /**
     * True for the base host and the API host of the current endpoints.
     */
    boolean isBackend(Request request) {
        String authority = request.getUrl().getAuthority();
        return authority != null && (authority.equalsIgnoreCase(authorityOf(urls.getBaseUrl()))
                || authority.equalsIgnoreCase(authorityOf(urls.getApiUrl(appId, ""))));
    }

    Request sign(Request request) throws IOException {
        String target = request.getUrl().getPath();
        if (request.getUrl().getQuery() != null) {
            target += "?" + request.getUrl().getQuery();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (request.getBody() != null) {
            request.getBody().writeTo(body);
        }
        String text = request.getMethod() + "\n" + target + "\n" + body.toString("UTF-8");
        return request.newBuilder()
                .addHeader("mrgs-app-id", appId)
                .addHeader("mrgs-signature", hmac(text))
                .build();
    }

    private String hmac(String text) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Couldn't sign the request", e);
        }
    }

    private static String authorityOf(String url) {
        try {
            return URI.create(url).getRawAuthority();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
