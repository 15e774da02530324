package games.my.mrgs.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;

import java.util.Map;

/**
 * Wrapper over AppsFlyer invite link generator.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class MRGSAppsFlyerLinkGenerator {

    /**
     * Interface for receiving response from the server with the URL of the InviteLink
     */
    public interface ResponseListener {
        /**
         * Called on success response from the server
         *
         * @param responseURL One Link
         */
        void onResponse(String responseURL);

        /**
         * Called on failure
         *
         * @param error Error description that was returned
         */
        void onResponseError(String error);
    }

    /**
     * Generates the link to invite user who have not installed the app yet
     *
     * @param context Application context
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public static MRGSAppsFlyerLinkGenerator generateInviteUrl(@NonNull Context context) {
        // Each call returns a new wrapper around the generator that ShareInviteHelper returns for
        // the given context.
        return new MRGSAppsFlyerLinkGenerator(ShareInviteHelper.generateInviteUrl(context));
    }

    // This is the only state. Every builder method mutates it and returns this, so a chain of
    // calls configures one and the same generator.
    private final LinkGenerator linkGenerator;

    /***
     * InviteLink constructor
     *
     * @param linkGenerator ShareInviteHelper LinkGenerator.
     */
    private MRGSAppsFlyerLinkGenerator(@NonNull LinkGenerator linkGenerator) {
        this.linkGenerator = linkGenerator;
    }

    /**
     * Adds parameters that will be provided to the installing user.<br />
     * This parameters will be passed to the new install once the user clicks the link
     *
     * @param name  , parameter key
     * @param value , value
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator addParameter(String name, String value) {
        linkGenerator.addParameter(name, value);
        // The wrapper is returned for chaining. Any value the library call returns is not used.
        return this;
    }

    /**
     * Used for ShareInviteHelper
     * <p>
     * Adds parameters that will be provided to the installing user.<br />
     * This parameters will be passed to the new install once the user clicks the link
     *
     * @param parameters Hashmap of [Key,Value] strings to be used
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator addParameters(Map<String, String> parameters) {
        // The map goes to the library as given. Null or empty handling is left to the library.
        linkGenerator.addParameters(parameters);
        return this;
    }

    /**
     * Calling the function will return a One Link URL with the customized properties you have specified.
     *
     * @return Returns the One Link URL.
     */
    @NonNull
    public String generateLink() {
        // This is the synchronous form. The @NonNull on this method is not checked here; the
        // library's result is returned as is.
        return linkGenerator.generateLink();
    }

    /**
     * Base DeepLink URI to be used in the generated link
     *
     * @param baseDeeplink Base DeepLink URI
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setBaseDeeplink(String baseDeeplink) {
        linkGenerator.setBaseDeeplink(baseDeeplink);
        return this;
    }

    /**
     * Sets Brand Domain to be used for generating OneLink URL
     *
     * @param brandDomain Custom domain set for OneLink
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setBrandDomain(String brandDomain) {
        linkGenerator.setBrandDomain(brandDomain);
        return this;
    }

    /**
     * Sets campaign name that will be used for the OneLink URL
     *
     * @param campaign Campaign name
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setCampaign(String campaign) {
        linkGenerator.setCampaign(campaign);
        return this;
    }

    /**
     * Sets the channel name that will be used for the One Link URL
     *
     * @param channel Channel name
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setChannel(String channel) {
        linkGenerator.setChannel(channel);
        return this;
    }

    /**
     * Sets the path name for the One Link URL
     * </ p >
     * For example, <a href="http://domain.onelink.me/deeplinkPath">http://domain.onelink.me/deeplinkPath</a>
     * If the DeepLinkPath has been set, it will be overridden by the referral flow path.
     *
     * @param deepLinkPath Deeplink path for the One Link URL
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setDeeplinkPath(String deepLinkPath) {
        // Per the doc above, a referral flow path overrides this value.
        linkGenerator.setDeeplinkPath(deepLinkPath);
        return this;
    }


    /**
     * user who generate referral link customer user ID
     *
     * @param referrerCustomerId , referrer customer id
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerCustomerId(String referrerCustomerId) {
        linkGenerator.setReferrerCustomerId(referrerCustomerId);
        return this;
    }

    /**
     * user who generate referral link Thumbnail image
     *
     * @param referrerImageURL , URL of referrer image
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerImageURL(String referrerImageURL) {
        linkGenerator.setReferrerImageURL(referrerImageURL);
        return this;
    }


    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerName(String referrerName) {
        // The name goes to the library unchanged, like the other referrer setters.
        linkGenerator.setReferrerName(referrerName);
        return this;
    }

    /**
     * AppsFlyerUID (Link)
     *
     * @param referrerUID referrerAppsFlyerUID
     * @return ShareInviteHelper LinkGenerator
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerUID(String referrerUID) {
        linkGenerator.setReferrerUID(referrerUID);
        return this;
    }

    /**
     * Asynchronously generates a One Link URL with the customized properties you have specified.
     *
     * @param context  Application context
     * @param listener {@link ResponseListener} that will be called upon success/failure
     */
    public void generateLink(@NonNull Context context, @NonNull final ResponseListener listener) {
        // The anonymous adapter turns the library listener into the local ResponseListener, so
        // callers need no AppsFlyer types. Callbacks run on whatever thread the library uses; no
        // thread switch happens here.
        linkGenerator.generateLink(context, new CreateOneLinkHttpTask.ResponseListener() {
            @Override
            public void onResponse(String s) {
                // The URL is forwarded unchanged, including null.
                listener.onResponse(s);
            }

            @Override
            public void onResponseError(String s) {
                // The error text is forwarded unchanged, and exactly one of the two callbacks is
                // relayed per library callback.
                listener.onResponseError(s);
            }
        });
    }
}
