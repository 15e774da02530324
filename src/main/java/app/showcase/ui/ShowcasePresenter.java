/*
 * Calls the fragment makes for lifecycle and UI events; it extends PageChangeListener so it can be
 * passed directly to PageSnapHelper.
 */
package app.showcase.ui;

import android.graphics.Bitmap;

import app.tornerio.config.ShowcaseConfig;

public interface ShowcasePresenter extends PageSnapHelper.PageChangeListener {

    void onViewDetached();

    void onViewReady();

    void setMuted(boolean mute);

    Bitmap getBackgroundBitmap();

    ShowcaseConfig getAdInfo();

    void onClose();

    void onResume();
    void onStart();
    void onStop();
    
}
