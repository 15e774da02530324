/*
 * Receives the license check outcome and stores it in APKPolicy's static status fields for
 * polling; applicationError leaves those fields unchanged.
 */
package xyz.mivavan.obbtools;

import licensing.LicenseCallback;

class ObbCallback implements LicenseCallback {
    @Override
    public void allow(int reason) {
        APKPolicy.PolicyReason = reason;
        APKPolicy.PolicyStatus = 1;
    }

    @Override
    public void dontAllow(int reason) {
        APKPolicy.PolicyReason = reason;
        APKPolicy.PolicyStatus = 2;
    }

    @Override
    public void applicationError(int errorCode) {

    }
}
