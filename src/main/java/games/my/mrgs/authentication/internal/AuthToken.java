/*
 * Holds an access token issued for a social network, built through its Builder and passed between
 * Android components as a Parcelable. The builder collects the values, and build checks that the
 * social id and access token are present before copying them into the token. Writing and reading
 * the parcel must use the same field order, because a Parcel stores values by position and not by
 * name.
 */
package games.my.mrgs.authentication.internal;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.authentication.MRGSAccessToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import storage.StringUtils;

public final class AuthToken implements MRGSAccessToken {
    private final String accessToken;
    private final String tokenSecret;
    private final long expirationDate;
    /**
     * Never null for tokens made by build, which substitutes an empty list.
     */
    private final List grantedScopes;
    private final String socialId;
    /**
     * Owned by this token: builder and parcel contents are copied into it rather than shared.
     */
    private final Map optionalParams = new HashMap();
    public static final Parcelable.Creator<AuthToken> CREATOR = new Creator() {
        public AuthToken createFromParcel(Parcel parcel) {
            return new AuthToken(parcel);
        }

        public AuthToken[] newArray(int i) {
            return new AuthToken[i];
        }
    };

    public int describeContents() {
        return 0;
    }

    private AuthToken(Builder builder) {
        this.socialId = builder.socialId;
        this.accessToken = builder.accessToken;
        this.tokenSecret = builder.tokenSecret;
        this.expirationDate = builder.expirationDate;
        this.grantedScopes = builder.grantedScopes;
        // Entries are copied, so later changes to the builder's map do not reach this token.
        if (!builder.optionalParams.isEmpty()) {
            this.optionalParams.putAll(builder.optionalParams);
        }
    }

    private AuthToken(Parcel parcel) {
        this.socialId = parcel.readString();
        this.accessToken = parcel.readString();
        this.tokenSecret = parcel.readString();
        this.expirationDate = parcel.readLong();
        this.grantedScopes = parcel.createStringArrayList();
        // From API level 33 the typed readMap overload is used, and older versions use the untyped
        // one; both fill the existing map.
        if (Build.VERSION.SDK_INT >= 33) {
            parcel.readMap(this.optionalParams, HashMap.class.getClassLoader(), String.class, Object.class);
        } else {
            parcel.readMap(this.optionalParams, HashMap.class.getClassLoader());
        }
    }

    /**
     * The order must match the parcel constructor exactly: social id, access token, secret,
     * expiration, scopes, then params. Reordering either side shifts every later field.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.socialId);
        parcel.writeString(this.accessToken);
        parcel.writeString(this.tokenSecret);
        parcel.writeLong(this.expirationDate);
        parcel.writeStringList(this.grantedScopes);
        // Map values must be types a Parcel can write, or writeMap throws at runtime.
        parcel.writeMap(this.optionalParams);
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getTokenSecret() {
        return this.tokenSecret;
    }

    public long getExpirationDate() {
        return this.expirationDate;
    }

    public List getGrantedScopes() {
        return this.grantedScopes;
    }

    public String getSocialId() {
        return this.socialId;
    }

    /**
     * Returns the token's own map, so changes a caller makes to it are visible through this token.
     */
    public Map optionalParams() {
        return this.optionalParams;
    }

    public static Builder builder(String str) {
        return new Builder(str);
    }

    public String toString() {
        return "MRGSAccessToken{accessToken='" + this.accessToken + "', tokenSecret='" + this.tokenSecret + "', expirationDate=" + this.expirationDate + ", grantedScopes=" + this.grantedScopes + ", socialId=" + this.socialId + ", optionalParams=" + this.optionalParams + '}';
    }

    public static final class Builder {
        private String accessToken;
        private String tokenSecret;
        private long expirationDate;
        private List grantedScopes;
        /**
         * Fixed when AuthToken.builder creates the builder, and checked only in build.
         */
        private final String socialId;
        private final Map optionalParams = new HashMap();

        private Builder(String str) {
            this.socialId = str;
        }

        public Builder setAccessToken(String str) {
            this.accessToken = str;
            return this;
        }

        public Builder setExpirationDate(long j) {
            this.expirationDate = j;
            return this;
        }

        public Builder setGrantedScopes(List list) {
            this.grantedScopes = list;
            return this;
        }

        public Builder setTokenSecret(String str) {
            this.tokenSecret = str;
            return this;
        }

        public Builder addOptionalParams(Map map) {
            // Null or empty maps are ignored, and repeated calls merge, with later values
            // replacing earlier ones for the same key.
            if (map != null && !map.isEmpty()) {
                this.optionalParams.putAll(map);
            }
            return this;
        }

        public AuthToken build() {
            // The social id is checked before the access token, so when both are empty the social
            // id error is thrown. The secret and expiration date are not checked, and expiration
            // stays 0 if it was never set.
            if (!StringUtils.isEmpty(this.socialId)) {
                if (!StringUtils.isEmpty(this.accessToken)) {
                    if (this.grantedScopes == null) {
                        // A missing scope list becomes the shared immutable empty list, so callers
                        // get an empty list instead of null.
                        this.grantedScopes = Collections.EMPTY_LIST;
                    }
                    return new AuthToken(this);
                }
                throw new IllegalArgumentException("Access token cannot be null or empty.");
            }
            throw new IllegalArgumentException("Social id cannot be null or empty.");
        }
    }
}
