package games.my.mrgs.authentication;

/**
 * What a login yields: the network, the user and the access token.
 */
public interface MRGSCredentials {
    MRGSAccessToken getAccessToken();

    String getSocialId();

    MRGSUser getUser();

    String getUserId();
}
