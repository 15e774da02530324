package games.my.mrgs;

/**
 * The game's current user as stored by MRGSUsers.setUserId.
 */
public final class MRGSUser {
    private final String userId;
    private final int registerTime;
    private final int loginTime;

    public MRGSUser(String userId, int registerTime, int loginTime) {
        this.userId = userId;
        this.registerTime = registerTime;
        this.loginTime = loginTime;
    }

    public String getUserId() {
        return userId;
    }

    /** Seconds since the epoch. */
    public int getRegisterTime() {
        return registerTime;
    }

    /** Seconds since the epoch. */
    public int getLoginTime() {
        return loginTime;
    }
}
