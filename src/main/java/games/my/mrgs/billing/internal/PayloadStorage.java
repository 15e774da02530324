package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSUsers;

import users.FindResult;

/**
 * The developer payload of each product's purchase and the user who started it, kept in the
 * payload file of DeveloperPayloadStore until the purchase ends.
 */
public final class PayloadStorage {
    private final DeveloperPayloadStore store = new DeveloperPayloadStore();

    public void putPayload(String sku, String payload) {
        store.save(sku, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""), payload, null);
    }

    public FindResult<String> getPayload(String sku) {
        return sku == null ? FindResult.empty() : FindResult.ofNullable(store.getPayload(sku, null));
    }

    public FindResult<String> retrieveUserFromPayload(String sku) {
        return sku == null ? FindResult.empty() : FindResult.ofNullable(store.getUserId(sku, null));
    }
}
