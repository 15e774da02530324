/*
 * Mutable set of options for showing the agreement: file names for the initial, update,
 * publisher-update and PIPA pages, the advertising flag, a packed ARGB background color, whether
 * external links open in an in-app web view, the CCPA-button flag and an optional localization.
 * Callers fill it through setters and read it through getters. The copy method builds a second
 * instance through the package-private copy constructor, so later edits to the original do not
 * change a copy already taken. The copy is shallow: both instances share the same localization
 * object.
 */
package games.my.mrgs.gdpr;

import android.graphics.Color;

import androidx.annotation.NonNull;

public final class MRGSGDPRShowParams
{
    // Agreement files
    private String initialAgreementFile;
    /**
     * The initial and update files start null, while the publisher-update and PIPA files start at
     * the default names defined at the end of the class.
     */
    private String updateAgreementFile;
    private String publisherUpdateFile = DEFAULT_FILE_PUBLISHER_UPDATE;
    private String pipaInitialAgreementFile = DEFAULT_PIPA_FILE_AGREEMENT_INITIAL_ADVERTISING;

    // Is advertising enabled
    private boolean withAdvertising = false;

    // Background color
    private int backgroundColor = 0xffffffff;

    //if external links will open at inApp webview
    private boolean isExternalLinksInWebViewAllowed = false;

    // Enables flow for display ccpa button
    private boolean isCCPAFlowEnabled = false;

    // Agreement localization
    private MRGSGDPRLocalization localization = null;

    public MRGSGDPRShowParams() {
    }

    @NonNull
    public MRGSGDPRShowParams copy(){
        return new MRGSGDPRShowParams(this);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getInitialAgreementFile() {
        return initialAgreementFile;
    }

    public boolean withAdvertising() {
        return withAdvertising;
    }

    /**
     * Delegates with alpha 1.0, so the resulting color is fully opaque.
     */
    public void setBackgroundColor(float red, float green, float blue) {
        setBackgroundColor(red, green, blue, 1.0f);
    }

    public void withAdvertising(boolean withAdvertising) {
        this.withAdvertising = withAdvertising;
    }

    /**
     * Color.rgb sets alpha to 255, so channel values 0..255 give an opaque color; for example
     * (255, 0, 0) becomes 0xFFFF0000.
     */
    public void setBackgroundColor(int red, int green, int blue) {
        this.backgroundColor = Color.rgb(red, green, blue);
    }

    /**
     * Each channel is scaled from 0..1 to 0..255 and rounded by adding 0.5 before truncation, then
     * shifted into ARGB order: alpha to bits 24-31, red 16-23, green 8-15, blue 0-7. Example: (1,
     * 0.5, 0, 1) gives red 255, green (int) 128.0 = 128, blue 0 and alpha 255, so 0xFFFF8000.
     * Inputs are not clamped to 0..1.
     */
    public void setBackgroundColor(float r, float g, float b, float a) {
        backgroundColor = (int) (255f * r + 0.5f) << 16 | (int) (255f * a + 0.5f) << 24 | (int) (255f * g + 0.5f) << 8 | (int) (255f * b + 0.5f);
    }

    public void setInitialAgreementFile(String initialAgreementFile) {
        this.initialAgreementFile = initialAgreementFile;
    }

    public void setUpdateAgreementFile(String updateAgreementFile) {
        this.updateAgreementFile = updateAgreementFile;
    }

    public String getUpdateAgreementFile() {
        return updateAgreementFile;
    }

    public void setPublisherUpdateFile(String publisherUpdateFile) {
        this.publisherUpdateFile = publisherUpdateFile;
    }

    public String getPublisherUpdateFile() {
        return publisherUpdateFile;
    }

    public String getPipaInitialAgreementFile() {
        return pipaInitialAgreementFile;
    }

    public void setPipaInitialAgreementFile(String pipaInitialAgreementFile) {
        this.pipaInitialAgreementFile = pipaInitialAgreementFile;
    }

    public boolean isExternalLinksInWebViewAllowed() {
        return isExternalLinksInWebViewAllowed;
    }

    public void setUseWebViewForExternalLinks(boolean externalLinksInWebViewAllowed) {
        isExternalLinksInWebViewAllowed = externalLinksInWebViewAllowed;
    }

    /**
     * Enables flow for display ccpa button.
     * @param automaticCOPPAFlowEnabled
     */
    public void setAutomaticCOPPAFlowEnabled(boolean automaticCOPPAFlowEnabled) {
        // Despite COPPA in the method name, this stores the same flag that toString reports as
        // isCCPAFlowEnabled.
        isCCPAFlowEnabled = automaticCOPPAFlowEnabled;
    }

    /**
     * @return Whether flow for display ccpa button is enabled.
     */
    public boolean isAutomaticCOPPAFlowEnabled() {
        return isCCPAFlowEnabled;
    }

    public MRGSGDPRLocalization getLocalization() {
        return localization;
    }

    public void setLocalization(MRGSGDPRLocalization localization) {
        this.localization = localization;
    }

    @NonNull
    @Override
    public String toString() {
        // The localization prints through the default Object.toString, because
        // MRGSGDPRLocalization does not override it.
        return "MRGSGDPRShowParams{" +
                "initialAgreementFile='" + initialAgreementFile + '\'' +
                ", updateAgreementFile='" + updateAgreementFile + '\'' +
                ", publisherUpdateFile='" + publisherUpdateFile + '\'' +
                ", papInitialAgreementFile='" + pipaInitialAgreementFile + '\'' +
                ", withAdvertising=" + withAdvertising +
                ", backgroundColor=" + backgroundColor +
                ", isExternalLinksInWebViewAllowed=" + isExternalLinksInWebViewAllowed +
                ", isCCPAFlowEnabled=" + isCCPAFlowEnabled +
                ", localization=" + localization +
                '}';
    }



    /**
     * Package-private, so outside the package copies are made only through copy().
     */
    MRGSGDPRShowParams(@NonNull MRGSGDPRShowParams other){
        initialAgreementFile = other.initialAgreementFile;
        updateAgreementFile = other.updateAgreementFile;
        publisherUpdateFile = other.publisherUpdateFile;
        pipaInitialAgreementFile = other.pipaInitialAgreementFile;
        withAdvertising = other.withAdvertising;
        backgroundColor = other.backgroundColor;
        isExternalLinksInWebViewAllowed = other.isExternalLinksInWebViewAllowed;
        isCCPAFlowEnabled = other.isCCPAFlowEnabled;
        localization = other.localization;
    }

    /**
     * Default agreement file names.
     */
    public static final String DEFAULT_FILE_AGREEMENT_INITIAL = "mrgsgdpr.html";
    public static final String DEFAULT_FILE_AGREEMENT_INITIAL_ADVERTISING = "mrgsgdpr_advertising.html";
    public static final String DEFAULT_PIPA_FILE_AGREEMENT_INITIAL_ADVERTISING = "mrgspipa_advertising.html";
    public static final String DEFAULT_FILE_AGREEMENT_UPDATE = "mrgsgdpr_update.html";
    public static final String DEFAULT_FILE_AGREEMENT_UPDATE_ADVERTISING = "mrgsgdpr_update_advertising.html";
    public static final String DEFAULT_FILE_PUBLISHER_UPDATE = "mrgsgdpr_publisher_update.html";
}
