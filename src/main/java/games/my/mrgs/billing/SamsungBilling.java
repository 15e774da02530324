/*
 * Connects the Samsung in-app purchase helper to the MRGS billing interface: it loads product
 * details into a map keyed by SKU, starts payments, restores owned consumable items, sends each
 * purchase to the MRGS server to check its receipt, then reports the answer to the delegate and
 * consumes the item. The class is its own listener for every Samsung callback and for the server's
 * validation answer (requestSuccess and requestFail). Products must be loaded before a purchase,
 * since buying, payment callbacks and restores all look products up in loadedProducts. The flow
 * shares four pieces of state: currentPurchase (the product in flight), pendingSkus (SKUs sent for
 * validation and not yet answered), payloadStorage (payloads keyed by SKU) and the restoring flag.
 * Validation answers and cancellations reach the delegate through ExecutorUtils.execute.
 */
package games.my.mrgs.billing;

import app.device.Preconditions;
import app.brarotor.IntegrationChecker;
import users.FindResult;
import storage.ExecutorUtils;
import storage.StringUtils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.SamsungOperationModes;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class SamsungBilling extends MRGSBilling
        implements
        OnGetProductsDetailsListener,
        OnPaymentListener,
        OnGetOwnedListListener,
        OnConsumePurchasedItemsListener,
        OnPurchaseValidationListener
{
    static final String TAG = "MRGSSamsungBilling";
    /**
     * Obtained in the constructor for the application context; every Samsung request goes through
     * it with this object as its listener.
     */
    IapHelper iapHelper;
    /**
     * Empty until setDelegate; each notification checks isPresent, so results are dropped while no
     * delegate is set.
     */
    FindResult<MRGSBillingDelegate> delegate = FindResult.empty();
    /**
     * Filled only by convertProducts, which stores BillingProduct instances, so the casts to
     * BillingProduct elsewhere hold; a TreeMap, so getLoadedProducts returns products sorted by
     * SKU.
     */
    Map<String, MRGSBillingProduct> loadedProducts = new TreeMap<>();
    /**
     * When true, a successful product load is followed by restoreTransaction, so owned items can
     * be matched against the freshly loaded products.
     */
    private boolean autoRestore;
    /**
     * The product whose payment or validation is in flight; set by startPurchase, onPayment and
     * onGetOwnedProducts, and cleared only after a successful validation has been consumed.
     */
    private FindResult<BillingProduct> currentPurchase = FindResult.empty();
    /**
     * SKUs sent to the server and not yet answered; verifyPurchaseOnServer skips a SKU already
     * listed, and a restore completes only once the list is empty. It is wrapped as synchronized
     * because Samsung callbacks and ExecutorUtils tasks both change it.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written in startPurchase with the SKU as key; read back in onPayment and on cancellation to
     * attach the payload to the result.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /** Set once a restore has sent its owned items; it ends when none of them is pending. */
    private boolean restoring;


    /**
     * Both the params and their operation mode must be non-null; the mode is converted to
     * Samsung's form by SamsungOperationModes before it is set on the helper.
     */
    SamsungBilling(MRGSSamsungBillingParams param){
       MRGSLog.d(TAG + " init with: " + param);

       Preconditions.requireNonNull(param, "SamsungBillingParams cannot be null.");
       Preconditions.requireNonNull(param.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");

       iapHelper = IapHelper.getInstance(MRGService.getAppContext());
       iapHelper.setOperationMode(SamsungOperationModes.toSamsungOperationMode(param.getOperationMode()));
   }

    @NonNull
    public static SamsungBilling create(MRGSSamsungBillingParams param){
        return new SamsungBilling(param);
    }

    @Override
    public void redeemPromoCode(String s) {

    }

    /**
     * The request argument is ignored: loadProductsInfo asks Samsung with an empty item id string,
     * and the answer arrives in onGetProducts.
     */
    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest r) {
        loadProductsInfo();
    }

    @Override
    public void buyItem(String s,String s2)
    {
       // Only products already in loadedProducts can be bought; an unknown SKU is reported through
       // requestFail with reason 3 and an empty item id.
       MRGSBillingProduct item = getProductInfo(s);
       if(item == null){
           requestFail(3, "Invalid SKU: " + s,"", null);
           return;
       }

       if (s2 == null) s2 = "";

       startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(s, s2));
   }

    @Override
    public void buyItem(String productId)
    {
      // Same path as the two-argument form, with an empty payload.
      buyItem(productId, "");
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest r)
    {
      // A null request fails with reason 3; otherwise startPurchase runs its own SKU, user and
      // payload checks.
      if(r == null)
      {
          requestFail(3, "MRGSBankPurchaseRequest can not be null", "", null);
          return;
      }

      startPurchase(r);
  }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        this.autoRestore = autoRestore;
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        IntegrationChecker.getModule(BillingDiagnostic.class).restoreTransactions();
        // Asks Samsung for owned items of every type; the answer arrives in onGetOwnedProducts,
        // which starts the restore bookkeeping.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate mrgsBillingDelegate) {
       delegate = FindResult.ofNullable(mrgsBillingDelegate);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback mrgsBillingAvailableCallback) {
       // A null callback is ignored; otherwise it gets the synchronous result.
       if(mrgsBillingAvailableCallback != null) mrgsBillingAvailableCallback.onAvailable(isBillingAvailable(context));}

    @Override
    public boolean isBillingAvailable(Context context) {
        // A result of 0 from the Samsung helper counts as billing available; any other code counts
        // as unavailable.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    @Override
    public String getBillingName(){
        return "samsung";
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("Not supported yet for samsung billing");
    }

    /**
     * Возвращает список продуктов.
     */
    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<MRGSBillingProduct>(loadedProducts.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(@NonNull String s){
        // Returns null for a SKU that has not been loaded; callers check for that before casting.
        return loadedProducts.get(s);
   }

    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> arrayList) {
        MRGSLog.d(TAG + " onGetProducts " + errorVo);

        // A null ErrorVo is reported as a generic error with code 0, and the loaded products are
        // left as they were.
        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "Unknown error loading products info from Samsung Store");

            if(delegate.isPresent()){
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }

            return;
        }

        // A non-zero Samsung code is passed on with Samsung's own code and text.
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
            MRGSError error = MRGSBillingError.SamsungError(errorVo.getErrorCode(), errorVo.getErrorString());

            if(delegate.isPresent()){
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
        } else {

            // Converting replaces loadedProducts even when no delegate is set, so purchases work
            // without a listener.
            final ArrayList<MRGSBillingProduct> translatedProducts = convertProducts(arrayList);
            if(delegate.isPresent()){
                final BankProductsResponse response = BankProductsResponse.newInstance(translatedProducts, Collections.emptyList());
                delegate.get().onReceiveProductsResponse(response);
            }

            // The restore runs only after a successful load, because owned items are looked up in
            // the map just rebuilt.
            if (autoRestore) {
                restoreTransaction();
            }
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // error code 1 is treated as a purchase cancelled by the user
        if (errorVo != null && errorVo.getErrorCode() == 1)
        {
            handleCancelledPurchase(currentPurchase.orElse(null));
            return;
        }

        // With neither an error nor a purchase, the failure names the current SKU, or an empty
        // string when no purchase is in flight.
        if (errorVo == null && purchaseVo == null)
        {
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "Unknown error onPayment from Samsung Store");
            MRGSLog.error(error.getErrorText());

            if(delegate.isPresent()){
                String productId = currentPurchase.isPresent() ? currentPurchase.get().getSku() : "";
                BankPurchaseResult result = new BankPurchaseResult(productId, currentPurchase.orElse(null), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
            return;
        }

        // Any other non-zero Samsung code becomes an MRGS error with code 0; Samsung's code and
        // text survive only inside the message.
        if (errorVo != null && errorVo.getErrorCode() != 0)
        {
            MRGSError error = MRGSBillingError.MRGSBillingError(0, String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
            MRGSLog.error(error.getErrorText());

            if(delegate.isPresent()){
                String productId = currentPurchase.isPresent() ? currentPurchase.get().getSku() : "";
                BankPurchaseResult result = new BankPurchaseResult(productId, currentPurchase.orElse(null), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }

            return;
        }

        if (purchaseVo != null)
        {
            // With no purchase in flight, the product is looked up in loadedProducts by the
            // item id Samsung returned, and it becomes the current purchase.
            if (!currentPurchase.isPresent()) {
                final BillingProduct item = (BillingProduct) getProductInfo(purchaseVo.getItemId());
                if (item == null) {
                    MRGSError error = MRGSBillingError.MRGSBillingError(0, "Samsung onPayment item is null");

                    if (delegate.isPresent()) {
                        String productId = currentPurchase.isPresent() ? currentPurchase.get().getSku() : "";
                        BankPurchaseResult result = new BankPurchaseResult(productId, currentPurchase.orElse(null), error, "");
                        delegate.get().onReceiveFailedPurchase(result);
                    }
                    return;
                }
                item.transactionId = purchaseVo.getPaymentId();
                item.transactionReceipt = purchaseVo.getPurchaseId();
                currentPurchase = FindResult.of(item);
            }
            // Restores the payload stored by startPurchase for this SKU, so the result reports the
            // payload the caller gave.
            FindResult<String> payloadFindResult = payloadStorage.getPayload(currentPurchase.get().sku);
            if(payloadFindResult.isPresent()) {
                currentPurchase.get().developerPayload = payloadFindResult.get();
            }

            // handlePaymentResult checks the payment and purchase ids before handing the purchase
            // to verifyPurchaseOnServer.
            handlePaymentResult(purchaseVo, currentPurchase.get());
        } else {
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "onPayment don't have error, but also don't have purchaseVo");
            MRGSLog.error(error.getErrorText());

            if(delegate.isPresent()){
                String productId = currentPurchase.isPresent() ? currentPurchase.get().getSku() : "";
                BankPurchaseResult result = new BankPurchaseResult(productId, currentPurchase.orElse(null), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
        }
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> arrayList) {
        // A null ErrorVo ends the call without setting restoring, so no restore-completed
        // notification follows.
        if (errorVo == null) return;
        // A non-zero code is only logged; the loop below still walks the returned list.
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US,"Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
        }

        for (OwnedProductVo item : arrayList) {
            // Only consumable items of type "item" are validated again; subscriptions and
            // non-consumables are skipped.
            if (!item.getType().equals("item") || !item.getIsConsumable()) continue;

            BillingProduct purchasedItem = (BillingProduct) getProductInfo(item.getItemId());
            if (purchasedItem == null) {
                MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + item.getItemId());
                continue;
            }
            purchasedItem.transactionReceipt = item.getPurchaseId();
            purchasedItem.transactionId = item.getPaymentId();
            // The pass-through parameter holds the payload given to startPayment, so restored
            // purchases report their original payload.
            purchasedItem.developerPayload = item.getPassThroughParam();
            // Each restored item becomes currentPurchase in turn, so after the loop it holds the
            // last item sent.
            currentPurchase = FindResult.of(purchasedItem);

            verifyPurchaseOnServer(purchasedItem, item.getPaymentId(), item.getPurchaseId(), null, getPurchaseTime(item));
        }
        // Set only after the loop has queued every item. Example: two items are sent, so
        // pendingSkus holds two SKUs and nothing completes yet; each validation answer removes
        // one, and the second answer triggers onTransactionsRestoreCompleted. If nothing was sent,
        // the call below completes at once.
        restoring = true;
        finishRestoreIfDone();
    }

    /**
     * Synchronized so the check and reset run as one step; the delegate hears of completion once
     * for each time restoring is set. A purchase still pending outside the restore also holds
     * completion back.
     */
    private synchronized void finishRestoreIfDone() {
        if (restoring && pendingSkus.isEmpty()) {
            restoring = false;
            if (delegate.isPresent()) delegate.get().onTransactionsRestoreCompleted();
        }
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> arrayList)
    {
        // Consumption results are only logged; nothing is reported to the delegate.
        if (errorVo == null) return;

        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " +errorVo.getErrorCode());
            return;
        }

        for (ConsumeVo  item : arrayList )
        {
            MRGSLog.d("Samsung billing Consumed item " + item.dump());
        }
    }

    @Override
    public void requestSuccess(@NonNull ValidationResultV2 validatedSource, @NonNull MRGSMap map)
    {
        // Called by the server validation with the validated data and the map that was sent; the
        // work runs through ExecutorUtils.
        ExecutorUtils.execute(() -> handleValidatedPurchase(validatedSource, map));
    }

    @Override
    public void requestFail(final int reason, final String message, final String itemId, final MRGSMap map) {
        ExecutorUtils.execute(() -> handlePurchaseFailure(itemId, message, reason));
    }

    private void loadProductsInfo() {
        MRGSLog.function();

        IntegrationChecker.getModule(BillingDiagnostic.class).loadProducts();
        MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");
        // An empty item id string is sent rather than a list of SKUs; the answer arrives in
        // onGetProducts.
        iapHelper.getProductsDetails("", this);
    }

    /**
     * Checks run in order, each failing through requestFail: unknown SKU (reason 3), no current
     * MRGS user (reason 2), payload over 255 bytes (reason 1).
     */
    private void startPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest param) {
        MRGSLog.function();

        IntegrationChecker.getModule(BillingDiagnostic.class).buyProduct();
        BillingProduct productInfo = (BillingProduct) getProductInfo(param.getProductId());
        if(productInfo == null) {
            requestFail(3, "Invalid SKU: " + param.getProductId(), "", null);
            return;
        }
        boolean canMakePayment = MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent();
        if (!canMakePayment) {
            requestFail(2, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!","", null);
            return;
        }
        final String developerPayload = param.getDeveloperPayload().orElse("");
        // The limit counts bytes in the default charset, which is UTF-8 on Android. Example: 128
        // Cyrillic letters take 256 bytes and fail, while 127 take 254 and pass.
        if(developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)", param.getProductId(),null);
            return;
        }
        // Set before the payment starts, so onPayment and a cancellation can report this product.
        currentPurchase = FindResult.of(productInfo);
        payloadStorage.putPayload(param.getProductId(), developerPayload);
        ExecutorUtils.execute(() -> startPaymentFlow(param, developerPayload));
    }

    private void startPaymentFlow(MRGSBillingEntities.MRGSBankPurchaseRequest param, String developerPayload) {
        // The payload goes to Samsung as the pass-through parameter, which comes back later as
        // getPassThroughParam on owned items.
        iapHelper.startPayment(param.getProductId(), developerPayload != null ? developerPayload : "", false, SamsungBilling.this);
    }

    private void handleValidatedPurchase(@NonNull final ValidationResultV2 validatedSource, @NonNull MRGSMap map) {
        final String productId = validatedSource.getProductId();
        MRGSPayLog.log(TAG,"request success for item: " + productId);

        // Removing the validated SKU lets a pending restore finish. For an unknown product the
        // whole list is cleared, so finishRestoreIfDone can still complete.
        final BillingProduct item = (BillingProduct) getProductInfo(productId);
        if (item != null) {
            pendingSkus.remove(item.getSku());
        }
        else {
            pendingSkus.clear();
        }

        if(delegate.isPresent()){
            final BankTransaction transaction = new BankTransaction();
            // The transaction id and receipt come from currentPurchase and are left empty when no
            // purchase is in flight.
            transaction.setTransactionId(currentPurchase.isPresent() ? currentPurchase.get().transactionId : "");
            transaction.setRawPurchaseResult(currentPurchase.isPresent() ? currentPurchase.get().transactionReceipt : "");
            // Read back from the path where verifyPurchaseOnServer stored originalPurchaseTime in
            // the sent parameters.
            transaction.setOriginalPurchaseTime(getOriginalPurchaseTime(map));
            BillingUtils.mergeTransactionData(transaction, validatedSource);
            // Without a matching product, the payload is reported as an empty string.
            BankPurchaseResult result = new BankPurchaseResult(productId, item, transaction, item != null ? item.developerPayload : "");
            delegate.get().onReceiveSuccessfulPurchase(result);
        }

        MRGSPayLog.instance().clear();

        if (currentPurchase.isPresent())
        {
            // transactionReceipt holds Samsung's purchase id (set from getPurchaseId), which is
            // the id consumption needs; the consume answer is only logged in
            // onConsumePurchasedItems.
            iapHelper.consumePurchasedItems(currentPurchase.get().transactionReceipt, this);
            currentPurchase = FindResult.empty();
        }
        finishRestoreIfDone();
    }

    /**
     * pid carries the failure message, not an id; it becomes both the pay log text and the error
     * text.
     */
    private void handlePurchaseFailure(final String itemId, final String pid, final int reason) {
        MRGSPayLog.log(TAG,"request fail for item: " + itemId);

        BillingProduct item;
        // An empty item id, as sent by buyItem's checks, finds no product, and a null id makes the
        // TreeMap lookup throw NullPointerException. Both give a blank BillingProduct and clear
        // pendingSkus.
        try {
            item = (BillingProduct) getProductInfo(itemId);
            if (item != null) {
                pendingSkus.remove(item.getSku());
            } else {
                item = new BillingProduct();
                pendingSkus.clear();
            }
        }
        catch (NullPointerException e) {
            item = new BillingProduct();
            pendingSkus.clear();
        }

        MRGSPayLog.instance().sendToServer(pid);

        if(delegate.isPresent()){
            // The transaction is built from the product as it stands; the receipt is copied only
            // when the factory returns a BankTransaction.
            final MRGSBillingEntities.MRGSBankTransaction transaction =  PurchaseTransactionFactory.createTransaction(item);
            if(transaction instanceof BankTransaction) {
                BankTransaction bankTransaction = (BankTransaction) transaction;
                bankTransaction.setRawPurchaseResult(item.transactionReceipt);
            }
            MRGSError error = MRGSBillingError.MRGSBillingError(reason, pid);
            final BankPurchaseResult result = new BankPurchaseResult(item.getSku(), item, transaction, error, item.developerPayload);
            delegate.get().onReceiveFailedPurchase(result);
        }
        finishRestoreIfDone();
    }

    private void handleCancelledPurchase(BillingProduct productInfo)
    {
        MRGSLog.function();

        // productInfo comes from currentPurchase; the payload is read from payloadStorage, or
        // empty if none was stored for the SKU.
        if (productInfo != null) {
            BankTransaction cancelledTransaction = new BankTransaction();
            cancelledTransaction.setTransactionId(productInfo.transactionId);
            cancelledTransaction.setRawPurchaseResult(productInfo.transactionReceipt);
            BankPurchaseResult response = new BankPurchaseResult(productInfo.getSku(), productInfo, cancelledTransaction, payloadStorage.getPayload(productInfo.getSku()).orElse(""));
            // Cancellations always carry error code 0.
            response.error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            postResult(response);
        } else {
            final MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase but purchase item is empty");
            final MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult("", null, error, "");
            postResult(result);
        }
    }

    private void postResult(final MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        // Delivery runs through ExecutorUtils, the same way as validation results.
        ExecutorUtils.execute(() -> notifyCancelled(result));
    }

    private void notifyCancelled(final MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        if(delegate.isPresent()){
            delegate.get().onReceiveCancelledPurchase(result);
        }
    }

    /**
     * Sends the purchase to the server for validation, unless it is already pending.
     */
    private void verifyPurchaseOnServer(@NonNull final BillingProduct item, final String transactionId, final String originalJson,  final String signature, final long originalPurchaseTime) {
        // Skipping a SKU already pending stops double validation, for example when a restore lists
        // an item whose payment is still being checked.
        if (pendingSkus.contains(item.getSku())) return;

        MRGSPayLog.log(TAG,"verify purchase on server");

        final MRGSMap productParam = new MRGSMap();
        productParam.put("localizedDescription", item.description);
        productParam.put("localizedTitle", item.title);
        productParam.put("productIdentifier", item.sku);

        // Uses micros plus currency when both are usable. Example: "990000" with "USD" gives price
        // 0.99 and localeIdentifier USD. Otherwise, or if the micros fail to parse, the store's
        // formatted price string is sent.
        try {
            long priceMicros = Long.parseLong(item.getPriceMicros());
            String currency = item.getCurrency();
            if (priceMicros > 0 && !StringUtils.isEmpty(currency)) {
                productParam.put("price", priceMicros * 1e-06);
                productParam.put("localeIdentifier", currency);
            }
            else {
                productParam.put("price", item.price);
            }
        }
        catch (Throwable ignore) {
            productParam.put("price", item.price);
        }

        // Travels in SENDING_PARAMS as SAMSUNG_ITEM; getOriginalPurchaseTime later reads
        // originalPurchaseTime from the same path.
        final MRGSMap receiptParam = new MRGSMap();
        receiptParam.put("productId", item.sku);
        receiptParam.put("transaction_id", transactionId);
        receiptParam.put("price_amount_micros", item.getPriceMicros());
        receiptParam.put("price_currency_code", item.getCurrency());
        receiptParam.put("type", item.type);
        receiptParam.put("originalPurchaseTime", originalPurchaseTime);

        final MRGSMap params2Send = new MRGSMap();
        final MRGSMap getParams = new MRGSMap();
        getParams.put("action", "BankCheckReceipt");
        getParams.put("sq", item.sku);
        params2Send.put("GET", getParams);


        // This object is the one held in loadedProducts, so the ids stay on the loaded product for
        // later consumption and reporting.
        item.transactionId = transactionId;
        item.transactionReceipt = originalJson;

        final MRGSMap postParams = new MRGSMap();
        postParams.put("transactionReceipt", originalJson);
        // transactionIdentifier carries the SKU, while transactionId carries Samsung's payment id.
        postParams.put("transactionIdentifier", item.sku);
        postParams.put("transactionId", transactionId);
        postParams.put("product", productParam);
        postParams.put("platform", "Android");
        postParams.put("billing", "samsung");
        if (!StringUtils.isEmpty(item.developerPayload)) {
            postParams.put("developerPayload", item.developerPayload);
        }
        // signature is the verify URL from a payment; restores pass null, so the key is left out.
        if (StringUtils.isNotEmpty(signature)) {
            postParams.put("verifyUrl", signature);
        }
        params2Send.put("POST", postParams);

        final MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        sendingParams.put("SAMSUNG_ITEM", receiptParam);
        params2Send.put("SENDING_PARAMS", sendingParams);

        MRGSLog.vp("billing params2Send = " + params2Send);

        // Added just before sending, so any further call for this SKU is skipped until
        // requestSuccess or requestFail removes it.
        pendingSkus.add(item.getSku());
        MRGSTransferManager.send(params2Send);
        MRGSLog.d("Product info was send");
    }

    private void handlePaymentResult(final PurchaseVo purchaseVo, BillingProduct productInfo)
    {
        // A null purchase fails with reason 0; a missing payment id or purchase id fails with
        // reason 3, naming the SKU.
        if (purchaseVo == null) {
            final String failReason = "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'";
            requestFail(0,failReason, productInfo.sku, null);
            return;
        }

        final String paymentId = purchaseVo.getPaymentId();
        if(StringUtils.isEmpty(paymentId)) {
            final String failReason = "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'";
            requestFail(3,failReason, productInfo.sku, null);
            return;
        }

        final String originalJson  = purchaseVo.getPurchaseId();
        if(StringUtils.isEmpty(originalJson)) {
            final String failReason = "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'";
            requestFail(3,failReason, productInfo.sku, null);
            return;
        }

        verifyPurchaseOnServer(productInfo, paymentId, originalJson, purchaseVo.getVerifyUrl(), getPurchaseTime(purchaseVo));
    }

    private BillingProduct toBillingProduct(ProductVo vo) {
        final BillingProduct item = new BillingProduct();
        item.sku = vo.getItemId();
        item.title = vo.getItemName();
        item.description = vo.getItemDesc();
        item.price = vo.getItemPriceString();
        item.currency = vo.getCurrencyCode();
        // Rounding removes floating-point error. Example: price 0.99 gives 990000.0000000001
        // before rounding and "990000" after.
        item.priceMicros = String.valueOf(Math.round(vo.getItemPrice().doubleValue() * 1E06));
        // Only Samsung's "subscription" type maps to "subs"; every other type is stored as "cons".
        item.type = vo.getType().equals("subscription") ? "subs": "cons";
        return item;
    }

    private ArrayList<MRGSBillingProduct> convertProducts(ArrayList<ProductVo> products)
    {
        final ArrayList<MRGSBillingProduct> list = new ArrayList<>(products.size());
        // Cleared first, so products no longer returned by the store disappear. Where two products
        // share a SKU, the map keeps the later one while the list keeps both.
        loadedProducts.clear();
        for(ProductVo p : products){
            final BillingProduct item = toBillingProduct(p);
            loadedProducts.put(item.sku, item);
            list.add(item);
        }

        return list;
    }

    private long getPurchaseTime(@NonNull PurchaseVo vo) {
        return parseDate(vo.getPurchaseDate());
    }

    private long getPurchaseTime(@NonNull OwnedProductVo vo) {
        return parseDate(vo.getPurchaseDate());
    }

    /**
     * Parses in the device's default time zone and locale; a null or badly formed string returns 0
     * instead of throwing.
     */
    private long parseDate(String s) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return dateFormat.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private long getOriginalPurchaseTime(@NonNull MRGSMap map) {
        try {
            // Returns 0 when the path is missing, holds null or holds something other than a Long.
            return (Long) map.getFromPath("SENDING_PARAMS", "SAMSUNG_ITEM", "originalPurchaseTime");
        } catch (Exception e) { return 0; }
    }

}
