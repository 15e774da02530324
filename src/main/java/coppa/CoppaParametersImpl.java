/*
 * Holds the dialog settings that CoppaImpl reads when it builds CoppaOptions: four file names and
 * a restrict flag. Values start as null and false and are not checked, and each setter simply
 * overwrites its field, whatever its parameter is called.
 */
package coppa;

import games.my.mrgs.coppa.MRGSCOPPAParameters;

public final class CoppaParametersImpl implements MRGSCOPPAParameters {

    private String birthdayFile;
    private String emailFile;
    private String checkFile;
    private String restrictFile;
    /**
     * Read by showCoppaFlowIfNeed on every show, so a change applies to the next dialog opened.
     */
    private boolean isRestrictEnabled;

    @Override
    public String getBirthdayFile() {
        return birthdayFile;
    }

    @Override
    public String getCheckFile() {
        return checkFile;
    }

    @Override
    public String getEmailFile() {
        return emailFile;
    }

    @Override
    public String getRestrictFile() {
        return restrictFile;
    }

    @Override
    public boolean isRestrictEnabled() {
        return isRestrictEnabled;
    }

    @Override
    public void setBirthdayFile(String colorHex) {
        birthdayFile = colorHex;
    }

    @Override
    public void setCheckFile(String colorHex) {
        checkFile = colorHex;
    }

    @Override
    public void setEmailFile(String colorHex) {
        emailFile = colorHex;
    }

    @Override
    public void setRestrictEnabled(boolean value) {
        isRestrictEnabled = value;
    }

    @Override
    public void setRestrictFile(String colorHex) {
        restrictFile = colorHex;
    }
}
