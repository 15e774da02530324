package app.gdpr;

import android.app.Activity;

/**
 * The agreement dialog as its presenter drives it.
 */
public interface GdprDialogView {
    Activity getActivity();

    void dismissDialog();

    void revealWebView();

    void loadContent(String content, String mimeType, String encoding);
}
