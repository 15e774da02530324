/*
 * Connects the Amazon in-app purchasing SDK to the shared billing flow. The constructor registers
 * this object as the SDK listener, and the SDK then answers product, purchase and restore requests
 * through the on*Response callbacks. A purchase is tracked by the RequestId it returns, so its
 * response can be matched to the original request. The developer payload is saved per SKU so that
 * restores and server reports can recover it. A successful purchase is posted to the server with a
 * receipt check unless the app store runs in sandbox mode. Consumption confirms fulfillment with
 * the SDK and then hands off to the base class callbacks.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import checks.Ensure;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.api.RequestBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import utils.Pair;
import utils.StringHelper;

public final class AmazonBilling
		extends BaseBilling<AmazonProduct, LifecycleMonitor>
		implements PurchasingListener {

	private static final String SUBSCRIPTIONS_URL = "https://www.amazon.com/yourmembershipsandsubscriptions";

	/**
	 * Entries are added in startPurchase and removed in onPurchaseResponse. A response whose
	 * RequestId is not in this map is only logged.
	 */
	private final Map<RequestId, PurchaseRequest<AmazonProduct>> pendingPurchases = new ConcurrentHashMap<>();
	private final PayloadStorage payloadStorage = new PayloadStorage();
	/**
	 * Stays false until the asynchronous license check calls updateSandboxMode, so a purchase
	 * reported before that callback is treated as production.
	 */
	private boolean sandbox = false;

	public AmazonBilling(@NonNull Context context) {
		super("amazon");

		Ensure.notNull(context, "Context cannot be null.");

		// The listener must be registered before any PurchasingService request, because every
		// result arrives only through this object's callbacks.
		PurchasingService.registerListener(context, this);
		PurchasingService.enablePendingPurchases();
		LicensingService.verifyLicense(context, this::updateSandboxMode);
	}

	/**
	 * The response contents are ignored; only the SDK mode read at callback time decides whether
	 * sandbox is on.
	 */
	private void updateSandboxMode(LicenseResponse response) {
		String sdkMode = LicensingService.getAppstoreSDKMode();

		sandbox = AppstoreSDKModes.SANDBOX.name().equals(sdkMode);
	}

	private void reportPurchase(@NonNull AmazonProduct product, @NonNull LifecycleMonitor monitor) {
		MRGSMap productData = new MRGSMap();
		productData.put("localizedDescription", product.getDescription());
		productData.put("localizedTitle", product.getTitle());
		productData.put("price", product.getPrice());
		productData.put("productIdentifier", product.getSku());

		MRGSMap data = new MRGSMap();
		MRGSMap getParams = new MRGSMap();
		getParams.put("action", "BankCheckReceipt");
		getParams.put("sq", product.getSku());
		data.put("GET", getParams);

		MRGSMap postParams = new MRGSMap();
		postParams.put("transactionIdentifier", product.getSku());
		postParams.put("transactionId", monitor.getSku());
		postParams.put("transactionUser", monitor.getUserId());
		postParams.put("product", productData);
		postParams.put("platform", "Android");
		postParams.put("billing", "amazon");

		// For "cons" products, the user saved with the payload at purchase time is preferred over
		// the current user. The fallback chain ends in an empty string, so "userId" is always
		// present.
		if (product.getType().equals("cons")) {
			String userId = payloadStorage.retrieveUserFromPayload(product.getSku())
					.orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
			postParams.put("userId", userId);
		} else {
			postParams.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
		}

		postParams.put("sandbox", sandbox);
		if (StringHelper.isNotEmpty(monitor.getDeveloperPayload())) {
			postParams.put("developerPayload", monitor.getDeveloperPayload());
		}
		data.put("POST", postParams);

		MRGSMap sendingParams = new MRGSMap();
		sendingParams.put("SEND_NOW", true);
		sendingParams.put("SECURE", true);
		data.put("SENDING_PARAMS", sendingParams);

		// The request is fully built, but in sandbox mode nothing is sent, so sandbox purchases
		// never reach the receipt check.
		if (sandbox) {
			return;
		}

		MRGSTransferManager.s(data);
	}

	public static void startActivity(Activity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is silently ignored instead of being passed to the activity.
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

	@Override
	public void isBillingAvailable(@NonNull Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
		if (callback != null) {
			callback.onAvailable(isBillingAvailable(context));
		}
	}

	@Override
	public boolean isBillingAvailable(Context context) {
		try {
			// Availability means only that the SDK class is on the classpath; it does not check
			// whether the store app is installed or signed in.
			Class.forName("com.amazon.device.iap.PurchasingService");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	public void restorePurchases() {
		// The true argument asks for the full purchase history. The results arrive in
		// onPurchaseUpdatesResponse.
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void requestProducts(@NonNull Set<? extends Pair> productsId) {
		Set<String> skus = new HashSet<>();

		for (Pair productId : productsId) {
			// Only each pair's first element is used, and it must be a String SKU. Duplicate SKUs
			// collapse in the set.
			skus.add((String) productId.first);
		}
		PurchasingService.getProductData(skus);
	}

	@Override
	public void startPurchase(@NonNull Activity activity, @NonNull PurchaseRequest<AmazonProduct> request) {
		String sku = request.getProduct().getSku();
		String developerPayload = request.getDeveloperPayload();
		// The payload is stored before the purchase starts, so it can be recovered for this SKU
		// even if the purchase is later reported only through a restore.
		payloadStorage.putPayload(sku, developerPayload);
		BillingMetrics.logPurchasingEvent();
		RequestId id = PurchasingService.purchase(sku);
		pendingPurchases.put(id, request);
	}

	@Override
	public void consumePurchase(@NonNull AmazonProduct originalProduct, @NonNull LifecycleMonitor monitor,
								@NonNull ValidationResultV2 validationResult) {
		try {
			// Any exception from the SDK call or the success callback is turned into a failure
			// with error code 0, so the caller always receives exactly one outcome.
			PurchasingService.notifyFulfillment(monitor.getSku(), FulfillmentResult.FULFILLED);

			onPurchaseConsumed(originalProduct, monitor, validationResult);
		} catch (Exception e) {
			MRGSError error = MRGSBillingError.MRGSBillingError(0, e.getMessage());
			BillingMetrics.logConsumingFailedEvent();
			onPurchaseFailed(error, originalProduct, monitor, validationResult);
		}
	}

	@Override
	public void openSubscriptionManager(@NonNull Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(SUBSCRIPTIONS_URL));
		startActivity(activity, intent);
	}

	@NonNull
	@Override
	public RequestBuilder buildRequest(@NonNull AmazonProduct originalProduct, @NonNull LifecycleMonitor monitor) throws Exception {
		return null;
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
			// The error code is the ordinal of the SDK request status.
			onProductsRequestFailed(MRGSBillingError.amazon(response.getRequestStatus().ordinal(),
					"Couldn't query products, cause: " + response));
			return;
		}

		Map<String, com.amazon.device.iap.model.Product> productData = response.getProductData();
		List<AmazonProduct> products = new ArrayList<>(productData.size());
		for (com.amazon.device.iap.model.Product product : productData.values()) {
			products.add(new AmazonProduct(product));
		}

		List<String> invalid = new LinkedList<>();
		// A null unavailable-SKU list becomes an empty list, so onProductsLoaded never receives
		// null.
		if (response.getUnavailableSkus() != null) {
			invalid.addAll(response.getUnavailableSkus());
		}
		onProductsLoaded(products, invalid);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		RequestId requestId = response.getRequestId();
		PurchaseRequest<AmazonProduct> request = pendingPurchases.remove(requestId);
		if (request == null) {
			MRGSLog.d("MRGSBilling Couldn't complete purchase, cause original request was lost.");
			return;
		}

		AmazonProduct product = request.getProduct();
		Receipt receipt = response.getReceipt();
		UserData userData = response.getUserData();
		String developerPayload = request.getDeveloperPayload();

		// A pending purchase goes to onPurchasePending. A successful one is only reported to the
		// server here. Any other status fails the purchase with no monitor or validation result.
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.PENDING) {
			LifecycleMonitor monitor = new LifecycleMonitor(receipt, userData, developerPayload);
			BillingMetrics.logPendingEvent();
			onPurchasePending(product, monitor);
		} else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			BillingMetrics.logPurchasedEvent();
			LifecycleMonitor monitor = new LifecycleMonitor(receipt, userData, developerPayload);
			reportPurchase(product, monitor);
		} else {
			MRGSError error = MRGSBillingError.amazon(PurchaseResponseErrors.errorCode(response),
					PurchaseResponseErrors.errorMessage(response));
			BillingMetrics.logFailedEvent();
			onPurchaseFailed(error, product, null, null);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		List<Transaction> transactions = new ArrayList<>();

		// The do/while(false) loop lets each check break out early while still reaching
		// onPurchasesRestored. A failed or empty response therefore still delivers an empty list.
		do {
			if (response == null ||
					response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
				MRGSLog.d("MRGSBilling restore transaction failed, cause: " + response);
				break;
			}

			List<Receipt> purchases = response.getReceipts();
			if (purchases == null) {
				break;
			}

			for (Receipt receipt : response.getReceipts()) {
				String sku = receipt.getSku();
				UserData userData = response.getUserData();
				// The payload comes from the per-SKU store filled in startPurchase, or is empty if
				// none was saved.
				String developerPayload = payloadStorage.getPayload(sku)
						.orElse("");
				LifecycleMonitor monitor = new LifecycleMonitor(receipt, userData, developerPayload);
				transactions.add(monitor);
			}
		} while (false);

		onPurchasesRestored(transactions);
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
	}
}
