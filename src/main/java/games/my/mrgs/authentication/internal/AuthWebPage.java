/*
 * Contract for an auth web page: URL handling, result delivery, redirect, dismissal.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

public interface AuthWebPage {

    boolean handleUrl(final String url);
    void onResult(Bundle bundle);
    String getRedirectUrl();
    String getUrl();
    void dismiss();
}
