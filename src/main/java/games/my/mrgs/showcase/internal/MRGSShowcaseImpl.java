/*
 * Loads, caches and shows showcase content. startLoading either restores stored content that is
 * under six hours old and matches any campaign id, or sends a request whose JSON answer arrives in
 * processResponse. processContent saves the new content and has CampaignLoader download its
 * files. CampaignLoader callbacks then report readiness or failure to ContentListeners on the main
 * thread. notifyNewContent compares the current content with the copy saved when last shown and
 * tells the new-content listener how many items are new, holding the count until a listener is
 * set. The loading flag blocks overlapping loads and is cleared by a restore without request, a
 * response or a failure.
 */
package games.my.mrgs.showcase.internal;

import app.tornerio.config.ConfigProvider;
import app.tornerio.config.MRGSConfig;
import app.tornerio.config.ShowcaseConfig;

import locator.ServiceLocator;

import device.TestDeviceChecker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import app.campaign.Campaign;
import app.campaign.CampaignGroup;

import app.bitmap.FileUtils;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.internal.data.CampaignLoader;
import games.my.mrgs.showcase.internal.data.FileLoader;
import games.my.mrgs.showcase.internal.data.TitleLoader;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.history.HistorySnapshot;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import requests.CampaignContentRequest;
import requests.ContentRequest;

import storage.ContentStorage;

import tracking.ShowTracker;

import storage.ExecutorUtils;
import storage.StringUtils;

import org.json.JSONObject;

public class MRGSShowcaseImpl extends MRGSShowcase implements CampaignLoader.LoadingListener, ConfigProvider.ConfigListener {

    /**
     * Stored content older than this, 21,600,000 ms, is requested again by restoreContent.
     */
    private static final long contentLifetime = TimeUnit.HOURS.toMillis(6);

    private final List listeners = new ArrayList<>();
    private final Context context;

    private final ContentStorage contentStorage;
    private final CampaignLoader contentLoader;

    private OnShowListener showListener;
    private OnNewContentListener newContentListener;
    private CampaignGroup currentContent;
    private TitleLoader titleManager;
    private boolean loading = false;
    private int newContentCount = 0;
    private boolean forceReload = false;
    /**
     * -1 means no campaign; any value above it sends a campaign request and requires stored
     * content whose id equals that number as text.
     */
    private int campaignId = -1;
    /**
     * Set when new items were counted while no listener was registered; setNewContentListener
     * delivers the count and clears it.
     */
    private boolean newContentPending;
    private boolean contentShown = false;

    public MRGSShowcaseImpl(Context context) {
        super();

        this.context = context;

        // init cache
        contentStorage = new ContentStorage(context);
        contentStorage.init();
        // Starting from the last stored content lets a later startLoading(false) reuse it without
        // a network request.
        currentContent = contentStorage.getLastContent();

        // init content loader
        contentLoader = new CampaignLoader(this);
    }


    private void openShowcaseActivity(Activity activity) {
        ServiceLocator.get(ShowcaseSession.class).onShow();
        // The copy saved here is what countNewItems compares against, so items seen in this show
        // are not counted as new later.
        contentStorage.saveShownContent(currentContent); // save only shown content
        ShowcaseActivity.start(activity);
    }


    /**
     * Called when content with a different id arrives: the old items are still handed to the
     * loader before currentContent is dropped and processContent sets the new one.
     */
    private void completeSlider() {
        MRGSLog.function();
        if(currentContent != null){
            MRGSLog.vp(MRGSShowcase.TAG + " sliderComplete id: " + currentContent.getId());

            // cache all slider content
            downloadContent(currentContent);

            // removes current content
            currentContent = null;
        }
    }

    private void loadTitle(ShowcaseConfig titleContent){
        // A disabled title or one with no image URL leaves titleManager unchanged, so
        // getTitleBitmap can still return an earlier title's bitmap.
        if (titleContent.isHideHeader() || StringUtils.isEmpty(titleContent.getImageUrl())) {
            MRGSLog.d("Title Load not needed!!!");
        } else {
            titleManager = new TitleLoader(titleContent.getImageUrl());
            titleManager.load();
        }
    }

    private void loadNewItems(CampaignGroup newContent, CampaignGroup currentContent){
        // With no previous content nothing happens; a changed id also clears the shown-content
        // record, so every item of the new content later counts as new.
        if(currentContent != null){
            if(!currentContent.getId().equals(newContent.getId())){
                contentStorage.clearShownContent();
                completeSlider();
            }else{
                Set<String> urls = new HashSet<>();
                for (Campaign item : newContent.getCampaigns()) {
                    urls.add(item.getId());
                }
                List<Campaign> itemsToLoad = new ArrayList<>();
                for (Campaign item : currentContent.getCampaigns()) {
                    if(!urls.contains(item.getId())){
                        itemsToLoad.add(item);
                    }
                }
                for (Campaign item : itemsToLoad) {
                    downloadItem(item);
                }
            }
        }
    }

