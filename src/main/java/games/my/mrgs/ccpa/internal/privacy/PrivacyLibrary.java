/*
 * Contract that each SDK privacy adapter meets for PrivacyMediator.
 */
package games.my.mrgs.ccpa.internal.privacy;

interface PrivacyLibrary {
    void allowShareData();

    void preventShareData();

    boolean isLibraryExists();
}
