/*
 * Runs the three HTTP calls of the web billing flow on a fixed pool of three threads: the product
 * query, the payment-id lookup for a market purchase token, and an availability request sent with
 * the device id. Each call builds a JSON body and posts it synchronously through the shared
 * HttpClient to a URL from the ApiUrlProvider. Product results, success or error, go to the main
 * thread through a Handler. Payment-id and availability results go straight to the given
 * BiConsumer without a switch to the main thread. Failures are not thrown to callers; they become
 * a code 6 result or the consumer's second argument.
 */
package games.my.mrgs.billing.internal.mygames;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import server.AppInfo;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.internal.BillingRequest2;
import games.my.mrgs.billing.internal.ProductsCallback;
import games.my.mrgs.internal.ApiUrlProvider;
import games.my.mrgs.internal.api.HttpClient;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.Request;
import games.my.mrgs.utils.optional.BiConsumer;
import storage.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class PurchaseApiClient {

    /**
     * Routes every product callback onto the main looper, so the listener runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Allows up to three requests to run at once, shared by all three kinds of call.
     */
    private final Executor executor = Executors.newFixedThreadPool(3);
    private final HttpClient restClient;
    private final ApiUrlProvider host;

    PurchaseApiClient(@NonNull HttpClient restClient, ApiUrlProvider host) {
        this.restClient = restClient;
        this.host = host;
    }

    /**
     * Field mapping: skus go to productIds, report URL to host, channel to storeCountryCode,
     * session id to cookie, signature to deviceId. E.g. skus a and b with channel "RU" give
     * {"productIds":["a","b"],"appVersion":...,"storeCountryCode":"RU"}; empty optional values are
     * left out.
     */
    private void queryProducts(BillingRequest2 request, ProductsCallback.Listener callback) {
        try {
            JSONArray products = new JSONArray();
            for(String sku : request.getSkus()) {
                products.put(sku);
            }

            JSONObject requestBody = new JSONObject();
            requestBody.put("productIds", products);
            // putOpt skips a null value, so a missing version name adds no key.
            requestBody.putOpt("appVersion", AppInfo.getInstance().getVersionName());
            if (StringUtils.isNotEmpty(request.getReportUrl())) {
                requestBody.putOpt("host", request.getReportUrl());
            }
            if (StringUtils.isNotEmpty(request.getChannel())) {
                requestBody.putOpt("storeCountryCode", request.getChannel());
            }
            if (StringUtils.isNotEmpty(request.getSessionId())) {
                requestBody.putOpt("cookie", request.getSessionId());
            }
            if (StringUtils.isNotEmpty(request.getSignature())) {
                requestBody.put("deviceId", request.getSignature());
            }
            if (StringUtils.isNotEmpty(request.getUserId())) {
                requestBody.put("userId", request.getUserId());
            }
            Request httpRequest = new Request.Builder()
                .url(host.getProductsUrl(request.getApplicationId()))
                .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, requestBody.toString()))
                .build();

            HttpResponse response = restClient.newCall(httpRequest).execute();
            // Each failure here (an unsuccessful response, an empty body, no "response" or
            // "products" key) is thrown and turned by the catch into code 6 with the exception
            // message.
            if (!response.isSuccessful()) {
                int responseCode = response.getCode();
                String responseMessage = response.getMessage();
                throw new IllegalArgumentException("Http request failed, code: " + responseCode + " message: " + responseMessage);
            }
            String body = response.getBody();
            if (StringUtils.isEmpty(body)) {
                throw new IllegalArgumentException("Http body is empty");
            }
            JSONObject officialResponse = new JSONObject(body);
            if (!officialResponse.has("response")) {
                throw new IllegalArgumentException("Response is null");
            }
            JSONObject productsJson = officialResponse.getJSONObject("response");
            if (!productsJson.has("products")) {
                throw new IllegalArgumentException("Products is null");
            }
            JSONArray offlineProducts = productsJson.getJSONArray("products");
            List<Product2> result = new ArrayList<>(offlineProducts.length());

            // Each array element is read as a string and passed to Product2; one element that
            // fails aborts the whole query, so no partial list is returned.
            for (int i = 0; i < offlineProducts.length(); i++) {
                final Product2 product = new Product2(offlineProducts.getString(i));
                result.add(product);
            }
            // optString yields an empty title when windowTitle is absent.
            String windowTitle = productsJson.optString("windowTitle");
            final BillingResult billingResult = BillingResult.builder()
                .setResponseMessage("OK")
                .setResponseCode(0)
                .build();
            // result is complete here and is not changed after the post, so the main-thread lambda
            // reads a finished list.
            mainHandler.post(() -> notifySuccess(callback, billingResult, windowTitle, result));
        } catch (Throwable error) {
            String message = error.getMessage();
            // Falls back to a fixed text because exceptions may carry no message and
            // setResponseMessage expects non-null.
            if(message == null) message = "Unknown error";
            final BillingResult billingResult = BillingResult.builder()
                    .setResponseMessage(message)
                    .setResponseCode(6)
                    .build();
            mainHandler.post(() -> notifyError(callback, billingResult));
        }
    }

    private void requestInfoWithDeviceId(String storeCountryCode, String customStoreCountryCode, BiConsumer consumer) {
        MRGSDevice.getInstance().getOpenUDID(deviceId -> executeInfoRequest(storeCountryCode, customStoreCountryCode, consumer, deviceId));
    }

    /**
     * Posts {"marketPurchaseToken": token} to the check URL and reads response.paymentId; an
     * unsuccessful response, or a body without that path, throws and is passed to the consumer as
     * the error.
     */
    private void requestPaymentId(String marketPurchaseToken, String applicationId, BiConsumer consumer) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("marketPurchaseToken", marketPurchaseToken);

            final Request request = new Request.Builder()
                    .url(host.getPlutusCheckUrl(applicationId))
                    .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, requestBody.toString()))
                    .build();

            HttpResponse response = restClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                int responseCode = response.getCode();
                String responseMessage = response.getMessage();
                throw new IllegalArgumentException("Http request failed, code: " + responseCode + " message: " + responseMessage);
            }
            String body = response.getBody();
            String paymentId = new JSONObject(body)
                    .getJSONObject("response")
                    .getString("paymentId");
            consumer.accept(paymentId, null);
        } catch (Throwable error) {
            consumer.accept(null, error);
        }
    }

    void queryProductsAsync(@NonNull BillingRequest2 request, @NonNull ProductsCallback.Listener callback) {
        executor.execute(() -> queryProducts(request, callback));
    }

    void requestPaymentIdAsync(@NonNull String applicationId,
                               @NonNull String marketPurchaseToken,
                               @NonNull BiConsumer<String, Throwable> consumer) {
        // The public method takes the application id first, while requestPaymentId takes the token
        // first; the lambda reorders them.
        executor.execute(() -> requestPaymentId(marketPurchaseToken, applicationId, consumer));
    }

    private static void notifySuccess(ProductsCallback.Listener callback,
                                      BillingResult billingResult,
                                      String windowTitle,
                                      List products) {
        callback.onProductsLoaded(billingResult, windowTitle, products);
    }

    private static void notifyError(ProductsCallback.Listener callback, BillingResult billingResult) {
        // On error the listener receives the failed result with a null title and a null product
        // list.
        callback.onProductsLoaded(billingResult, null, null);
    }

    void requestInfo(String storeCountryCode, String customStoreCountryCode, @NonNull BiConsumer<HttpResponse, Throwable> consumer) {
        // Two steps: the pool thread asks for the device id, and the HTTP request runs inside that
        // callback with the id it receives.
        executor.execute(() -> requestInfoWithDeviceId(storeCountryCode, customStoreCountryCode, consumer));
    }

    /**
     * The body always has platform "Android"; user id, device id, country, app version and both
     * store codes are added only when non-empty.
     */
    private void executeInfoRequest(
            String storeCountryCode,
            String customStoreCountryCode,
            BiConsumer consumer,
            String deviceId) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("platform", "Android");

            String userId = MRGSUsers.getInstance().getCurrentUserId();
            if (StringUtils.isNotEmpty(userId)) {
                requestBody.put("userId", userId);
            }
            if (StringUtils.isNotEmpty(deviceId)) {
                requestBody.put("deviceId", deviceId);
            }
            String country = MRGSDevice.getInstance().getCountry();
            if (StringUtils.isNotEmpty(country)) {
                requestBody.put("country", country);
            }
            String appVersion = AppInfo.getInstance().getVersionName();
            if (StringUtils.isNotEmpty(appVersion)) {
                requestBody.put("appVersion", appVersion);
            }
            if (StringUtils.isNotEmpty(storeCountryCode)) {
                requestBody.put("storeCountryCode", storeCountryCode);
            }
            if (StringUtils.isNotEmpty(customStoreCountryCode)) {
                requestBody.put("customStoreCountryCode", customStoreCountryCode);
            }
            final String appId = AppInfo.getInstance().getAppId();
            final Request request = new Request.Builder()
                    .url(host.getAvailabilityUrl(appId))
                    .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, requestBody.toString()))
                    .build();

            // The response goes to the consumer whatever its status, so the consumer must check
            // for success itself; only exceptions arrive as the second argument.
            final HttpResponse response = restClient.newCall(request).execute();
            consumer.accept(response, null);
        } catch (Throwable exception) {
            consumer.accept(null, exception);
        }
    }
}
