package games.my.mrgs.gdpr;

/**
 * Why the agreement has to be shown, NONE when it doesn't.
 */
public enum MRGSGDPRShowReason {
    NONE,
    INITIAL,
    VERSION_UPDATE,
    PUBLISHER_UPDATE
}
