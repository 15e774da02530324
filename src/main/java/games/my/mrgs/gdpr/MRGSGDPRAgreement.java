package games.my.mrgs.gdpr;

/**
 * The agreement that the compliance info of the server currently asks for.
 */
public interface MRGSGDPRAgreement {
    long getDate();

    String getPublisher();

    MRGSGDPRRegulation getRegulation();

    int getVersion();
}
