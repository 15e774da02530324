// Stand-in for the AppsFlyer SDK: starts an invite link for the app's OneLink, referred by this install and its user.
package com.appsflyer.share;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

public class ShareInviteHelper {
    public static LinkGenerator generateInviteUrl(Context context) {
        LinkGenerator generator = new LinkGenerator(context.getPackageName(), AppsFlyerLib.getInstance().appInviteOneLink);
        generator.setReferrerUID(AppsFlyerLib.getInstance().getAppsFlyerUID(context));
        generator.setReferrerCustomerId(AppsFlyerProperties.getInstance().getString("AppUserId"));
        return generator;
    }
}
