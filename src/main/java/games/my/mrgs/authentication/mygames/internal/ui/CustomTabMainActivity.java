/*
 * Hosts the Custom Tab leg of the My.Games login. On first creation it reads the parameter bundle
 * from the launching intent, builds a MyGamesLoginController and opens the controller's URL in the
 * chosen browser package for a result. Redirects come back as ACTION_VIEW intents through onCreate
 * or onNewIntent and are passed to tryHandleLogin. A cancelled browser result schedules a
 * cancellation 100 ms later, and a redirect arriving in that window removes it. On recreation, the
 * bundle written by onSaveInstanceState rebuilds the controller without reopening the browser.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.CustomTabLauncher;
import games.my.mrgs.authentication.internal.LoginController;
import games.my.mrgs.authentication.internal.LoginView;

import storage.StringUtils;

public final class CustomTabMainActivity extends Activity implements LoginView {

    /**
     * Key of the parameter bundle. MyGamesLoginController.createLoginIntent writes it and onCreate
     * reads it back.
     */
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    private static final int BROWSER_REQUEST_CODE = 1894;

    /**
     * Main-looper handler for the delayed dismissal. onNewIntent must use this same instance so
     * that removeCallbacks finds the posted runnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoginController loginController;

    /**
     * Set only while a cancelled browser result waits out its delay. It is cleared when a redirect
     * intent arrives.
     */
    @Nullable
    private Runnable pendingDismiss;

    private LoginController createLoginController(Bundle bundle) {
        return new MyGamesLoginController(this, bundle);
    }

    /**
     * Runs after the delay. loginController.dismiss sends a cancelled error to the login callback
     * before the activity finishes.
     */
    private void dismissAfterBrowserResult(int requestCode) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onActivityResult with resultCode: " + requestCode);
        loginController.dismiss();
        dismiss();
    }

    /**
     * The launching intent built by createLoginIntent has no action, so on first creation this
     * returns at once. Only redirect intents carrying a data URL go further.
     */
    private void handleLoginIntent(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        final String urlString = intent.getDataString();
        MRGSLog.d("MRGSMyGames CustomTabMainActivity tryHandleLogin " + urlString);

        // A false result means the URL is not the login-success redirect. The activity then closes
        // without sending anything to the callback itself.
        if (!loginController.tryHandleLogin(urlString)) {
            MRGSLog.d("MRGSMyGames CustomTabMainActivity tryHandleLogin failed");
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Guard against finishing twice, because the controller's dismissView and this activity's
        // own paths can both land here.
        if (!isFinishing()) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == BROWSER_REQUEST_CODE && resultCode == RESULT_CANCELED && !isFinishing()) {
            // Delayed, so that a redirect arriving via onNewIntent can cancel it
            pendingDismiss = () -> dismissAfterBrowserResult(requestCode);
            // The 100 ms window lets a redirect that is delivered just after the tab closes still
            // replace the cancellation with the real login result.
            handler.postDelayed(pendingDismiss, 100);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity. The controller then reports
        // cancellation so the caller's callback is not left waiting.
        super.onBackPressed();
        loginController.dismiss();
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onCreate " + bundle);
        super.onCreate(bundle);

        // A non-null bundle is the saved state from onSaveInstanceState, including the original
        // state value. The browser is therefore not reopened.
        if (bundle != null) {
            loginController = createLoginController(bundle);
        } else {
            final Intent intent = getIntent();
            final Bundle extrasBundle = intent.getBundleExtra(EXTRA_PARAMS);
            // Without parameters there is no result receiver to notify, so the activity just
            // finishes.
            if (extrasBundle == null || extrasBundle.isEmpty()) {
                MRGSLog.vp("MRGSMyGames CustomTabMainActivity extras can't be null or empty");
                finish();
                return;
            }

            loginController = createLoginController(extrasBundle);

            final String packageName = loginController.getBrowserPackage();
            if (StringUtils.isEmpty(packageName)) {
                MRGSLog.error("MRGSMyGames CustomTabMainActivity, CustomTab package cannot be null or empty");
                finish();
                return;
            }

            // Opening for a result lets onActivityResult see the tab close, which is how a
            // cancelled login is detected.
            final CustomTabLauncher openHandler = new CustomTabLauncher(loginController.getUrl(), packageName);
            final boolean isOpened = openHandler.openForResult(this, BROWSER_REQUEST_CODE);
            if (!isOpened) {
                MRGSLog.error("MRGSMyGames couldn't launch browser: " + packageName);
                finish();
                return;
            }
        }

        handleLoginIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.d("MRGSMyGames CustomTabMainActivity onNewIntent " + intent);
        // A redirect has arrived, so the pending cancellation is dropped before the URL is
        // handled. Otherwise the callback could get a cancelled error after, or instead of, the
        // login result.
        if (null != pendingDismiss) {
            handler.removeCallbacks(pendingDismiss);
            pendingDismiss = null;
        }
        super.onNewIntent(intent);
        handleLoginIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the controller keeps its random state across process death, so the later redirect
        // still passes the state check.
        loginController.saveState(outState);
    }
}
