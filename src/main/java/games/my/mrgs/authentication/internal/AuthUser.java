package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSUser;

import storage.StringUtils;

/**
 * A network's user as the authentication modules build it.
 */
public final class AuthUser implements MRGSUser {
    private final String userId;
    private final String socialId;
    private final String fullName;
    private final String nickName;
    private final String birthDate;
    private final String gender;
    private final String avatarUrl;

    private AuthUser(Builder b) {
        this(b.userId, b.socialId, b.fullName, b.nickName, b.birthDate, b.gender, b.avatarUrl);
    }

    private AuthUser(String userId, String socialId, String fullName, String nickName, String birthDate, String gender, String avatarUrl) {
        this.userId = userId;
        this.socialId = socialId;
        this.fullName = fullName;
        this.nickName = nickName;
        this.birthDate = birthDate;
        this.gender = gender;
        this.avatarUrl = avatarUrl;
    }

    public static Builder builder(String userId, String socialId) {
        return new Builder(userId, socialId);
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSUser{socialId=" + socialId + ", userId='" + userId + "', nickName='" + nickName + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(socialId);
        dest.writeString(fullName);
        dest.writeString(nickName);
        dest.writeString(birthDate);
        dest.writeString(gender);
        dest.writeString(avatarUrl);
    }

    public static final Parcelable.Creator<AuthUser> CREATOR = new Parcelable.Creator<AuthUser>() {
        @Override
        public AuthUser createFromParcel(Parcel in) {
            return new AuthUser(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AuthUser[] newArray(int size) {
            return new AuthUser[size];
        }
    };

    public static final class Builder {
        private final String userId;
        private final String socialId;
        private String fullName = "";
        private String nickName = "";
        private String birthDate = "";
        private String gender = "";
        private String avatarUrl = "";
        private String firstName = "";
        private String lastName = "";

        Builder(String userId, String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        /** A network's display name is both the user's name and nickname. */
        public Builder displayName(String name) {
            this.fullName = name;
            this.nickName = name;
            return this;
        }

        public Builder avatarUrl(String url) {
            this.avatarUrl = url;
            return this;
        }

        public Builder nickname(String nickname) {
            this.nickName = nickname;
            return this;
        }

        public Builder fullName(String name) {
            this.fullName = name;
            return this;
        }

        /** The first and last names make the full name when none is given. */
        public Builder firstName(String name) {
            this.firstName = name;
            return this;
        }

        public Builder lastName(String name) {
            this.lastName = name;
            return this;
        }

        public Builder gender(String gender) {
            this.gender = gender;
            return this;
        }

        public Builder birthday(String birthday) {
            this.birthDate = birthday;
            return this;
        }

        public AuthUser build() {
            if (StringUtils.isEmpty(fullName) && StringUtils.isNotEmpty(firstName) && StringUtils.isNotEmpty(lastName)) {
                fullName = firstName + " " + lastName;
            }
            return new AuthUser(this);
        }
    }
}
