package games.my.mrgs.coppa;

/**
 * Asset pages of the COPPA flow (null for the default page) and whether a declined age check
 * restricts the user.
 */
public interface MRGSCOPPAParameters {
    String getBirthdayFile();

    String getCheckFile();

    String getEmailFile();

    String getRestrictFile();

    boolean isRestrictEnabled();

    void setBirthdayFile(String file);

    void setCheckFile(String file);

    void setEmailFile(String file);

    void setRestrictFile(String file);

    void setRestrictEnabled(boolean enabled);
}
