/*
 * Presenter hooks for the dialog's view lifecycle, back presses, WebView errors and links.
 */
package coppa.ui;

public interface CoppaPresenter extends CoppaWebViewClient.WebErrorListener {

    void attachView();

    void detachView();

    void onBackPressed();
}
