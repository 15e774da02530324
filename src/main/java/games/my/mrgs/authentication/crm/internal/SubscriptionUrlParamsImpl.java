package games.my.mrgs.authentication.crm.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.MRGSCRMNetwork;

/**
 * The network, user id and e-mail address that MRGSCRM.SubscriptionUrlParams.newBuilder collects.
 */
public final class SubscriptionUrlParamsImpl extends MRGSCRM.SubscriptionUrlParams {
    private final MRGSCRMNetwork network;
    private final String userId;
    private final String email;

    private SubscriptionUrlParamsImpl(Builder builder) {
        this.network = builder.network;
        this.userId = builder.userId;
        this.email = builder.email;
    }

    @NonNull
    @Override
    public MRGSCRMNetwork getNetwork() {
        return network;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public static final class Builder implements MRGSCRM.SubscriptionUrlParams.Builder {
        private final MRGSCRMNetwork network;
        private String userId;
        private String email;

        public Builder(@NonNull MRGSCRMNetwork network) {
            this.network = network;
        }

        @NonNull
        @Override
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        @NonNull
        @Override
        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        @NonNull
        @Override
        public SubscriptionUrlParamsImpl build() {
            return new SubscriptionUrlParamsImpl(this);
        }
    }
}
