/*
 * Builds the My.Games OAuth authorization URL, parses the redirect carrying tokens and profile
 * fields, and delivers the outcome to an MRGSLoginCallback through a ResultReceiver.
 * startCustomTabLogin launches CustomTabMainActivity with a parameter bundle, and showWebViewLogin
 * shows MyGamesLoginDialog with the same kind of bundle as arguments. Both use the keys the
 * constructor reads, and saveState writes them back together with the random state so that a
 * recreated host rebuilds an equivalent controller. tryHandleLogin validates a success redirect,
 * sends the token or an error, and closes the weakly held view. LoginResultReceiver turns the sent
 * bundle into onSuccess or onError on the main thread.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.InternalCredentials;
import games.my.mrgs.authentication.internal.LoginController;
import games.my.mrgs.authentication.internal.LoginView;
import games.my.mrgs.authentication.internal.UrlUtils;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.ApiUrlProvider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import server.AppInfo;
import storage.StringUtils;

@androidx.annotation.RestrictTo({androidx.annotation.RestrictTo.Scope.LIBRARY})
public final class MyGamesLoginController implements LoginController {

    // Provider type tag given to AuthToken, AuthUser and InternalCredentials.
    private static final String TYPE = "mygames";

    // Bundle keys shared by createLoginIntent, createLoginFragment, the constructor and saveState.
    // Changing one side alone breaks restoring the controller.
    private static final String APP_ID_KEY = "APP_ID_KEY";
    private static final String APP_NAME_KEY = "APP_NAME_KEY";
    private static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private static final String CLIENT_SOURCE = "CLIENT_SOURCE";
    private static final String LOCALE = "locale";
    private static final String SHOULD_HIDE_BRAND_KEY = "should_hide_brand";
    private static final String SHOULD_USE_DEV_ENV_KEY = "should_use_dev_environment";
    private static final String SHOW_AUTH_BTN_KEY = "show_auth_btn";
    private static final String SIGNUP_EXCLUDE_KEY = "signup_exclude";
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String SAVED_URL_SATE_KEY = "saved_url_sate";
    private static final String BROWSER_PACKAGE = "browser_package";

    // Values of CLIENT_SOURCE. They choose the support_scheme flag and which parameter appender
    // buildAuthUrl uses.
    private static final String CHROME_CUSTOM_TAB = "CHROME_CUSTOM_TAB";
    private static final String WEB_VIEW = "WEB_VIEW";

    // Only a redirect URL containing this path is treated as the login response.
    private static final String SUCCESS_URL_PART = "/pub/mygamesloginsuccess.php";

    // Keys inside the bundle sent to resultReceiver, which LoginResultReceiver reads.
    private static final String LOGIN_RESPONSE = "LOGIN_RESPONSE";
    private static final String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";
    private static final String USER_DATA = "USER_DATA";

    // Result code used for every send. LoginResultReceiver ignores any other code.
    private static final int LOGIN_REQUEST_CODE = 1233123;
    // Providers added to signup_exclude on every web-view URL, unless the brand is hidden.
    private static final String[] SIGNUP_SOCIAL_PROVIDERS = new String[] {"fb", "g"};

    // Random value put into the auth URL and compared with the redirect's state parameter.
    @NonNull
    private final String state;
    @NonNull
    private final String clientId;
    @NonNull
    private final String appId;
    @Nullable
    private final String appName;
    @Nullable
    private final String locale;
    private final boolean shouldHideBrand;
    private final boolean shouldUseDevEnvironment;
    @Nullable
    private final String showAuthBtn;
    @NonNull
    private final List<String> signupExclude;
    @NonNull
    private final String clientSource;
    // Weak so that the controller does not keep a closed activity or dialog alive.
    @NonNull
    private final WeakReference<LoginView> viewRef;
    @NonNull
    private final ResultReceiver resultReceiver;
    @NonNull
    private final String authUrlBase;
    @Nullable
    private final String browserPackage;

    public MyGamesLoginController(@NonNull LoginView view, @NonNull Bundle loginParams) {
        final ApiUrlProvider appInfo = ((MRGServiceImpl) MRGService.getInstance()).getHostConfig();

        viewRef = new WeakReference<>(view);
        browserPackage = loginParams.getString(BROWSER_PACKAGE);
        // Receiver wrapping the caller's callback. Every result or error reaches the callback only
        // through it.
        resultReceiver = loginParams.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        clientId = loginParams.getString(CLIENT_ID_KEY);
        appId = loginParams.getString(APP_ID_KEY);
        appName = loginParams.getString(APP_NAME_KEY, null);
        locale = loginParams.getString(LOCALE, null);
        shouldHideBrand = loginParams.getBoolean(SHOULD_HIDE_BRAND_KEY, false);
        shouldUseDevEnvironment = loginParams.getBoolean(SHOULD_USE_DEV_ENV_KEY, false);
        showAuthBtn = loginParams.getString(SHOW_AUTH_BTN_KEY, null);
        signupExclude = loginParams.getStringArrayList(SIGNUP_EXCLUDE_KEY);

        authUrlBase = String.format("https://%spub/mygamesauth.php?mrgs_id=%s", appInfo.getHost(), appId)
                + devEnvSuffix(shouldUseDevEnvironment);

        // State survives recreation so that the redirect can still be verified
        state = loginParams.containsKey(SAVED_URL_SATE_KEY) ?
                loginParams.getString(SAVED_URL_SATE_KEY) : String.valueOf(new Random().nextInt(Integer.MAX_VALUE));

        // Defaults to WEB_VIEW when absent. createLoginIntent stores CHROME_CUSTOM_TAB.
        clientSource = loginParams.getString(CLIENT_SOURCE, WEB_VIEW);
    }

    // Packs the login parameters for CustomTabMainActivity. SHOULD_HIDE_BRAND_KEY is not written,
    // so the Custom Tab flow reads false. The callback is wrapped in a LoginResultReceiver so it
    // can travel inside the bundle.
    @NonNull
    static private Intent createLoginIntent(@NonNull Activity context, @NonNull String appId, @Nullable String appName, @NonNull String clientId, @Nullable String locale, boolean shouldUseDevEnvironment, @Nullable String showAuthBtn, @NonNull List<String> signupExclude, @NonNull String browserPackage, @NonNull final MRGSLoginCallback callback) {
        final Bundle extraBundle = new Bundle();
        extraBundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, new LoginResultReceiver(callback));
        extraBundle.putString(APP_ID_KEY, appId);
        extraBundle.putString(APP_NAME_KEY, appName);
        extraBundle.putString(CLIENT_ID_KEY, clientId);
        extraBundle.putString(LOCALE, locale);
        extraBundle.putString(CLIENT_SOURCE, CHROME_CUSTOM_TAB);
        extraBundle.putBoolean(SHOULD_USE_DEV_ENV_KEY, shouldUseDevEnvironment);
        extraBundle.putString(SHOW_AUTH_BTN_KEY, showAuthBtn);
        extraBundle.putString(BROWSER_PACKAGE, browserPackage);
        extraBundle.putStringArrayList(SIGNUP_EXCLUDE_KEY, new ArrayList<>(signupExclude));

        final Intent intent = new Intent(context, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, extraBundle);
        return intent;
    }

    // Same keys as the Custom Tab bundle, but the source is WEB_VIEW, the hide-brand flag is
    // included and no browser package is set.
    static private MyGamesLoginDialog createLoginFragment(@NonNull String appId, @Nullable String appName, @NonNull String clientId, @Nullable String locale, boolean shouldHideBrand, boolean shouldUseDevEnvironment, @Nullable String showAuthBtn, @NonNull List<String> signupExclude, @NonNull final MRGSLoginCallback callback) {
        final MyGamesLoginDialog loginFragment = new MyGamesLoginDialog();

        final LoginResultReceiver resultReceiver = new LoginResultReceiver(callback);
        final Bundle extraBundle = new Bundle();
        extraBundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        extraBundle.putString(APP_ID_KEY, appId);
        extraBundle.putString(APP_NAME_KEY, appName);
        extraBundle.putString(CLIENT_ID_KEY, clientId);
        extraBundle.putString(CLIENT_SOURCE, WEB_VIEW);
        extraBundle.putString(LOCALE, locale);
        extraBundle.putBoolean(SHOULD_HIDE_BRAND_KEY, shouldHideBrand);
        extraBundle.putBoolean(SHOULD_USE_DEV_ENV_KEY, shouldUseDevEnvironment);
        extraBundle.putString(SHOW_AUTH_BTN_KEY, showAuthBtn);
        extraBundle.putStringArrayList(SIGNUP_EXCLUDE_KEY, new ArrayList<>(signupExclude));
        loginFragment.setArguments(extraBundle);
        return loginFragment;
    }

    @NonNull
    private String appendParams(@NonNull String url) {
        // Custom Tab parameters. Exclusions are de-duplicated through a HashSet, so
        // ["fb","fb","vk"] is sent as the two values fb and vk, in hash-set iteration order.
        if (StringUtils.isNotEmpty(showAuthBtn)) {
            url += "&show_auth_btn=" + showAuthBtn;
        }
        if (null != signupExclude && !signupExclude.isEmpty()) {
            url += "&signup_exclude=" + String.join(",", new HashSet<>(signupExclude));
        }
        return url;
    }

    @NonNull
    private String appendWebViewParams(@NonNull String url) {
        // A hidden brand overrides both show_auth_btn and any caller exclusions and turns social
        // sign-up off.
        if (shouldHideBrand) {
            return url + "&signup_social=false&show_auth_btn=false";
        }

        if (StringUtils.isNotEmpty(showAuthBtn)) {
            url += "&show_auth_btn=" + showAuthBtn;
        }

        // Social sign-up is always excluded in the web view
        final Set<String> signupSet = new HashSet<>(Arrays.asList(SIGNUP_SOCIAL_PROVIDERS));
        if (null != signupExclude && !signupExclude.isEmpty()) {
            signupSet.addAll(signupExclude);
        }
        // For example, signupExclude ["vk"] yields the set {fb, g, vk}, which is joined with
        // commas in hash-set iteration order.
        return url + "&signup_exclude=" + String.join(",", signupSet);
    }

    // The redirect URI is authUrlBase plus support_scheme, an optional host and bundle_id,
    // URL-encoded as one value. It is then embedded in the authorize URL with client_id,
    // response_type=code and state.
    private String buildAuthUrl() {
        final String serverHost =  ((MyGamesWrapper) MRGSMyGames.getInstance()).getHost();
        // Only the Custom Tab flow asks for scheme support, value 1. The web view sends 0.
        final String supportScheme = "&support_scheme=" + (CHROME_CUSTOM_TAB.equals(clientSource) ? "1" : "0");
        final String host = Uri.parse(serverHost).getHost();
        final String bundle = "&bundle_id=" + AppInfo.getInstance().getPackageName2();

        String url;
        // The host parameter is left out when the server host cannot be parsed or equals this
        // literal.
        if (StringUtils.isNotEmpty(host) && !"auth.example".equals(host)) {
            url = UrlUtils.urlEncode(authUrlBase + supportScheme + "&host=" + host + bundle);
        } else {
            url = UrlUtils.urlEncode(authUrlBase + supportScheme + bundle);
        }
        url = String.format(Locale.US, "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s", serverHost, clientId, url, state);
        if (StringUtils.isNotEmpty(appName)) {
            url += "&client_name=" + UrlUtils.urlEncode(appName);
        }
        if (null != locale) {
            url += "&lang=" + locale;
        }
        // Asks the server not to reuse its current session when MRGSMyGames is set to ignore
        // cached sessions.
        if (MRGSMyGames.getInstance().shouldIgnoreCachedSession()) {
            url += "&ignore_current_session=1";
        }
        url += "&disable_popup=1";
        // The appender is chosen by client source. Web-view URLs always carry signup_exclude,
        // while Custom Tab URLs carry it only when exclusions were given.
        return WEB_VIEW.equals(clientSource) ? appendWebViewParams(url) : appendParams(url);
    }

    private String devEnvSuffix(boolean shouldUseDevEnvironment) {
        return shouldUseDevEnvironment ? "&dev_env=1" : "";
    }

    public static void startCustomTabLogin(@NonNull Activity activity, @NonNull String appId, @NonNull String clientId, @Nullable String locale, boolean shouldUseDevEnvironment, @Nullable String showAuthBtn, @NonNull List<String> signupExclude, @NonNull String browserPackage, @NonNull final MRGSLoginCallback callback) {
        // The application label becomes client_name in the auth URL.
        final String appName = AppInfo.getInstance().getApplicationLabel();
        final Intent intent = createLoginIntent(activity, appId, appName, clientId, locale, shouldUseDevEnvironment, showAuthBtn, signupExclude, browserPackage, callback);
        // The activity is started without a result request. The outcome reaches the caller only
        // through the callback inside the bundle.
        activity.startActivity(intent);
    }

    public static void showWebViewLogin(@NonNull Activity activity, @NonNull String appId, @NonNull String clientId, @Nullable String locale, boolean shouldHideBrand, boolean shouldUseDevEnvironment, @Nullable String showAuthBtn, @NonNull List<String> signupExclude, @NonNull final MRGSLoginCallback callback) {
        final String appName = AppInfo.getInstance().getApplicationLabel();

        final MyGamesLoginDialog loginFragment = createLoginFragment(
                appId,
                appName,
                clientId,
                locale,
                shouldHideBrand,
                shouldUseDevEnvironment,
                showAuthBtn,
                signupExclude,
                callback
        );
        // Shown through the framework fragment manager under the tag "MRGSMyGames".
        loginFragment.show(activity.getFragmentManager(), "MRGSMyGames");
    }

    // A null error leaves the bundle empty, and LoginResultReceiver maps an empty bundle to a
    // cancelled error.
    private void sendError(MRGSError error) {
        Bundle bundle = new Bundle();
        if (null != error) {
            bundle.putParcelable(LOGIN_ERROR_KEY, error);
        }
        resultReceiver.send(LOGIN_REQUEST_CODE, bundle);
    }

    private void sendResult(MRGSAccessToken token, @Nullable MRGSUser user) {
        // When the service is not initialized, the token is only stored in AccessTokenStorage and
        // nothing is sent to the receiver, so the callback is not invoked.
        if (!MRGService.getInstance().isInitialized()) {
            try {
                AccessTokenStorage.getInstance().save(token);
            } catch (Exception e) {
                MRGSLog.error("MRGSMyGamesAuth, Couldn't save token, cause: ", e);
            }
            return;
        }

        // If both token and user are null, the empty bundle is reported as a cancellation by the
        // receiver.
        Bundle bundle = new Bundle();
        if (null != token) {
            bundle.putParcelable(LOGIN_RESPONSE, token);
        }
        if (null != user) {
            bundle.putParcelable(USER_DATA, user);
        }
        resultReceiver.send(LOGIN_REQUEST_CODE, bundle);
    }

    @Nullable
    private MRGSUser parseUser(@NonNull String urlString) {
        final BaseBundle params = UrlUtils.parseUrlParams(urlString);

        final String error = params.getString("error");
        if (StringUtils.isNotEmpty(error)) {
            MRGSLog.d("Can't get user: " + error);
            return null;
        }

        final String userId = params.getString("user[user_id]");
        if (StringUtils.isEmpty(userId)) {
            MRGSLog.d("Can't get user, because userId is null or empty.");
            return null;
        }

        final AuthUser.Builder user = AuthUser.builder(userId, TYPE);

        final String firstName = params.getString("user[profile_fields][first_name]");
        if (StringUtils.isNotEmpty(firstName)) {
            user.firstName(firstName);
        }

        final String lastName = params.getString("user[profile_fields][last_name]");
        if (StringUtils.isNotEmpty(lastName)) {
            user.lastName(lastName);
        }

        if (StringUtils.isNotEmpty(firstName) && StringUtils.isNotEmpty(lastName)) {
            user.fullName(firstName + " " + lastName);
        }

        final String nickname = params.getString("user[profile_fields][nickname]");
        if (StringUtils.isNotEmpty(nickname)) {
            user.nickname(nickname);
        }

        final String birthday = params.getString("user[profile_fields][birthday]");
        if (StringUtils.isNotEmpty(birthday)) {
            user.birthday(birthday);
        }

        final String gender = params.getString("user[profile_fields][gender]");
        if (StringUtils.isNotEmpty(gender)) {
            user.gender(gender);
        }

        return user.build();
    }

    @NonNull
    private MRGSAccessToken parseAccessToken(@NonNull String urlString) throws ParseException {
        final BaseBundle params = UrlUtils.parseUrlParams(urlString);

        final String error = params.getString("error");
        if (StringUtils.isNotEmpty(error)) {
            throw new ParseException(error, 0);
        }

        // A missing or different state rejects any redirect that was not produced for this
        // controller's request.
        final String state = params.getString("state");
        if (StringUtils.isEmpty(state)) {
            throw new ParseException("Can not find state in response", 0);
        } else if (!state.equals(this.state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", state, this.state), 0);
        }

        final String accessToken = params.getString("access_token");
        if (StringUtils.isEmpty(accessToken)) {
            throw new ParseException("Can not find access token in response", 0);
        }

        final String refreshToken = params.getString("refresh_token");
        if (StringUtils.isEmpty(refreshToken)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }

        // A missing expires_in defaults to "0" and is rejected. A non-numeric value throws
        // NumberFormatException, which tryHandleLogin catches as a generic failure. For example,
        // "3600" sets expiration to MRGSUtils.currentTimeSeconds() + 3600.
        final String expiresInString = params.getString("expires_in", "0");
        final int expiresIn = Integer.parseInt(expiresInString);
        if (expiresIn <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }

        return AuthToken.builder(TYPE)
                .setAccessToken(accessToken)
                .setTokenSecret(refreshToken)
                .setExpirationDate(MRGSUtils.currentTimeSeconds() + expiresIn)
                .build();
    }

    @Override
    public boolean tryHandleLogin(String urlString) {
        // Only success-path URLs are consumed. Any exception from parsing becomes an error
        // carrying its message, or "Unknown error." when the message is empty. Either way the view
        // is closed and true is returned.
        if (urlString.contains(SUCCESS_URL_PART)) {
            try {
                final MRGSAccessToken accessToken = parseAccessToken(urlString);
                final MRGSUser user = parseUser(urlString);
                sendResult(accessToken, user);
            } catch (Exception e) {
                MRGSLog.error("MRGSMyGamesAuth, couldn't parse auth data, cause: ", e);
                final String message = e.getMessage();
                sendError(AuthErrors.createError(StringUtils.isEmpty(message) ? "Unknown error." : message));
            }

            // Closing happens after the result or error is sent, so the callback already has the
            // outcome. CustomTabMainActivity.dismiss only finishes and sends no cancellation.
            dismissView();
            return true;
        }

        return false;
    }

    @Override
    public void saveState(Bundle bundle) {
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(APP_NAME_KEY, appName);
        bundle.putString(CLIENT_ID_KEY, clientId);
        bundle.putString(CLIENT_SOURCE, clientSource);
        bundle.putString(LOCALE, locale);
        bundle.putBoolean(SHOULD_HIDE_BRAND_KEY, shouldHideBrand);
        bundle.putBoolean(SHOULD_USE_DEV_ENV_KEY, shouldUseDevEnvironment);
        bundle.putString(SHOW_AUTH_BTN_KEY, showAuthBtn);
        bundle.putStringArrayList(SIGNUP_EXCLUDE_KEY, new ArrayList<>(signupExclude));
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString(SAVED_URL_SATE_KEY, state);
    }

    @Override
    @Nullable
    public String getBrowserPackage() {
        return browserPackage;
    }

    private void dismissView() {
        final LoginView view = this.viewRef.get();
        if (null != view) {
            view.dismiss();
        }
    }

    @Override
    public void dismiss() {
        sendError(AuthErrors.createCancelledError());
    }

    @Override
    public String getUrl() {
        // Rebuilt on each call, so it reflects MRGSMyGames host and session settings at call time.
        return buildAuthUrl();
    }

    // Wraps an error message from the view as an auth error and sends it to the receiver.
    void handleError(String errorString) {
        sendError(AuthErrors.createError(errorString));
    }

    // Created with a main-looper Handler, so onReceiveResult runs on the main thread.
    static private class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Bundles sent with any other result code are ignored.
            if (resultCode != LOGIN_REQUEST_CODE) return;

            final MRGSAccessToken accessToken = resultData.getParcelable(LOGIN_RESPONSE);
            if (null != accessToken) {
                final InternalCredentials result = new InternalCredentials(TYPE);
                result.setAccessToken(accessToken);

                // The user id is copied from the parsed user only when user data was sent and is
                // non-null.
                if (resultData.containsKey(USER_DATA)) {
                    final MRGSUser user = resultData.getParcelable(USER_DATA);
                    if (null != user) {
                        result.setUserId(user.getUserId());
                        result.setUser(user);
                    }
                }
                callback.onSuccess(result);
            } else {
                MRGSError error = resultData.getParcelable(LOGIN_ERROR_KEY);
                // A bundle with neither a token nor an error is reported as a cancellation.
                if (null == error) {
                    error = AuthErrors.createCancelledError();
                }
                callback.onError(error);
            }
        }
    }
}
