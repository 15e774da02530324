package games.my.mrgs.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

/**
 * Opens pages in a browser's custom tab, and names the scheme of the links that the browser hands
 * back to the app (the manifest's intent filters declare it).
 */
public final class BrowserHelper {
    private BrowserHelper() {
    }

    /**
     * The package of a browser that offers custom tabs (the default browser first), or null.
     */
    public static String findCustomTabsBrowser(Activity activity) {
        return CustomTabsClient.getPackageName(activity, null);
    }

    /**
     * The app's package name, so that each app gets the links meant for it.
     */
    public static String getBrowserScheme() {
        return MRGService.getAppContext().getPackageName();
    }

    /**
     * Opens the page in the browser's custom tab, for a result to the activity; false when the
     * browser can't open it.
     */
    public static boolean launchCustomTab(Activity activity, Uri uri, int requestCode, String browserPackage) {
        CustomTabsIntent customTab = new CustomTabsIntent.Builder().build();
        customTab.intent.setPackage(browserPackage);
        customTab.intent.setData(uri);
        try {
            activity.startActivityForResult(customTab.intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            MRGSLog.d("BrowserHelper couldn't open " + uri + " in " + browserPackage);
            return false;
        }
    }
}
