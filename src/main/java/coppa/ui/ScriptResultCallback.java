/*
 * Receives the distance the layout script measured between an input and the window bottom. When
 * that is a real value, it passes it with the keyboard height to CoppaDialog.adjustInputOffset.
 */
package coppa.ui;

import android.webkit.ValueCallback;

import games.my.mrgs.MRGSLog;

class ScriptResultCallback implements ValueCallback<String> {

    final LayoutChangeListener layoutListener;
    final int keyboardHeight;

    ScriptResultCallback(LayoutChangeListener layoutListener, int keyboardHeight) {
        this.layoutListener = layoutListener;
        this.keyboardHeight = keyboardHeight;
    }

    @Override
    public void onReceiveValue(String value) {
        MRGSLog.d("Coppa web view visible value: " + value);
        if (layoutListener.dialog.isMeaningfulText(value)) {
            // Parsed as a double because the JSON number may be fractional, then truncated, so
            // "312.5" gives 312.
            int inputTop = (int) Double.parseDouble(value);
            layoutListener.dialog.adjustInputOffset(layoutListener.webView, keyboardHeight, inputTop);
        }
    }
}
