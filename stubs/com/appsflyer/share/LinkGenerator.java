// Stand-in for the AppsFlyer SDK: builds an invite OneLink URL from its setters; with no link server here, the long link is the answer.
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;

import com.appsflyer.CreateOneLinkHttpTask;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {
    private final String oneLinkId;
    private final Map<String, String> params = new LinkedHashMap<>();
    private String brandDomain;
    private String deeplinkPath;

    LinkGenerator(String packageName, String oneLinkId) {
        this.oneLinkId = oneLinkId;
        params.put("pid", "af_app_invites");
        params.put("af_siteid", packageName);
    }

    public LinkGenerator addParameter(String key, String value) {
        params.put(key, value);
        return this;
    }

    public LinkGenerator addParameters(Map<String, String> parameters) {
        if (parameters != null) {
            params.putAll(parameters);
        }
        return this;
    }

    public LinkGenerator setBaseDeeplink(String baseDeeplink) {
        return addParameter("af_dp", baseDeeplink);
    }

    public LinkGenerator setBrandDomain(String domain) {
        brandDomain = domain;
        return this;
    }

    public LinkGenerator setCampaign(String campaign) {
        return addParameter("c", campaign);
    }

    public LinkGenerator setChannel(String channel) {
        return addParameter("af_channel", channel);
    }

    public LinkGenerator setDeeplinkPath(String path) {
        deeplinkPath = path;
        return this;
    }

    public LinkGenerator setReferrerCustomerId(String id) {
        return addParameter("af_referrer_customer_id", id);
    }

    public LinkGenerator setReferrerImageURL(String url) {
        return addParameter("af_referrer_image_url", url);
    }

    public LinkGenerator setReferrerName(String name) {
        return addParameter("af_referrer_name", name);
    }

    public LinkGenerator setReferrerUID(String uid) {
        return addParameter("af_referrer_uid", uid);
    }

    /** The OneLink URL: the brand domain (or the OneLink domain), the OneLink id and path, then the parameters set. */
    public String generateLink() {
        Uri.Builder uri = new Uri.Builder().scheme("https")
                .authority(brandDomain != null ? brandDomain : "app.onelink.me")
                .appendPath(oneLinkId != null ? oneLinkId : "");
        if (deeplinkPath != null) {
            uri.appendEncodedPath(deeplinkPath);
        }
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (p.getValue() != null) {
                uri.appendQueryParameter(p.getKey(), p.getValue());
            }
        }
        return uri.build().toString();
    }

    public void generateLink(Context context, CreateOneLinkHttpTask.ResponseListener listener) {
        if (oneLinkId == null || oneLinkId.isEmpty()) {
            listener.onResponseError("no OneLink id");
        } else {
            listener.onResponse(generateLink());
        }
    }
}
