/*
 * Drives one ad form. It attaches the ad's view into a ViewGroup, reacts to show, hide and resume,
 * handles mute and playback, and reports to the PlacementController given through setListener. It
 * also exposes its AdformListener and whether it is ready.
 */
package io.bidmachine.rendering.internal.controller;

import android.view.ViewGroup;

import io.bidmachine.rendering.internal.AdformListener;

public interface AdformController {
    void attachTo(ViewGroup viewGroup, ViewGroup view);

    void destroy();

    AdformListener getAdformListener();

    boolean isReady();

    void onHide();

    void onResume();

    void onShow();

    void resetState();

    void setListener(PlacementController listener);

    void setMuted(boolean muted);

    void setVisible(boolean visible);

    void startPlayback();

    void stopPlayback();
}
