package privacy;

import android.content.Context;

/**
 * A stored CCPA choice that a module reset clears.
 */
public interface CcpaConsent {
    void clear(Context context);
}
