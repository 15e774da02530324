/*
 * Holds an AmazonBilling instance, kept in a final field, as an Amazon DRM licensing listener.
 */
package games.my.mrgs.billing;

import com.amazon.device.drm.LicensingListener;

public final class LicensingCallback implements LicensingListener {
    public final AmazonBilling handler;

    public LicensingCallback(AmazonBilling handler) {
        this.handler = handler;
    }
}
