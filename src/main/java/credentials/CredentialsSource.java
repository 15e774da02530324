package credentials;

import games.my.mrgs.MRGSMap;

import java.util.List;

/**
 * Supplies the credentials of the social networks the user signed in with, one map each.
 */
public interface CredentialsSource {
    List<MRGSMap> get();
}
