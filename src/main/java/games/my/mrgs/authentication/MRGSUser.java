package games.my.mrgs.authentication;

import android.os.Parcelable;

/**
 * A user of a social network or account service, as its module reports it.
 */
public interface MRGSUser extends Parcelable {
    String getUserId();

    String getFullName();

    String getNickName();

    String getBirthDate();

    String getGender();

    String getAvatarUrl();
}
