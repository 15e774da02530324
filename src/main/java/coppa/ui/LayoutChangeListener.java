/*
 * Detects the soft keyboard appearing and disappearing from the WebView's global layout passes and
 * shifts the page so inputs stay visible. Each pass compares the decor view height with the
 * visible display frame, and the dialog's keyboardVisible flag records the state so scripts run
 * once per change. On show, it asks the page how far its first text or email input sits above the
 * window bottom and hands the answer to ScriptResultCallback, which calls
 * CoppaDialog.adjustInputOffset; on hide, it resets the root element's bottom offset. Both scripts
 * run only once the page reports 100% progress.
 */
package coppa.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final CoppaDialog dialog;

    final View decorView;

    final WebView webView;

    LayoutChangeListener(CoppaDialog dialog, View decorView, WebView webView) {
        this.dialog = dialog;
        this.decorView = decorView;
        this.webView = webView;
    }

    @Override
    public void onGlobalLayout() {
        final Rect rect = new Rect();
        final int heightPre = decorView.getHeight();
        decorView.getWindowVisibleDisplayFrame(rect);
        // Example: a decor height of 2000 with a visible frame from top 0 to bottom 1200 gives
        // 1200, so the offset is 800 px, which is passed on as the keyboard height.
        final int heightPost = rect.bottom + rect.top;
        // A positive difference means the soft keyboard covers part of the window
        final int offset = heightPre - heightPost;
        if (offset > 0) {
            if (!dialog.keyboardVisible) {
                dialog.keyboardVisible = true;
                if (webView.getProgress() == 100) {
                    webView.evaluateJavascript(
                        "javascript:(function(){" +
                            "var elements = document.querySelectorAll('input');" +
                            "for(var i = 0; i < elements.length; i++){" +
                            "   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){" +
                            "       return (window.outerHeight - elements[i].getBoundingClientRect().bottom);" +
                            "   }" +
                            "};" +
                            "})()",
                        new ScriptResultCallback(this, offset)
                    );
                }
            }
        } else {
            if (dialog.keyboardVisible) {
                dialog.keyboardVisible = false;
                if (webView.getProgress() == 100) {
                    // Resets only the bottom offset; the relative positioning set by
                    // adjustInputOffset stays in place.
                    webView.loadUrl(
                        "javascript:(function(){" +
                            "var elements = document.querySelectorAll('input');" +
                            "for(var i = 0; i < elements.length; i++){" +
                            "   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){" +
                            "      document.firstElementChild.style.bottom = 0 + 'px';" +
                            "   }" +
                            "};" +
                            "})()",
                        null
                    );
                }
            }
        }
    }
}
