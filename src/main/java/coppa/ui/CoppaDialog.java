/*
 * Hosts the COPPA consent flow as a full-screen dialog fragment that shows HTML in a WebView,
 * while a presenter built from the fragment arguments decides what to show. show() packs the
 * options and result receiver into arguments, onCreate rebuilds the presenter from them or
 * dismisses, and onViewCreated sets up the window and WebView before attaching the presenter,
 * which immediately calls back into showLoading. The presenter drives the dialog only through the
 * CoppaView methods, and each of them does nothing once the fragment is detached. A global layout
 * listener and a script callback work through keyboardVisible and adjustInputOffset to keep inputs
 * above the soft keyboard.
 */
package coppa.ui;

import coppa.CoppaImpl;
import coppa.CoppaStorage;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.GdprLayoutIds;
import games.my.mrgs.gdpr.GdprStringIds;
import games.my.mrgs.gdpr.GdprViewIds;

import helpers.AlertHelper;
import helpers.KeyboardHelper;
import storage.StringUtils;

public class CoppaDialog extends DialogFragment implements CoppaView {

    private static final String TAG = "MRGSCoppaDialog";
    private static final String KEY_COPPA_OPTIONS = "coppa_options";
    private static final String KEY_CALLBACK = "callback";

    /**
     * Assigned in onViewCreated; the CoppaView methods assume these are set, so the presenter must
     * not be attached before that.
     */
    private WebView webView;
    private View progressView;
    private TextView messageView;

    /**
     * Stays null when readArguments fails, and every use checks for that.
     */
    private CoppaPresenter presenter;
    /**
     * Written only by LayoutChangeListener, so its scripts run once per keyboard show or hide
     * rather than on every layout pass.
     */
    boolean keyboardVisible;

