package games.my.mrgs.billing;

import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;

import games.my.mrgs.MRGSModule;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MrgsTestBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The billing of a store build: MRGService started as the launcher starts it, then the backend
 * that BillingFactory picks for a game whose params name the store's platform; a delegate records
 * what the game is told.
 */
public abstract class StoreBillingTestBase extends MrgsTestBase {
    protected final Recorder delegate = new Recorder();
    private MRGSBilling startedBase;

    /** The process's own backend (the one its start chose) comes back for the next test. */
    @org.junit.After
    public void restoreBackend() {
        if (startedBase != null) {
            ((BillingWrapper) MRGSBilling.getInstance()).setBase(startedBase);
        }
    }

    /** The billing backend of a game built for the platform, with the given module params. */
    protected MRGSBilling start(MRGSPlatform platform, MRGSModule... moduleParams) throws Exception {
        BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        if (startedBase == null) {
            startedBase = wrapper.getBase();
        }
        MRGServiceParams params = MRGServiceParams.init(MrgsHost.APP_ID, MrgsHost.SECRET, platform);
        wrapper.setBase(BillingFactory.create(app, params, moduleParams.length > 0 ? (MRGSSamsungBillingParams) moduleParams[0] : null));
        wrapper.startConnection();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        return billing;
    }

    protected static MRGSBillingEntities.MRGSBankProductsRequest request(String type, String... skus) {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add(java.util.Arrays.asList(skus), type);
        return request;
    }

    /** The game asks for products of a type, and the store's answer arrives. */
    protected void loadProducts(String type, String... skus) throws InterruptedException {
        MRGSBilling.getInstance().requestProductsInfo(request(type, skus));
        await("the products", () -> !delegate.products.isEmpty());
    }

    /** What the game is told. */
    public static final class Recorder implements MRGSBillingDelegate {
        public final List<MRGSBillingEntities.MRGSBankProductsResponse> products = new CopyOnWriteArrayList<>();
        public final List<MRGSBillingEntities.MRGSBankProductsResponse> productErrors = new CopyOnWriteArrayList<>();
        public final List<MRGSBillingEntities.MRGSBankPurchaseResult> succeeded = new CopyOnWriteArrayList<>();
        public final List<MRGSBillingEntities.MRGSBankPurchaseResult> failed = new CopyOnWriteArrayList<>();
        public final List<MRGSBillingEntities.MRGSBankPurchaseResult> cancelled = new CopyOnWriteArrayList<>();
        public final List<MRGSBillingEntities.MRGSBankPurchaseResult> pending = new CopyOnWriteArrayList<>();
        public final AtomicInteger restores = new AtomicInteger();

        @Override public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse r) { products.add(r); }
        @Override public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse r) { productErrors.add(r); }
        @Override public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { succeeded.add(r); }
        @Override public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { failed.add(r); }
        @Override public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { cancelled.add(r); }
        @Override public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { pending.add(r); }
        @Override public void onTransactionsRestoreCompleted() { restores.incrementAndGet(); }
    }
}