    private void downloadItem(Campaign item) {
        if(context != null){
            File path = AdsUtils.getShowcaseCacheDir(context);
            contentLoader.loadImage(item, path, AdsUtils.QUALITY.LOW);
        }
    }

    private void downloadContent(CampaignGroup content){
        List<Campaign> items = content.getCampaigns();
        for (Campaign item : items) {
            downloadItem(item);
        }
    }

    // region Networking
    private void requestContent(){
        // The show history is attached to both kinds of request.
        HistorySnapshot history = HistorySnapshot.fromItems(HistoryManager.getInstance().getItems());

        if(campaignId > -1){
            MRGSLog.vp(MRGSShowcase.TAG + " loadContent with campaignId: " + campaignId);
            MRGSTransferManager.send(CampaignContentRequest.create(campaignId, history));
        }else{
            MRGSLog.vp(MRGSShowcase.TAG + " loadContent");
            // load test device
            TestDeviceChecker.check(context, (Consumer<String>) test -> MRGSTransferManager.send(ContentRequest.create(test, history)));
        }
    }

    private void restoreContent(CampaignGroup storedContent){
        // check if need to request new content
        if(campaignId > -1 && !(String.valueOf(campaignId)).equals(storedContent.getId())){
            requestContent();
            return;
        }

        long lastContentLoadingTime = contentStorage.getLastLoadTime();
        // For example a last load seven hours ago gives lifeTime 25,200,000 ms, which is at least
        // the lifetime, so content is requested again.
        long lifeTime = System.currentTimeMillis() - lastContentLoadingTime;
        if(lifeTime >= contentLifetime){
            requestContent();
            return;
        }

        MRGSLog.vp(MRGSShowcase.TAG + " content already loaded");
        loading = false;
        if(!listeners.isEmpty()){
            // canShowContent checks currentContent, the same object startLoading passes in; when
            // files are missing, loadContent fetches them and onContentLoaded reports readiness
            // later.
            if(canShowContent()){
                notifyListenersReady(storedContent);
            }else{
                File path = AdsUtils.getShowcaseCacheDir(context);
                contentLoader.loadCampaign(storedContent, path);
            }
        }

        notifyNewContent();
    }

    // endregion

    // region Listeners
    private void notifyNewContent(){
        // A forced reload never reports new items, and neither does a state with no current
        // content.
        if(forceReload)
            return;
        if(currentContent == null)
            return;
        CampaignGroup storedContent = contentStorage.getShownContent(currentContent.getId());
        // The stored copy is the one saved when that content was last shown or reported ready.
        newContentCount = countNewItems(currentContent, storedContent);
        if (newContentCount > 0) {
            // Runs on the main thread and reads newContentCount when it executes, not when posted.
            Runnable task = () -> {
                if (newContentListener != null) {
                    newContentListener.onNewContent(newContentCount);
                } else {
                    newContentPending = true;
                }
            };
            ExecutorUtils.runOnMainThread(task);
        }
    }

    private void notifyListenersFailed() {
        // Iterating a copy lets a listener add or remove listeners from inside its callback.
        List<ContentListener> listenersCopy = new ArrayList<>(listeners);
        for (ContentListener listener: listenersCopy) {
            listener.onContentFailed();
        }
    }

    private void notifyListenersReady(CampaignGroup content) {
        List<ContentListener> listenersCopy = new ArrayList<>(listeners);
        for (ContentListener listener: listenersCopy) {
            listener.onContentReady(content);
        }
    }

    /**
     * onContentLoaded, onContentLoadFailed and onRequestFailure deliver these on the main thread,
     * while restoreContent calls onContentReady directly on the caller's thread.
     */
    public interface ContentListener {
        void onContentReady(CampaignGroup data);
        void onContentFailed();
    }
    // endregion

    // region Processing
    private void processContent(CampaignGroup content){
        // Must run before currentContent is replaced, since it compares the old content with the
        // new.
        loadNewItems(content, currentContent);
        currentContent = content;
        MRGSLog.vp(MRGSShowcase.TAG + " processContent for slider id: " + content.getId());
        contentStorage.saveContent(currentContent);
        if(context != null){
            File path = AdsUtils.getShowcaseCacheDir(context);
            contentLoader.loadCampaign(content, path);
        }
    }
    // endregion

    // region Exposed

    // region Setters
    public void removeListener(ContentListener listener) {
        listeners.remove(listener);
    }

    // endregion
    // region Methods

    @Override
    public void onSuccess(String contentId) {
        MRGSLog.vp(MRGSShowcase.TAG + " content loaded");

        // Readiness is reported only when the loader says it is idle; a callback arriving while it
        // is still busy does nothing.
        if(currentContent != null && (contentLoader.isAllLoaded())){
            Runnable task = () -> {
                if(!listeners.isEmpty()){
                    // update cache
                    contentStorage.saveShownContent(currentContent);
                    notifyListenersReady(currentContent);
                }
            };
            ExecutorUtils.runOnMainThread(task);
        }
    }

