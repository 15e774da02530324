/*
 * Lists the known modules, each with the package it belongs to and its simple class name.
 * getFullName joins the two into a fully qualified class-name string, and moduleName on its own
 * serves as a module's name.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum MRGSModules {

    /**
     * The first argument of each constant is the package and the second is the class name, with no
     * trailing dot in the package.
     */
    MOB_TRACKING("games.my.mrgs.mobtracking", "MRGSMobTrackingModuleProxy"),
    BILLING("games.my.mrgs.billing", "MRGSBillingModule"),
    DIDOMI("games.my.mrgs.didomi.internal", "MRGSDidomiModule"),
    IN_TOUCH_PAY("games.my.mrgs.billing.intouchpay", "MRGSInTouchPayModuleProxy"),
    STORE_BILLING("games.my.mrgs.billing.store", "MRGSBillingStoreModuleProxy"),
    CATAPPULLT_BILLING("games.my.mrgs.billing.catappult.internal", "MRGSBillingCatappultModule"),
    NOTIFICATIONS("games.my.mrgs.notifications.internal", "MRGSNotificationsModule"),
    STORE_NOTIFICATIONS("games.my.mrgs.notifications.store", "MRGSNotificationsStoreModuleProxy"),
    /**
     * getFullName gives "games.my.mrgs.gdpr.internal.MRGSGDPRModule". This matches the package and
     * class declared for MRGSGDPRModule, whose getName returns "MRGSGDPRModule".
     */
    GDPR("games.my.mrgs.gdpr.internal", "MRGSGDPRModule"),
    MY_GAMES_SUPPORT("games.my.mrgs.support.internal", "MRGSMyGamesSupportModule"),
    ANALYTICS("games.my.mrgs.analytics.internal", "MRGSAnalyticsModule"),
    FIREBASE("games.my.mrgs.firebase.internal", "MRGSFirebaseModule"),
    ADVERTISING("games.my.mrgs.advertising.internal", "MRGSAdvertisingModule"),
    APPLOVIN_SOURCE("games.my.mrgs.applovin.internal", "MRGSAppLovinModule"),
    X3MADS("games.my.mrgs.x3mads.internal", "MRGSX3MAdsModule"),
    IRON_SOURCE("games.my.mrgs.ironsource.internal", "MRGSIronSourceModule"),
    GAME_CENTER("games.my.mrgs.gc", "MRGSGameCenterModule"),
    AUTHENTICATION("games.my.mrgs.authentication.internal", "MRGSAuthenticationModule"),
    AUTHENTICATION_AMAZON("games.my.mrgs.authentication.amazon.internal", "MRGSAuthenticationAmazonModule"),
    AUTHENTICATION_FB("games.my.mrgs.authentication.facebook.internal", "MRGSFacebookAuthenticationModule"),
    AUTHENTICATION_GOOGLE_SIGN_IN("games.my.mrgs.authentication.google.signin.internal", "MRGSGoogleSignInModule"),
    AUTHENTICATION_GOOGLE_PLAY_GAMES("games.my.mrgs.authentication.google.play.internal", "MRGSGooglePlayGameModule"),
    IN_TOUCH("games.my.mrgs.authentication.intouch", "MRGSInTouchModuleProxy"),
    IN_TOUCH_ID("games.my.mrgs.authentication.intouchid", "MRGSInTouchIdModuleProxy"),
    REC_SYS("games.my.mrgs.recsys.internal", "MRGSRecommendationsModule"),
    SHOWCASE("games.my.mrgs.showcase.internal", "MRGSShowcaseModule"),
    ZONE_PLAY("games.my.mrgs.zone.play.internal", "MRGSZonePlayModule"),
    UMP("games.my.mrgs.ump.internal", "MRGSUmpModule");

    /**
     * Package part of the name, for example "games.my.mrgs.billing" for BILLING.
     */
    @NonNull
    public final String path;
    /**
     * Simple class name, returned as the module name by classes such as MRGSGDPRModule.
     */
    @NonNull
    public final String moduleName;

    MRGSModules(String path, String moduleName) {
        this.path = path;
        this.moduleName = moduleName;
    }

    @NonNull
    public String getFullName() {
        // Adds the single separating dot, so BILLING yields
        // "games.my.mrgs.billing.MRGSBillingModule".
        return path + "." + moduleName;
    }
}