    /**
     * Builds the presenter from the Bundle written by show(). It returns false, leaving presenter
     * null, when the Bundle is null or empty, when a Parcelable can't be read, or when COPPA
     * storage is unavailable. A missing key yields a null option or receiver, which is passed on
     * unchanged.
     */
    private boolean readArguments(Bundle args) {
        if (args == null || args.isEmpty()) {
            Log.d(TAG, "Arguments cannot be null or empty");
            return false;
        }
        CoppaOptions options;
        ResultReceiver receiver;
        try {
            options = args.getParcelable(KEY_COPPA_OPTIONS);
            receiver = args.getParcelable(KEY_CALLBACK);
        } catch (Throwable e) {
            Log.d(TAG, "Extract arguments, failed: " + e);
            return false;
        }
        CoppaStorage storage = ((CoppaImpl) MRGSCOPPA.getInstance()).getStorage();
        if (storage == null) {
            Log.d(TAG, "Get storage, failed: cause storage is null");
            return false;
        }

        presenter = new CoppaFlowPresenter(this, options, storage, receiver);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Dismissal uses the state-loss variant; the later lifecycle methods still check presenter
        // for null in case the view gets created anyway.
        boolean hasArguments = readArguments(getArguments());
        if (!hasArguments) {
            Log.d(TAG, "Couldn't extract arguments, so close the dialog");
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go to the presenter instead of the default dismiss, so the navigator can
        // step back a page; only when it can't does the flow report cancel and close.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                CoppaDialog.this.notifyBackPressed();
            }
        };
    }

    @Override
    public int getTheme() {
        return games.my.mrgs.gdpr.R.style.MRGSGDPRDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views in this layout are looked up by id in onViewCreated.
        View dialogView = inflater.inflate(GdprLayoutIds.agreementLayout, container, false);
        return dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Window window = getDialog().getWindow();
        if (window != null) {
            // On API 30 and above the system bars are hidden and return only briefly after a
            // swipe; older versions only make the status bar translucent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Drawing behind the system bars is requested here only below API 35.
                if (Build.VERSION.SDK_INT < 35) {
                    WindowCompat.setDecorFitsSystemWindows(window, false);
                }
                WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(window, window.getDecorView());
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
                windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        // These must be assigned before attachView, which calls showLoading right away.
        webView = view.findViewById(GdprViewIds.fourthView);
        progressView = view.findViewById(GdprViewIds.secondView);
        messageView = view.findViewById(GdprViewIds.firstView);

        initViews(view);
        // Reads presenter, so it depends on onCreate having built it.
        configureWebView(webView);

        // Starts the flow: the presenter shows the loading text and opens either the code entry or
        // the email input page.
        if (presenter != null) {
            presenter.attachView();
        }
    }

    private void initViews(View view) {
    }
    private void configureWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        // Page errors and link taps are forwarded to the presenter; the chrome client only logs.
        webView.setWebViewClient(new CoppaWebViewClient(presenter));
        webView.setWebChromeClient(new CoppaConsoleChromeClient());
        // JavaScript is needed by the keyboard-offset scripts run from LayoutChangeListener and
        // adjustInputOffset.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        registerLayoutListener(webView);
    }
    /**
     * Filters results from evaluateJavascript, which delivers values JSON-encoded: a blank string,
     * "null" (a null or undefined result) and an empty JSON string "\"\"" all count as no value.
     */
    final boolean isMeaningfulText(String text) {
        return StringUtils.isNotBlank(text) && !text.equals("null") && !text.equals("\"\"");
    }

    private void notifyBackPressed() {
        // After detachment, or when no presenter exists, back does nothing.
        if (!isDetached() && presenter != null) {
            presenter.onBackPressed();
        }
    }

    // Shifts the page up when the focused input would be hidden by the keyboard
    final void adjustInputOffset(WebView webView, int keyboardHeightPx, int inputTop) {
        // Converts the keyboard height from pixels to dp so it compares with the page's CSS
        // pixels: 800 px at density 2.0 gives 400 dp. The script runs only when the input is
        // closer than that to the window bottom and the page is fully loaded; with inputTop 150
        // and an input 40 px high, the root element is raised by 400 - 150 + 40 = 290 px.
        int keyboardHeightDp = (int) ((double) (keyboardHeightPx) / getResources().getDisplayMetrics().density);
        if (inputTop < keyboardHeightDp && webView.getProgress() == 100) {
            // Raises the root element by the gap between keyboard and input plus the input's own
            // height, using relative positioning and its bottom offset.
            final String js =
                "javascript:(function(){" +
                    " function offsetInput(input){" +
                    "   var offsetHeight = parseInt(" + (keyboardHeightDp - inputTop) + " + input.clientHeight);" +
                    "   document.firstElementChild.style.position = 'relative';" +
                    "   document.firstElementChild.style.bottom = offsetHeight + 'px';" +
                    "};" +
                    "var elements = document.querySelectorAll('input');" +
                    "for(var i = 0; i < elements.length; i++){" +
                    "   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){" +
                    "       elements[i].addEventListener('focus', offsetInput(elements[i]));" +
                    "   }" +
                    "};" +
                    "})()";
            webView.evaluateJavascript(js, null);
        }
    }

    /**
     * Nothing is written to outState and super is not called, so no fragment state is saved from
     * here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //do nothing
    }

    private void registerLayoutListener(WebView webView) {
        // Needs the dialog window, which exists by onViewCreated; the listener compares this decor
        // view's height with the visible frame.
        final View decorView = getDialog().getWindow().getDecorView();
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutChangeListener(this, decorView, webView));
    }

    @Override
    public void onDestroyView() {
        // Detaching first makes pending request callbacks and posted closes see a null view and
        // skip their UI work.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    /**
     * Entry point: stores the options and receiver under the keys readArguments reads, then adds
     * the fragment under TAG. Committing with state loss lets this run even after the activity has
     * saved its state.
     */
    public static void show(Activity activity, CoppaOptions options, ResultReceiver callback) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_COPPA_OPTIONS, options);
        args.putParcelable(KEY_CALLBACK, callback);
        Fragment fragment = new CoppaDialog();
        fragment.setArguments(args);
        activity.getFragmentManager()
            .beginTransaction()
            .add(fragment, TAG)
            .commitAllowingStateLoss();
    }

    @Override
    public void showLoading(String text) {
        // Sets the message and shows the progress view; hideLoading only hides the progress view
        // and leaves the text in place.
        if (!isDetached()) {
            messageView.setText(text);
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (!isDetached()) {
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideKeyboard() {
        if (!isDetached()) {
            Dialog dialog = getDialog();
            KeyboardHelper.hide(dialog);
        }
    }

    @Override
    public void loadHtml(String html) {
        if (!isDetached()) {
            // A null base URL gives the HTML no origin of its own; link taps are intercepted by
            // CoppaWebViewClient.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    @Override
    public void showAlert(String title, String text) {
        if (!isDetached()) {
            Activity activity = getActivity();
            // Alerts need the hosting activity, so none is shown once it is gone.
            if (activity != null) {
                AlertHelper.show(activity, title, text);
            }
        }
    }

    @Override
    public Context getContext() {
        // Returns the application context, which the presenter uses to build page HTML and record
        // GDPR acceptance.
        return getActivity().getApplicationContext();
    }

    @Override
    public void closeView() {
        if (!isDetached()) {
            // Stops any pending page load, then dismisses even if state was already saved.
            webView.stopLoading();
            dismissAllowingStateLoss();
        }
    }
}
