package games.my.mrgs.gdpr;

public enum MRGSGDPRRegulation {
    NONE,
    GDPR,
    PIPA
}
