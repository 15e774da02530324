package games.my.mrgs.coppa;

public enum MRGSCOPPAUserUnderage {
    TRUE,
    FALSE,
    UNKNOWN
}
