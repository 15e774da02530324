package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;

/**
 * Builds the public user from the stored user map (userId, registerTime, loginTime).
 */
final class UserMapper {
    private UserMapper() {
    }

    static MRGSUser fromMap(MRGSMap map) {
        return new MRGSUser((String) map.get("userId"), seconds(map.get("registerTime")), seconds(map.get("loginTime")));
    }

    private static int seconds(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
