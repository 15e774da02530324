/*
 * Mutable holder for one login's credentials. The social id is fixed at construction. User id,
 * user and access token are filled in later through setters, and each stays null until set.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

public final class InternalCredentials implements MRGSCredentials {

    private final String socialId;
    private String userId;
    private MRGSUser user;
    private MRGSAccessToken accessToken;

    public InternalCredentials(final String socialId) {
        this.socialId = socialId;
    }

    public void setAccessToken(MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public MRGSUser getUser() {
        return user;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * The token and user appear through their own toString, so whatever they print ends up in any
     * log of this object.
     */
    @Override
    public String toString() {
        return "MRGSCredentials{" +
                "socialId=" + socialId +
                ", userId='" + userId + '\'' +
                ", user=" + user +
                ", accessToken=" + accessToken +
                '}';
    }
}
