/*
 * What the presenter may ask of the dialog: progress, keyboard, HTML, alerts, closing and a
 * Context.
 */
package coppa.ui;

import android.content.Context;

public interface CoppaView {

    void showLoading(String text);

    void hideLoading();

    void hideKeyboard();

    void loadHtml(String html);

    void showAlert(String title, String text);

    void closeView();

    Context getContext();
}
