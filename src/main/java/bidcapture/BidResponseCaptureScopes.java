package bidcapture;

import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;
import games.my.mrgs.internal.api.Request;

import java.io.IOException;

/**
 * Adds the gate's signature to requests aimed at the backend; other hosts get none.
 */
public final class BidResponseCaptureScopes implements Interceptor {
    private final BidResponseCaptureGate gate;

    public BidResponseCaptureScopes(BidResponseCaptureGate gate) {
        this.gate = gate;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(gate.isBackend(request) ? gate.sign(request) : request);
    }
}
