package bidcapture;

import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;
import games.my.mrgs.internal.api.Request;

import java.io.IOException;

/**
 * Adds the signer's signature to requests aimed at the backend; other hosts get none.
 */
public final class SigningInterceptor implements Interceptor {
    private final RequestSigner signer;

    public SigningInterceptor(RequestSigner signer) {
        this.signer = signer;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(signer.isBackend(request) ? signer.sign(request) : request);
    }
}
