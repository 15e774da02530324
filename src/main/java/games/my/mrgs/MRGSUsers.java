package games.my.mrgs;

import games.my.mrgs.internal.UsersManager;

import users.FindResult;

/**
 * The game's current user. The single instance is a UsersManager.
 */
public abstract class MRGSUsers {
    private static volatile MRGSUsers instance;

    public static MRGSUsers getInstance() {
        MRGSUsers i = instance;
        if (i == null) {
            synchronized (MRGSUsers.class) {
                i = instance;
                if (i == null) {
                    instance = i = new UsersManager();
                }
            }
        }
        return i;
    }

    public abstract String generateUserIdentifier();

    public abstract MRGSUser getCurrentUser();

    public abstract String getCurrentUserId();

    public abstract FindResult<String> getCurrentUserIdOptional();

    public abstract String getNickname();

    public abstract void setNickname(String nickname);

    public abstract void logoutCurrentUser();

    public abstract void markUserAsCheater(int want, int have);

    public abstract void markUserAsCheater(int want, int have, String comment);

    public abstract void sendUserJsonData(String jsonData);

    public abstract void setEmail(String email);

    public abstract void setUserId(String userId);
}
