package games.my.mrgs;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last credentials of each network, saved as a bundle with its "social" key, for the SDK's
 * other modules.
 */
public final class CredentialsStore {
    private static final Map<String, Bundle> saved = new ConcurrentHashMap<>();

    private CredentialsStore() {
    }

    public static void save(Bundle credentials) {
        saved.put(credentials.getString("social", ""), new Bundle(credentials));
    }

    public static void clear(String social) {
        saved.remove(social);
    }
}
