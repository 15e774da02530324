/*
 * Opens a URI in a browser Custom Tab and starts it for a result on the given activity, optionally
 * pinning the browser package. The URI is parsed once in the constructor and reused on every
 * launch. openForResult returns true once the activity start succeeds. It returns false, after
 * logging, when no activity can handle the intent.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import games.my.mrgs.MRGSLog;

public class CustomTabLauncher {

    private final Uri uri;
    private final String packageName;

    public CustomTabLauncher(final String uri, final String packageName) {
        this.uri = Uri.parse(uri);
        this.packageName = packageName;
    }

    public boolean openForResult(final Activity activity, final int requestCode) {

        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        final CustomTabsIntent customTabsIntent = builder.build();

        customTabsIntent.intent.setData(uri);

        // leave the package unset so the system chooses the browser
        if (!packageName.equals("games.my.mrgs.BROWSER_SYSTEM_CHOICE")) {
            customTabsIntent.intent.setPackage(packageName);
        }

        try {
            // The request code lets the calling activity match the returned result in its result
            // callback.
            ActivityCompat.startActivityForResult(activity, customTabsIntent.intent, requestCode, customTabsIntent.startAnimationBundle);
            return true;
        } catch (ActivityNotFoundException e) {
            MRGSLog.error("MRGSAuthentication#openCustomTabForResult failed: " + e.getMessage(), e);
        }
        return false;
    }
}
