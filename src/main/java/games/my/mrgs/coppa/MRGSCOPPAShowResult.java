package games.my.mrgs.coppa;

public interface MRGSCOPPAShowResult {
    int getCode();

    String getDescription();

    Reason getResultReason();

    enum Reason {
        UNKNOWN(0, "Unknown"),
        USER_OVERAGED(1, "The user is not a child"),
        NO_AGREEMENT_UPDATES(2, "A parent already agreed and nothing changed since"),
        AGREEMENT_ACCEPTED(3, "The agreement is accepted"),
        OUTSIDE_SCOPE_COPPA(4, "The user is outside COPPA's scope");

        public final int code;
        public final String description;

        Reason(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }
}
