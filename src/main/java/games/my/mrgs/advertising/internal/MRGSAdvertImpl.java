/*
 * Drives one advert slot through load, show and completion. loadContent reports and clears
 * campaign ids left in the "MRGSAdvertising" preferences, then either submits a transfer request
 * or, inside the throttle window, answers the load delegate from current state. A campaign given
 * to processCampaign goes to the CampaignLoader, whose callbacks return here and reach the load
 * delegate on the main thread. showContent stores the campaign id as shown and launches a screen
 * with a shared ResultReceiver, whose result runs onCampaignComplete to save and drop the campaign
 * and tell the show delegate.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import locator.ServiceLocator;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.identifier.AndroidIdentifierManager;
import games.my.mrgs.showcase.internal.data.FileLoader;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.history.HistorySnapshot;
import transfer.TransferRequest;
import storage.ExecutorUtils;
import utils.CampaignMediaInfo;
import utils.PreferencesProvider;

import java.io.File;
import java.util.Map;

import screens.PlayableAdsFragment;
import screens.StaticContentLauncher;
import screens.VideoContentLauncher;

public class MRGSAdvertImpl implements MRGSAdvert, CampaignLoader.CampaignLoadListener {

    /**
     * Bound to the main looper, so onReceiveResult runs on the main thread; the same instance is
     * handed to every launcher and to the playable fragment, so each finished show arrives here.
     */
    private final ResultReceiver resultReceiver = new ResultReceiver(
            new Handler(Looper.getMainLooper())
    ) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Zeroing the stamp lets the next loadContent pass the throttle check at once, since
            // the current time minus 0 is at least loadTimeout whenever the clock reads 60 or
            // more.
            lastLoadTime = 0;
            // Missing flags default to false, so a result without these extras counts as a
            // completed, unskipped show.
            boolean uncompleted = resultData.getBoolean("games.my.mrgs.advertising.callback.uncompleted", false);
            boolean skipped = resultData.getBoolean("games.my.mrgs.advertising.callback.skipped", false);
            onCampaignComplete(skipped, uncompleted);
        }
    };

    private boolean onlyVideo;
    private final int advertId;

    @NonNull
    private final Context context;

    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;

    private CampaignLoader contentLoader;
    /**
     * Campaign currently loaded or being loaded, null when none; processCampaign sets it, and
     * completion, a failed canShow check, releaseCampaign and resetCampaign clear it.
     */
    private MRGSAdvertisingCampaign campaign;

    /**
     * Stamp of the last sent request in MRGSUtils.getCurrentTime units: with lastLoadTime 1000 and
     * loadTimeout 60, a load at 1059 answers from state and one at 1060 sends a request.
     */
    private int lastLoadTime = 0;
    private int loadTimeout = 60; // minimum interval between load requests
    /**
     * Sent as the request's enabled flag; nothing in this class changes it from true.
     */
    private boolean enabled = true;

    public MRGSAdvertImpl(@NonNull Context context, boolean onlyVideo, int advertId) {
        MRGSLog.vp(MRGSAdvertImpl.class.getSimpleName() + " " + onlyVideo + "id: " + advertId + "has context: ");
        this.context = context;
        // The loader gets this object as its listener, so its results come back through
        // onContentLoaded and onContentLoadingFailed.
        contentLoader = new CampaignLoader(this);

        this.onlyVideo = onlyVideo;
        this.advertId = advertId;
    }

    /**
     * Records the campaign as shown before launching; only VIDEO campaigns queue impression links
     * here, while STATIC ones go to the static launcher without them.
     */
    private void showVideoContent(Activity activity, String finishState) {
        saveShownCampaign();

        if (campaign.getContentType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            MRGSLog.d("Cross-promo add impression links");
            AdTrackingLinkManager.getInstance().addLinks(activity, campaign.getImpressionLinks());
            VideoContentLauncher.launch(activity, campaign, finishState, resultReceiver);
        } else {
            StaticContentLauncher.launch(activity, campaign, finishState, resultReceiver);
        }
    }

    private void showPlayableContent(Activity activity, String finishState) {
        saveShownCampaign();
        PlayableAdsFragment.show(activity, campaign, finishState, resultReceiver);
    }


    /**
     * An uncompleted show keeps its shown id in preferences so the next loadContent reports it;
     * otherwise the id is removed. The campaign is saved through the loader and dropped, so
     * canShowContent returns false until processCampaign supplies another, and the show delegate
     * is told even when no campaign was held.
     */
    private void onCampaignComplete(boolean skipped, boolean uncompleted) {
        if (campaign != null) {
            if (!uncompleted) {
                clearShownCampaign();
            }

            MRGSLog.d("MRGSAdvertising campaignComplete id: " + campaign.getCampaignId() + " skipped: " + skipped);
            saveCampaign(campaign);
            campaign = null;
        }

        if (showDelegate != null) {
            showDelegate.onAdvertisingFinished(skipped);
        }
    }

    private void saveCampaign(MRGSAdvertisingCampaign campaign) {
        File cacheDir = CampaignContent.getCacheDir(context);
        contentLoader.save(campaign, cacheDir);
    }

    private String getCrashedCampaign() {
        SharedPreferences prefs = PreferencesProvider.getPreferences(context, "MRGSAdvertising");
        String crashedCampaign = prefs.getString("MRGSAdvertisingCampaignCrash", null);
        return crashedCampaign;
    }

    private String getShownCampaign() {
        SharedPreferences prefs = PreferencesProvider.getPreferences(context, "MRGSAdvertising");
        String shownCampaign = prefs.getString("MRGSAdvertisingShowCampaign", null);
        return shownCampaign;
    }

    /**
     * Called from the task loadContentInternal submits to ExecutorUtils.execute; the stamp is set
     * before the request is built, so the throttle window counts from send time, and a null
     * advertising id is sent as an empty string.
     */
    private void sendLoadRequest(Map params) {
        lastLoadTime = MRGSUtils.getCurrentTime();
        HistorySnapshot history = HistorySnapshot.fromItems(HistoryManager.getInstance().getItems());

        boolean limitAdTracking = AndroidIdentifierManager.getInstance().isAdTrackingLimited(context);
        TransferRequest request = new TransferRequest.Builder()
                .setId(advertId)
                .setEnabled(enabled)
                .setAdvertisingId(java.util.Objects.toString(AndroidIdentifierManager.getInstance().getId(), ""))
                .setOnlyVideo(onlyVideo)
                .setHistory(history)
                .setLimitAdTracking(limitAdTracking)
                .setParams(params)
                .build();

        MRGSTransferManager.send(request);
    }

    private void notifyLoaded() {
        if (loadDelegate != null) {
            loadDelegate.onAdvertisingLoaded();
        }
    }

    private void notifyLoadingError() {
        if (loadDelegate != null) {
            loadDelegate.onAdvertisingLoadingError();
        }
    }

    /**
     * Reports through the same onAdvertisingLoadingError callback as notifyLoadingError;
     * resetCampaign posts it.
     */
    private void notifyLoadingFailed() {
        if (loadDelegate != null) {
            loadDelegate.onAdvertisingLoadingError();
        }
    }

    private void reportCrashedCampaign(String crashedCampaignId) {
        MRGSLog.function();
        CampaignStore.reportCrashed(crashedCampaignId);
    }

    private void reportShownCampaign(String shownCampaignId) {
        MRGSLog.function();
        CampaignStore.reportShown(shownCampaignId);
    }

    private void clearCrashedCampaign() {
        SharedPreferences prefs = PreferencesProvider.getPreferences(context, "MRGSAdvertising");
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    private void clearShownCampaign() {
        SharedPreferences prefs = PreferencesProvider.getPreferences(context, "MRGSAdvertising");
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        editor.apply();
    }

    /**
     * No-op when there is no campaign or its id is null.
     */
    private void saveShownCampaign() {
        String shownCampaignId = campaign != null
                ? campaign.getCampaignId() : null;
        if (shownCampaignId != null) {
            SharedPreferences prefs = PreferencesProvider.getPreferences(context, "MRGSAdvertising");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("MRGSAdvertisingShowCampaign", shownCampaignId);
            editor.apply();
        }
    }

    @Override
    public void onContentLoadingFailed(FileLoader.LoadingStatus status) {
        MRGSLog.error("MRGSAdvertising can not load content " + status);
        // Delegate calls triggered by loader callbacks are posted to the main thread.
        ExecutorUtils.runOnMainThread(this::notifyLoadingError);
    }

    @Override
    public void onContentLoaded() {
        MRGSLog.vp("MRGSAdvertising content loaded");
        // Loaded is signalled only once the loader reports ready; otherwise nothing is sent and
        // the delegate keeps waiting.
        if (contentLoader.isReady()) {
            ExecutorUtils.runOnMainThread(this::notifyLoaded);
        }
    }

    /**
     * Has a side effect: when the loader is ready but its canShow check fails for the cached
     * files, the campaign is saved and dropped, so later calls return false until a new campaign
     * is processed.
     */
    @Override
    public boolean canShowContent() {
        MRGSLog.function();

        if (contentLoader.isReady() && campaign != null) {
            File cacheDir = CampaignContent.getCacheDir(context);
            boolean canShow = contentLoader.canShow(cacheDir, campaign);
            if (canShow) {
                return true;
            } else {
                saveCampaign(campaign);
                campaign = null;
            }
        }

        return false;
    }

    @Override
    public void loadContent() {
        MRGSLog.function();
        loadContentInternal((Map) null);
    }

    /**
     * Order matters: the playback tracker is prepared and stored shown or crashed ids are reported
     * and cleared before any request, so each stored id is reported by the first load call that
     * finds it.
     */
    public void loadContentInternal(Map<String, Object> params) {
        ServiceLocator
                .get(PlaybackTracker.class)
                .prepare();

        MRGSLog.vp(MRGSAdvertImpl.class.getSimpleName() + ".loadContent only video: " + onlyVideo + " id: " + advertId);

        String shownCampaignId = getShownCampaign();
        String crashedCampaignId = getCrashedCampaign();

        if (shownCampaignId != null) {
            reportShownCampaign(shownCampaignId);
            clearShownCampaign();
        }

        if (crashedCampaignId != null) {
            reportCrashedCampaign(crashedCampaignId);
            clearCrashedCampaign();
        }

        // After a finished show lastLoadTime is 0, so this passes and the request is submitted to
        // ExecutorUtils.execute; inside the window the delegate is answered synchronously on the
        // caller's thread.
        if (MRGSUtils.getCurrentTime() - lastLoadTime >= loadTimeout) {
            // Send loading request to get cross-promo content
            ExecutorUtils.execute(() -> {
                sendLoadRequest(params);
            });
        } else {
            MRGSLog.d(MRGSAdvertImpl.class.getSimpleName() + ".loadContent reached timeout");
            // Without a load delegate a throttled call produces no callback, and canShowContent
            // here may also drop a campaign whose files fail the check.
            if (loadDelegate != null) {
                if (canShowContent()) {
                    loadDelegate.onAdvertisingLoaded();
                } else {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        }
    }

    /**
     * Stamping now sends loads within the next loadTimeout down the throttled path, which reports
     * a loading error because campaign is null.
     */
    public void resetCampaign() {
        campaign = null;
        lastLoadTime = MRGSUtils.getCurrentTime();
        ExecutorUtils.runOnMainThread(this::notifyLoadingFailed);
    }

    /**
     * A non-null campaign replaces the current one without saving it and starts the loader, with
     * the media info used only for the log line; a null campaign is only logged and leaves the
     * current one in place.
     */
    public void processCampaign(MRGSAdvertisingCampaign newCampaign) {
        if (newCampaign != null) {
            campaign = newCampaign;

            MRGSDevice inventory = MRGSDevice.getInstance();
            CampaignMediaInfo contentInfo = CampaignContent.getMediaInfo(campaign, inventory.getApplicationWidth(), inventory.getApplicationHeight());
            MRGSLog.d("MRGSAdvertising processContent for campaign: " + contentInfo.name + ", id: " + campaign.getCampaignId() + ", url: " + contentInfo.url);

            final File cacheDir = CampaignContent.getCacheDir(context);

            contentLoader.load(campaign, cacheDir);
        } else {
            MRGSLog.d("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    public void processCampaignMap(MRGSMap mCampaign) {
        // fromMap returns null on any decode failure, which processCampaign then ignores.
        MRGSAdvertisingCampaign newCampaign = MRGSAdvertisingCampaign.fromMap(mCampaign);
        processCampaign(newCampaign);
    }

    /**
     * Saves and drops the campaign as completion does, but leaves the shown id and both delegates
     * untouched.
     */
    public void releaseCampaign() {
        if (campaign != null) {
            saveCampaign(campaign);
            campaign = null;
        }
    }

    @Override
    public void setLoadDelegate(LoadDelegate delegate) {
        loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(ShowDelegate delegate) {
        this.showDelegate = delegate;
    }

    @Override
    public void showContent() {
        showContent("");
    }

    @Override
    public void showContent(String finishState) {
        MRGSLog.function();

        // The tracker is started before the show check, so it starts even when nothing is shown.
        ServiceLocator
                .get(PlaybackTracker.class)
                .start();

        Activity activity = MRGService.getInstance().getCurrentActivity();

        // If nothing can be shown the method returns without notifying either delegate; PLAYABLE
        // goes to the fragment, VIDEO and STATIC both go through showVideoContent.
        if (canShowContent() && campaign != null) {
            if (campaign.getContentType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
                showPlayableContent(activity, finishState);
            } else {
                showVideoContent(activity, finishState);
            }
        }
    }
}
