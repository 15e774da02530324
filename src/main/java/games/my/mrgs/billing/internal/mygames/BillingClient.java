/*
 * Defines the abstract billing client (start connection, launch purchase flow, query products, end
 * connection) and the builder that creates one. Callers pass a context to builder(), set an HTTP
 * client, a URL provider and a purchases-updated callback, then call build(). build() checks all
 * four inputs and returns a BillingClientImpl wired with them, so every concrete behaviour comes
 * from that implementation.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.internal.BillingCallback;
import games.my.mrgs.billing.internal.BillingRequest2;
import games.my.mrgs.billing.internal.BillingRequest3;
import games.my.mrgs.billing.internal.ProductsCallback;
import games.my.mrgs.internal.ApiUrlProvider;
import games.my.mrgs.internal.api.HttpClient;

public abstract class BillingClient {

    public abstract void startConnection();
    public abstract void launchPurchaseFlow(@NonNull Activity activity,
                                            @NonNull BillingRequest3 request) ;
    public abstract void endConnection();
    /**
     * The builder's constructor is private, so this is the only way to get one; the context is
     * fixed here and the other three values must be set before build().
     */
    @NonNull
    public static BillingClientBuilder builder(@NonNull Context context) {
        return new BillingClientBuilder(context) ;
    }

    public abstract void queryProducts(@NonNull BillingRequest2 request,
                                       @NonNull ProductsCallback.Listener callback);
    public static class BillingClientBuilder {

        private final Context context;
        @NonNull
        public BillingClientBuilder setRestClient(@NonNull HttpClient restClient) {
            this.restClient = restClient;
            return this;
        }
        private HttpClient restClient ;
        private BillingClientBuilder(@NonNull Context context) {
            this.context = context;
        }
        @NonNull
        public BillingClientBuilder setHost(@NonNull ApiUrlProvider host) {
            this.host = host;
            return this;
        }
        @NonNull
        public BillingClientBuilder setPurchasesUpdatedListener(@NonNull BillingCallback listener) {
            this.listener = listener;
            return this;
        }

        private ApiUrlProvider host;
        private BillingCallback listener;

        @NonNull
        public BillingClient build() {
            // Each missing dependency fails fast with IllegalArgumentException, checked in the
            // order context, HTTP client, host, listener, so only the first missing one is
            // reported. The context is checked even though the parameter is annotated, because
            // @NonNull does not stop a null at run time.
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            if (restClient == null) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }
            if(host == null) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }
            if(listener == null) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }
            return new BillingClientImpl(context, restClient, host, listener);
        }
    }
}
