package app.views;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Shared view steps of the agreement dialogs.
 */
public final class DialogViews {
    private DialogViews() {
    }

    /** Keeps the dialog full screen: the system bars hide again whenever its window regains focus. */
    public static void onFocusChanged(DialogFragment fragment) {
        Dialog dialog = fragment.getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    public static void hideProgress(ProgressBar progressBar) {
        progressBar.setVisibility(View.GONE);
    }

    public static void showWebView(WebView webView) {
        webView.setVisibility(View.VISIBLE);
    }
}
