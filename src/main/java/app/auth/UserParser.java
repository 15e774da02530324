/*
 * Converts the user map of an auth response into a user object, normalising the profile fields
 * along the way.
 */
package app.auth;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import storage.StringUtils;

abstract class UserParser {

    /**
     * Turns yyyy-MM-dd into dd.MM.yyyy, so 1990-07-15 becomes 15.07.1990. An empty value, the
     * all-zero date or text that fails to parse gives an empty string, and a parse failure is also
     * logged.
     */
    private static String parseBirthday(final MRGSMap profileData) {
        final String birthdayString = (String) profileData.get("birthday", null);

        if (StringUtils.isEmpty(birthdayString) || birthdayString.equals("0000-00-00")) {
            return "";
        }

        final SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.ENGLISH);

        try {
            final Date date = srcFormat.parse(birthdayString);
            final SimpleDateFormat dstFormat = new SimpleDateFormat("dd.MM.yyyy",
                    Locale.ENGLISH);

            if (date != null) {
                return dstFormat.format(date);
            }
        } catch (Exception e) {
            MRGSLog.error("ParseUtils#parseBirthday failed: " + e);
        }

        return "";
    }

    /**
     * Returns a full name only when both parts are present; a first name of Ann with no last name
     * gives an empty string.
     */
    private static String parseName(final MRGSMap profileData) {
        final String firstName = profileData.get("first_name", "");

        final String lastName = profileData.get("last_name", "");

        return (StringUtils.isNotEmpty(firstName) && StringUtils.isNotEmpty(lastName))
                ? (firstName + " " + lastName)
                : "";
    }

    /**
     * A missing gender defaults to u; m maps to male, u to unknown, and every other value to
     * female.
     */
    private static String parseGender(final MRGSMap profileData) {
        final String gender = profileData.get("gender", "u");
        if (gender.equals("m")) {
            return "male";
        } else if (gender.equals("u")) {
            return "unknown";
        } else {
            return "female";
        }
    }

    @NonNull
    public static MRGSUser parseUser(@NonNull final MRGSMap userMap) {
        // String.valueOf accepts a numeric or a string id. A missing id becomes -1, and missing
        // profile_fields leaves every profile value at its default.
        final String userId = String.valueOf(userMap.get("user_id", "-1"));
        final MRGSMap profileData = userMap.get("profile_fields", new MRGSMap());

        return AuthUser.builder(userId, "mygames")
                .nickname(profileData.get("nickname", ""))
                .firstName(profileData.get("first_name", ""))
                .lastName(profileData.get("last_name", ""))
                .fullName(parseName(profileData))
                .gender(parseGender(profileData))
                .birthday(parseBirthday(profileData))
                .build();
    }
}
