package games.my.mrgs;

import games.my.mrgs.internal.api.Request;

/**
 * A purchase fact reported through MRGSMetrics.addPurchase. Each kind says how it reaches the
 * server: as an action (getTransferData), through the metrics sender (ServerPurchaseEvent) or as a
 * ready request for the upload buffer (BufferedPurchaseEvent).
 */
public abstract class MRGSPurchaseEvent {
    /**
     * The action request (GET/POST/SENDING_PARAMS) sent for this event.
     */
    public abstract MRGSMap getTransferData();

    /**
     * A sign-in through a store or social provider.
     */
    public abstract static class LoginEvent extends MRGSPurchaseEvent {
        public final String provider;
        public final String userId;
        public final String accessToken;

        protected LoginEvent(String provider, String userId, String accessToken) {
            this.provider = provider;
            this.userId = userId;
            this.accessToken = accessToken;
        }
    }

    public abstract static class ServerPurchaseEvent extends MRGSPurchaseEvent {
        public abstract void prepare();

        public abstract String getPayload();
    }

    public abstract static class BufferedPurchaseEvent extends MRGSPurchaseEvent {
        public abstract Request getRequest();
    }
}
