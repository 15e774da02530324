package com.britebex.tacticool.androidtacticoolhelper;

/**
 * A vendor's own report of a screen notch, for devices whose notch the platform's DisplayCutout
 * does not describe.
 */
public interface ICutout {

    boolean HasNotch();

    /**
     * The notch height in pixels; 0 when there is none.
     */
    int GetNotchHeight();
}
