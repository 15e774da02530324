/*
 * Loads a static image end card for a VAST companion ad. For Jpeg, Jpg and Png creatives with a
 * non-empty resource URL, it sends a companion load-attempt tracking event, then queues an image
 * request on the shared request queue, and the request's callback carries this loader, the context
 * and the listener. Other creative types only log a warning.
 */
package com.fyber.inneractive.sdk.flow.endcard.loaders.companion;

import android.text.TextUtils;

import com.fyber.inneractive.sdk.config.IAConfigManager;
import com.fyber.inneractive.sdk.config.global.AdConfig;
import com.fyber.inneractive.sdk.flow.AdSession;
import com.fyber.inneractive.sdk.flow.endcard.EndCardContext;
import com.fyber.inneractive.sdk.flow.endcard.loaders.listeners.EndCardLoadListener;
import com.fyber.inneractive.sdk.model.vast.CreativeType2;
import com.fyber.inneractive.sdk.network.ImageRequest;
import com.fyber.inneractive.sdk.network.TrackingEvent;
import com.fyber.inneractive.sdk.network.EventTracker;
import com.fyber.inneractive.sdk.util.IAlog;

public final class StaticCompanionEndCardLoader {
    /**
     * Nothing is returned; the outcome reaches the listener only through StaticCompanionCallback
     * once the queued image request completes.
     */
    public final void load(final EndCardContext endCardContext, final EndCardLoadListener endCardLoadListener) {
        CreativeType2 creativeType = endCardContext.creativeType;
        switch (creativeType) {
            case Jpeg:
            case Jpg:
            case Png: {
                String str = endCardContext.companionAd.resourceUrl;
                // A null or empty URL ends the load silently: no tracking, no request, and the
                // listener is never called.
                if (TextUtils.isEmpty(str)) {
                    return;
                }
                IAlog.debug("%s load Static End-Card image %s", "StaticCompanionEndCardLoader", str);
                AdSession adSession = endCardContext.adSession;
                TrackingEvent trackingEvent = TrackingEvent.VAST_COMPANION_LOAD_ATTEMPT;
                // Report the companion load attempt before requesting the image
                EventTracker eventTracker = new EventTracker(adSession.adResponse);
                eventTracker.eventType = trackingEvent;
                eventTracker.adRequest = adSession.adRequest;
                eventTracker.extraData = adSession.extraData;
                eventTracker.send((String) null);
                StaticCompanionCallback staticCompanionCallback = new StaticCompanionCallback(this, endCardContext, endCardLoadListener);
                // This is the same field already checked as non-empty above.
                String str2 = endCardContext.companionAd.resourceUrl;
                AdConfig adConfig = endCardContext.adSession.config.adConfig;
                ImageRequest imageRequest = new ImageRequest(staticCompanionCallback, str2, adConfig);
                IAConfigManager.instance.requestQueue.add(imageRequest);
                return;
            }
            default:
                // Any creative type other than the three image formats lands here and is only
                // logged.
                IAlog.warning("%s Invalid static type: %s", "StaticCompanionEndCardLoader", creativeType);
                return;
        }
    }
}
