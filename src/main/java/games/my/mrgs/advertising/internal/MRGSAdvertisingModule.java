/*
 * Wires the advertising module into the service and routes cross-promo campaign uploads to the
 * adverts it holds. init stores this object as the static instance, prepares analytics, tracking
 * links and campaign content, and subscribes to two campaign upload types plus an "online" event
 * that schedules tracking-link sends. Activity start and stop resume and pause the tracking-link
 * manager. Upload callbacks pick an advert by the integer "advertisingid" in SENDING_PARAMS,
 * falling back to the first advert, and either feed it the "response" map or reset its campaign.
 * All access to the advert list goes through this object's monitor.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSModule;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import locator.ServiceLocator;
import tracking.AppLifecycleListener;

class MRGSAdvertisingModule extends MRGSLifecycleModule implements MRGSTransferManager.UploadCallback, AppLifecycleListener {

    /**
     * Set only by init, so getInstance returns null and isInitialized returns false until the
     * service has initialized this module.
     */
    private static MRGSAdvertisingModule instance;

    MRGSAdvertisingModule() {
    }

    static MRGSAdvertisingModule getInstance() {
        return instance;
    }

    static boolean isInitialized() {
        return instance != null;
    }

    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
    }

    public String getVersion() {
        return "6.22.1";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    public String getBuild() {
        return String.valueOf(11416);
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params, @NonNull Map<Class<? extends MRGSModule>, MRGSModule> modules,
                        @NonNull Map<String, JSONObject> settings) {
        instance = this;
        // Asks the ServiceLocator for PlaybackTracker before the other components are set up.
        ServiceLocator.get(PlaybackTracker.class);

        final MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        final Context appContext = MRGServiceImpl.getAppContext();
        AdvertAnalytics.getInstance().init(appContext);
        AdTrackingLinkManager.getInstance().loadLinks(appContext);
        CampaignContent.init(appContext);

        MRGSAdvertisingFactory.createMRGSAdvertising(false);
        serviceImpl.addUploadListener("iuas_check_campaign", this);
        serviceImpl.addUploadListener("iuas_test_campaign", this);
        // The same appContext captured in the lambda is used for every later "online" event.
        serviceImpl.addUploadListener("online", new OnlineListener(v -> AdTrackingLinkManager.getInstance().scheduleSend(appContext)));

        return true;
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        // Guards callers that pass null despite the @NonNull annotation, so the link manager never
        // receives a null activity.
        if (activity != null) {
            AdTrackingLinkManager.getInstance().resume(activity);
        }
    }

    @Override
    public void onAppStop(@NonNull Activity activity) {
        if (activity != null) {
            AdTrackingLinkManager.getInstance().pause(activity);
        }
    }

    /**
     * A null map, or one without SENDING_PARAMS/cross_promo, counts as not cross-promo, so both
     * upload callbacks ignore the event.
     */
    private boolean isCrossPromo(MRGSMap data) {
        if (data != null) {
            Object cross_promo = data.getFromPath("SENDING_PARAMS", "cross_promo");
            return cross_promo != null;
        }
        return false;
    }

    @Override
    public void uploadFailed(MRGSMap response, String message, MRGSMap params) {
        if (isCrossPromo(params)) {
            MRGSLog.error("MRGSAdvertisingModule: " + message);
            MRGSAdvertImpl ad = null;
            // The advert is chosen under the lock but reset outside it. With 3 adverts,
            // advertisingid 1 picks adverts.get(1), while 5 or a non-Integer id falls back to
            // adverts.get(0). With no adverts, nothing is reset.
            synchronized (this) {
            if (adverts.size() > 0) {
                ad = adverts.get(0);
                final Object advertisingid = params.getFromPath("SENDING_PARAMS", "advertisingid");
                if (advertisingid instanceof Integer) {
                    int advertIndex = (Integer) advertisingid;
                    if (advertIndex < adverts.size()) {
                        ad = adverts.get(advertIndex);
                    }
                }
            }
            }
            if (ad != null) {
                ad.resetCampaign();
            }
        }
    }

    @Override
    public void uploadFinished(String loadData, MRGSMap params) {
        if (!isCrossPromo(params)) {
            return;
        }
        // params is non-null from here on because isCrossPromo returned true, so the later
        // getFromPath calls cannot hit a null map.
        MRGSMap data = MRGSJson.mapWithString(loadData);
        String advert_message = "response is null";

        if (data == null) {
            String load = loadData;
            if (loadData == null) {
                load = "null";
            }
            advert_message = "invalid loadData: " + load;
            // Unparseable or null text is reported as a failure, which resets the chosen advert's
            // campaign.
            uploadFailed(null, advert_message, params);

        } else if (!data.containsKey("response")) {
            // No "response" key reuses the default "response is null" message.
            uploadFailed(data, advert_message, params);

        } else {
            synchronized (this) {
            if (adverts.size() > 0) {
                MRGSAdvertImpl ad = adverts.get(0);
                final Object advertisingid = params.getFromPath("SENDING_PARAMS", "advertisingid");
                if (advertisingid instanceof Integer) {
                    int advertIndex = (Integer) advertisingid;
                    if (advertIndex < adverts.size()) {
                        ad = adverts.get(advertIndex);
                    }
                }
                // A "roller" response is routed to uploadFailed while this monitor is held. Java
                // monitors are reentrant, so the nested synchronized block there does not block.
                boolean isRoller = data.containsKey("response_type") && "roller".equals(data.get("response_type"));
                if (isRoller) {
                    uploadFailed(data, "roller not supported anymore", params);
                    return;
                } else {
                    // A "response" that is present but not an MRGSMap is dropped without resetting
                    // the campaign.
                    if (data.get("response") instanceof MRGSMap) {
                        MRGSMap response = (MRGSMap) data.get("response");
                        ad.processCampaignMap(response);
                    }
                }
            }
            }
        }
    }

    /**
     * Guarded by this object's monitor. Both the synchronized accessors and the upload callbacks
     * lock on it.
     */
    private final ArrayList<MRGSAdvertImpl> adverts = new ArrayList<>();

    synchronized void addAdvert(MRGSAdvertImpl ad) {
        adverts.add(ad);
    }

    synchronized MRGSAdvertImpl getAdvert(int index) {
        return adverts.get(index);
    }

    synchronized int getAdvertCount() {
        return adverts.size();
    }

    @Override
    public void onTagTemplate(@NonNull String tagTemplate) {
        AdvertAnalytics.getInstance().trackTagTemplate(tagTemplate);
    }

    @Override
    public void onAdRevenue(double revenue, @NonNull String currency, @NonNull String adNetwork) {
        AdvertAnalytics.getInstance().trackRevenue(revenue, currency, adNetwork);
    }
}
