/*
 * Builds the list of privacy adapters for the SDKs present at runtime and fans out each allow or
 * prevent call to them. The constructor does all discovery once. After that, allowShareData and
 * preventShareData first write the US privacy string to the default SharedPreferences, then call
 * each stored adapter in list order: IronSource first when present, then the Adapters enum order.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.preference.PreferenceManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.ReflectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PrivacyMediator {
    private static final String TAG = "PrivacyMediator";

    /**
     * Raw list of PrivacyLibrary objects, filled only during construction; the loops cast each
     * element back.
     */
    private List privacyLibraries = new ArrayList<>();

    public PrivacyMediator(Context context) {
        PrivacyLibrary ironSourceLib = new IronSourcePrivacy(context);
        if (ironSourceLib.isLibraryExists()) {
            privacyLibraries.add(ironSourceLib);
        }
        // isLibraryExists is evaluated a second time here. The flag tells createLibraries whether
        // networks reachable through IronSource adapters can be skipped.
        createLibraries(context, ironSourceLib.isLibraryExists());
    }

    /**
     * Instantiates an adapter through its one-argument Context constructor. getDeclaredConstructor
     * also finds the package-private constructors the adapters declare. Returns null after logging
     * if reflection throws any Exception.
     */
    private PrivacyLibrary createLibrary(Class privacyClass, Context context) {
        PrivacyLibrary privacyLibrary = null;
        try {
            Class[] parameters = new Class[]{Context.class};
            Object[] args = new Object[]{context};

            privacyLibrary = (PrivacyLibrary) privacyClass.getDeclaredConstructor(parameters).newInstance(args);
            MRGSLog.d(TAG + " PrivacyLibrary CREATED: " + privacyClass.getName());
        } catch (Exception e) {
            MRGSLog.error(TAG, e);
        }
        return privacyLibrary;
    }

    private boolean isIronSourceAdapterFound(String adapterName) {
        // Example: "AppLovin" gives com.ironsource.adapters.applovin.AppLovinAdapter.
        // Locale.ENGLISH keeps the lowercasing independent of the device locale.
        String adapterClassName = "com.ironsource.adapters." + adapterName.toLowerCase(Locale.ENGLISH) + "." + adapterName + "Adapter";
        boolean isFound = ReflectionHelper.classExists(adapterClassName);
        MRGSLog.d(TAG + " IronSourceAdapter " + (isFound ? " FOUND: " : " NOT FOUND: ") + adapterClassName);
        return isFound;
    }

    private void createLibraries(Context context, boolean isIronSource) {
        for (Adapters item : Adapters.values()) {
            // MyTarget is always added directly when present, regardless of IronSource.
            if (item == Adapters.MY_TARGET) {
                PrivacyLibrary privacyLibrary = createLibrary(item.privacyClass, context);
                if (privacyLibrary != null && privacyLibrary.isLibraryExists()) {
                    privacyLibraries.add(privacyLibrary);
                }
            } else if (!isIronSource || !isIronSourceAdapterFound(item.name)) {
                PrivacyLibrary privacyLibrary = createLibrary(item.privacyClass, context);
                if (privacyLibrary != null) {
                    if (privacyLibrary.isLibraryExists()) {
                        privacyLibraries.add(privacyLibrary);
                    } else {
                        MRGSLog.d(TAG + " " + item.name + " not found");
                    }
                }
            } else {
                // Networks with an IronSource adapter are covered by IronSourcePrivacy
                MRGSLog.d(TAG + " skip creation PrivacyLibrary " + item.privacyClass.getName());
            }
        }
    }

    public void allowShareData(Context context) {
        MRGSLog.function();

        // Written before the loop so the preference is set even when no adapter is present.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("IABUSPrivacy_String", BasePrivacy.OPT_IN)
                .apply();

        for (Object obj : privacyLibraries) {
            ((PrivacyLibrary) obj).allowShareData();
        }
    }

    public void preventShareData(Context context) {
        MRGSLog.function();

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("IABUSPrivacy_String", BasePrivacy.OPT_OUT)
                .apply();

        // Same order as allowShareData, with OPT_OUT as the value written.
        for (Object obj : privacyLibraries) {
            ((PrivacyLibrary) obj).preventShareData();
        }
    }

    /**
     * Candidate adapters. Each name serves both as the IronSource adapter key for
     * isIronSourceAdapterFound and as the log label, and each privacyClass needs a constructor
     * taking only a Context. Declaration order sets the creation and call order.
     */
    private enum Adapters {
        AD_MOB("AdMob", AdMobilePrivacy.class),
        APP_LOVIN("AppLovin", AppLovinPrivacy.class),
        APPS_FLYER("AppsFlyer", AppsFlyerPrivacy.class),
        CHARTBOOST_V8("Chartboost", ChartboostPrivacyV8.class),
        CHARTBOOST_V9("Chartboost", ChartboostPrivacyV9.class),
        FACEBOOK("Facebook", FacebookPrivacy.class),
        FIREBASE_ANALYTICS("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY("Flurry", FlurryPrivacy.class),
        FYBER("Fyber", FyberPrivacy.class),
        MINTEGRAL("Mintegral", MintegralPrivacy.class),
        MINTEGRAL_V2("Mintegral", MintegralPrivacyV2.class),
        MY_TARGET("MyTarget", MyTargetPrivacy.class),
        TAPJOY("Tapjoy", TapJoyPrivacy.class),
        UNITY_ADS("UnityAds", UnityAdsPrivacy.class),
        VUNGLE_V6("Vungle", VunglePrivacyV6.class),
        VUNGLE_V7("Vungle", VunglePrivacyV7.class),
        TAPPX("Tappx", TappxPrivacy.class),
        OGURY("Ogury", OguryPrivacy.class),
        BIGO_AD("BigoAd", BigoAdPrivacy.class),
        MOLOCO("Moloco", MolocoLibPrivacy.class);

        final String name;
        final Class<? extends BasePrivacy> privacyClass;

        Adapters(String name, Class<? extends BasePrivacy> clazz) {
            this.name = name;
            privacyClass = clazz;
        }
    }
}
