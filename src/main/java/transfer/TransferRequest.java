package transfer;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.history.HistorySnapshot;

import java.util.Map;

/**
 * An advert's campaign request (action iuas_check_campaign). SENDING_PARAMS marks it cross-promo
 * and carries the advert's id, by which the answer finds its advert.
 */
public final class TransferRequest extends MRGSMap {
    private TransferRequest() {
    }

    public static final class Builder {
        private final MRGSMap post = new MRGSMap();
        private int id;

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            post.put("enabled", enabled ? 1 : 0);
            return this;
        }

        public Builder setAdvertisingId(String advertisingId) {
            post.put("advertising_id", advertisingId);
            return this;
        }

        public Builder setOnlyVideo(boolean onlyVideo) {
            post.put("only_video", onlyVideo ? 1 : 0);
            return this;
        }

        public Builder setHistory(HistorySnapshot history) {
            if (history != null) {
                post.put("history", history.toMap());
            }
            return this;
        }

        public Builder setLimitAdTracking(boolean limitAdTracking) {
            post.put("limit_ad_tracking", limitAdTracking ? 1 : 0);
            return this;
        }

        public Builder setParams(Map<String, Object> params) {
            if (params != null) {
                MRGSMap values = new MRGSMap();
                values.putAll(params);
                post.put("params", values);
            }
            return this;
        }

        public TransferRequest build() {
            TransferRequest request = new TransferRequest();
            request.put("GET", new MRGSMap("action", "iuas_check_campaign"));
            request.put("POST", post);
            request.put("SENDING_PARAMS", new MRGSMap("cross_promo", true).addObject("advertisingid", id).addObject("SEND_NOW", true));
            return request;
        }
    }
}