    @Override
    public void onError(String contentId, FileLoader.LoadingStatus status) {
        MRGSLog.error(MRGSShowcase.TAG + " can not load content " + status);

        // Each failed load produces its own failure callback to all listeners.
        Runnable task = this::notifyListenersFailed;
        ExecutorUtils.runOnMainThread(task);
    }

    @Override
    public void onConfigChanged(MRGSConfig task) {
        if(task.getShowcaseConfig() == null)
            return;

        loadTitle(task.getShowcaseConfig());
    }


    @Override
    public boolean canShowContent() {
        MRGSLog.function();
        if(context == null)
            return false;
        if(contentLoader.isAllLoaded() && currentContent != null){
            File path = AdsUtils.getShowcaseCacheDir(context);
            boolean loaded = contentLoader.isCampaignCached(currentContent, path);
            if(loaded){
                return true;
            }else {
                downloadContent(currentContent);
            }
        }
        return false;
    }

    @Override
    public void clearCache() {
        FileUtils.deleteRecursively(AdsUtils.getShowcaseCacheDir(context));
    }

    @Override
    public void clearLoadedData() {
        campaignId = -1;
        currentContent = null;
        contentStorage.clear();
        clearCache();
    }

    public void addListener(ContentListener listener) {
        listeners.add(listener);
    }

    /**
     * Counts distinct item ids of content that are absent from existingContent. All ids count when
     * there is no existing copy or its id differs. Example: ids {1,2,3} against the same content
     * id holding {2,3} gives 1.
     */
    int countNewItems(CampaignGroup content, CampaignGroup existingContent) {
        Set<String> items = new HashSet<>();
        for (Campaign item : content.getCampaigns()) {
            items.add(item.getId());
        }
        if (existingContent == null) {
            return items.size();
        }
        if (!content.getId().equals(existingContent.getId())) {
            return items.size();
        }
        Map<String, Campaign> existingItems = new TreeMap<>();
        for (Campaign item : existingContent.getCampaigns()) {
            existingItems.put(item.getId(), item);
        }
        int count = 0;
        for (String itemId : items) {
            if (!existingItems.containsKey(itemId))
                count++;
        }
        return count;
    }

    public ShowcaseConfig getTitleContent() {
        MRGSConfig currentTitleTask = ConfigProvider.getInstance().getConfig();
        if(currentTitleTask != null)
            return currentTitleTask.getShowcaseConfig();
        return null;
    }

    public Bitmap getTitleBitmap() {
        if(titleManager != null){
            return titleManager.loadBitmap();
        }else{
            MRGSLog.d("Showcase Title Manager is null.");
        }
        return null;
    }

    public boolean isContentShown(){
        return contentShown;
    }

    // endregion
    // endregion

    // region MRGS Implementation
    public void startLoading(boolean force) {
        MRGSLog.function();

        // reset session
        ServiceLocator.get(ShowcaseSession.class).reset();

        // A call made while loading is ignored, including its force value, although the session
        // above is still reset.
        if(!loading){
            loading = true;
            forceReload = force;
            if (currentContent != null && !force) {
                restoreContent(currentContent);
            }else{
                requestContent();
            }
        }
    }

    public void onRequestFailure(MRGSMap params, String error, MRGSMap info) {
        MRGSLog.d(MRGSShowcase.TAG + " onRequestFailure, cause: " + error);

        // Clearing the flag lets a later startLoading try again; stored content is kept.
        loading = false;

        ExecutorUtils.runOnMainThread(this::notifyListenersFailed);
    }

    public void processResponse(JSONObject data) {
        loading = false;
        // A parse error is logged and reported to listeners as a failure; loading is already
        // cleared.
        try{
            CampaignGroup content = new CampaignGroup(data);
            processContent(content);
            notifyNewContent();
        }catch (Exception ex){
            MRGSLog.error(MRGSShowcase.TAG + " couldn't process content, cause: ", ex);
            ExecutorUtils.runOnMainThread(this::notifyListenersFailed);
        }
    }

    public void finishShow() {
        if(currentContent != null)
            ShowTracker.onShowFinished(currentContent.getId());
        if(showListener != null)
            showListener.onShowFinished();
    }

    @Override
    public void setNewContentListener(OnNewContentListener newContentListener) {
        this.newContentListener = newContentListener;
        // Delivers a count that arrived before any listener was set; passing null keeps it
        // pending.
        if (newContentPending) {
            if (newContentListener != null) {
                newContentListener.onNewContent(newContentCount);
                newContentPending = false;
            }
        }
    }

    @Override
    public void setShowListener(OnShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void showContent() {
        MRGSLog.function();
        Activity activty = MRGService.getInstance().getCurrentActivity();
        // Without a current activity nothing opens and no listener is told.
        if(activty != null){
            openShowcaseActivity(activty);
        }
    }

    // endregion
}
