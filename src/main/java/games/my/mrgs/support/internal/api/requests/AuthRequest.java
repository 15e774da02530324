/*
 * Builds and sends a support authentication request: the GET part carries the action name, and the
 * POST part carries the project and user ids plus optional fields added by the setters. enqueue
 * registers this object as the upload listener for ACTION and sends the request at once, so the
 * setters must run before it. The transfer manager then calls uploadFinished or uploadFailed; each
 * skips results that belong to other requests, hands the outcome to the callback on the main
 * thread, and then disposes. dispose clears the callback and unregisters the listener, and the
 * volatile isDisposed flag makes delivery happen at most once.
 */
package games.my.mrgs.support.internal.api.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MapRequest;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.api.data.Auth;
import games.my.mrgs.utils.MRGSJson;

import java.io.IOException;
import java.util.List;

import storage.ExecutorUtils;
import storage.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest extends MapRequest implements MRGSTransferManager.UploadCallback, Disposable {

    public static final String ACTION = "my_games_support_auth";

    private static final String TAG = AuthRequest.class.getSimpleName();

    private static final String KEY_ACTION = "action";
    private static final String KEY_PROJECT_ID = "project_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_EXTRA_PARAMS = "extra_params";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_LANGUAGE = "lang";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_AUTHENTICATED_NETWORKS = "authenticatedNetworks";
    private static final String KEY_THEME = "theme";

    private static final String J_RESPONSE = "response";

    private Callback<Auth> callback;
    /**
     * Written by dispose, which may run on any thread, and read inside the main-thread lambdas;
     * volatile makes a dispose from another thread visible there, so a cancelled request delivers
     * nothing.
     */
    private volatile boolean isDisposed = false;

    @NonNull
    public static AuthRequest newRequest(@NonNull String projectId, @NonNull String id) {
        return new AuthRequest(projectId, id);
    }

    /**
     * Package-private; outside callers go through newRequest.
     */
    AuthRequest(@NonNull String projectId, @NonNull String id) {
        mGet.addObject(KEY_ACTION, ACTION);

        mPost.addObject(KEY_PROJECT_ID, projectId);
        mPost.addObject(KEY_USER_ID, id);
    }

    @Override
    public void dispose() {
        // Makes dispose idempotent, because each result handler calls it after delivering and the
        // caller may also call it through the returned Disposable.
        if (isDisposed) {
            return;
        }
        isDisposed = true;
        callback = null;
        // The listener registry lives on MRGServiceImpl, so the service is cast to it; this
        // removes the same ACTION and this pair that enqueue added.
        MRGService service = MRGService.getInstance();
        ((MRGServiceImpl) service).removeUploadListener(ACTION, this);
    }

    @Nullable
    private Auth parseData(MRGSMap data) throws JSONException {
        // parseResponse substitutes an empty map when the key is missing, so on that path this
        // null branch is not reached.
        if (data == null) return null;

        JSONObject o = new JSONObject(data);
        return new Auth(o);
    }

    @Nullable
    private Response<Auth> parseResponse(String res) {
        // Any failure is logged and turned into null, such as unparsable JSON or an exception from
        // the Auth constructor; uploadFinished reports null as a "Malformed auth response"
        // failure.
        try {
            MRGSMap json = MRGSJson.mapWithString(res);
            // A missing "response" key yields an empty map, so the result is a success holding an
            // Auth built from an empty JSON object, not a failure.
            MRGSMap responseData = json.get(J_RESPONSE, new MRGSMap());
            Auth auth = parseData(responseData);
            return Response.success(auth);
        } catch (Throwable e) {
            MRGSLog.error(TAG, e);
            return null;
        }
    }

    /**
     * The callback is stored and the listener registered before sending, so a result that arrives
     * quickly still finds a listener. The returned Disposable is this request, and disposing it
     * cancels delivery.
     */
    public Disposable enqueue(Callback<Auth> callback) {
        this.callback = callback;

        MRGService service = MRGService.getInstance();
        ((MRGServiceImpl) service).addUploadListener(ACTION, this);

        // Set before build(), so the flag is part of the request that is sent.
        mSendingParams.addObject("SEND_NOW", true);
        MRGSTransferManager.send(build());
        return this;
    }

    /**
     * The results of every auth request in flight come to each listener of the action; only this
     * request's own result (its POST part) is taken.
     */
    private boolean isOtherRequest(MRGSMap request) {
        // A null map, or one without a POST entry, counts as this request's own result. For
        // example, with two auth requests for different user ids in flight, each listener sees
        // both results but passes only the one whose POST map equals its own.
        return request != null && request.get("POST") != null && !mPost.equals(request.get("POST"));
    }

    @Override
    public void uploadFailed(MRGSMap params, final String error, MRGSMap response) {
        // Failures are matched on the response map, while successes are matched on the headers map
        // passed to uploadFinished.
        if (isOtherRequest(response)) return;
        // isDisposed is checked again inside the posted task, because dispose may run between
        // posting and execution.
        ExecutorUtils.runOnMainThread(() -> {
            if (isDisposed) return;
            if (callback != null) {
                callback.onFailure(new IOException(error));
            }
            // Disposing after one delivery makes the request one-shot: the listener is removed and
            // later results are ignored.
            dispose();
        });
    }

    @Override
    public void uploadFinished(String json, MRGSMap headers) {
        if (isOtherRequest(headers)) return;
        // Parsing happens on the calling thread before the hop, so the main-thread task only
        // delivers the result.
        final Response<Auth> r = parseResponse(json);

        ExecutorUtils.runOnMainThread(() -> {
            if (isDisposed) return;
            if (callback != null) {
                if (r != null) {
                    callback.onResponse(r);
                } else {
                    callback.onFailure(new IOException("Malformed auth response"));
                }
            }
            dispose();
        });
    }

    /**
     * Each setter skips null or empty values, so the key is left out of the POST body instead of
     * being sent empty.
     */
    public void setDeviceId(String id) {
        if (StringUtils.isNotEmpty(id)) {
            mPost.addObject(KEY_DEVICE_ID, id);
        }
    }

    public void setExtraParams(String extraParams) {
        if (StringUtils.isNotEmpty(extraParams)) {
            mPost.addObject(KEY_EXTRA_PARAMS, extraParams);
        }
    }

    public void setIdfa(String idfa) {
        if (StringUtils.isNotEmpty(idfa)) {
            mPost.addObject(KEY_IDFA, idfa);
        }
    }

    public void setIdfv(String idfv) {
        if (StringUtils.isNotEmpty(idfv)) {
            mPost.addObject(KEY_IDFV, idfv);
        }
    }

    public void setLanguage(String lang) {
        if (StringUtils.isNotEmpty(lang)) {
            mPost.addObject(KEY_LANGUAGE, lang);
        }
    }

    public void setLocale(String locale) {
        if (StringUtils.isNotEmpty(locale)) {
            mPost.addObject(KEY_LOCALE, locale);
        }
    }

    /**
     * An empty list leaves the key out of the request; a null list throws a NullPointerException
     * on isEmpty.
     */
    public void setSocialCredentials(@NonNull List<MRGSMap> credentials) {
        if (!credentials.isEmpty()) {
            mPost.addObject(KEY_AUTHENTICATED_NETWORKS, credentials);
        }
    }

    public void setTheme(@NonNull String theme) {
        if (StringUtils.isNotEmpty(theme)) {
            mPost.addObject(KEY_THEME, theme);
        }
    }
}
