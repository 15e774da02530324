// Stand-in for the Didomi consent SDK (io.didomi.sdk), which no registry serves: the user's current choice per purpose and vendor.
package io.didomi.sdk.models;

import java.util.Collections;
import java.util.Map;

public class CurrentUserStatus {
    private final Map<String, Boolean> purposes;
    private final Map<String, Boolean> vendors;

    public CurrentUserStatus(Map<String, Boolean> purposes, Map<String, Boolean> vendors) {
        this.purposes = Collections.unmodifiableMap(purposes);
        this.vendors = Collections.unmodifiableMap(vendors);
    }

    public Map<String, Boolean> getPurposes() {
        return purposes;
    }

    public Map<String, Boolean> getVendors() {
        return vendors;
    }
}
