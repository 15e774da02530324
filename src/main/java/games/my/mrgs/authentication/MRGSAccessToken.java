package games.my.mrgs.authentication;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

/**
 * Access token object used for authorization in MRGS service.
 */
public interface MRGSAccessToken extends Parcelable {

    /**
     * Social id associated with this access token
     *
     * @return social id
     */
    @NonNull
    String getSocialId();

    /**
     * Access token string.
     *
     * @return access token string
     */
    @NonNull
    String getAccessToken();

    /**
     * Get token secret.
     *
     * @return token secret
     */
    String getTokenSecret();

    /**
     * Token expiration date.
     *
     * @return token expiration date
     */
    long getExpirationDate();

    /**
     * Get list of granted social specific scopes.
     *
     * @return list of scopes
     */
    @NonNull
    List<String> getGrantedScopes();

    /**
     * Get additional optional params.
     *
     * @return additional optional params
     */
    @NonNull
    Map<String, Object> optionalParams();
}
