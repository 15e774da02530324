package games.my.mrgs.gdpr;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import backend.ConsentApi;

import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.age.gate.MRGSAgeGate;
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus;
import games.my.mrgs.age.gate.MRGSAgeRangeResponse;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.MRGSCOPPAUserUnderage;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity;
import games.my.mrgs.internal.bus.CoreDelegates;
import games.my.mrgs.internal.bus.data.ConsentStatus;
import games.my.mrgs.ump.MRGSUmp;
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings;
import games.my.mrgs.ump.MRGSUmpListener;
import games.my.mrgs.ump.MRGSUmpSetupParams;
import games.my.mrgs.internal.MrgsTestBase;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import io.didomi.sdk.Didomi;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The consent jobs through their facades, for a user in California: the back end's compliance
 * puts the user under COPPA and CCPA, not GDPR.
 */
public class ConsentTest extends MrgsTestBase {
    private static final long AGREEMENT_DATE = 1_700_000_000L;

    @Before
    public void californian() throws Exception {
        backend.putGeoIp("127.0.0.1", "US", "CA", "Los Angeles");
        backend.consent.setAgreement(3, AGREEMENT_DATE, "", 0);
        backend.consent.setShowUmp(true);
        MRGSGDPR.getInstance().setup(app, MrgsHost.APP_ID, MrgsHost.SECRET);
    }

    /** The consent modules' outcome is process-wide; other tests start without it. */
    @After
    public void forgetConsentStatus() {
        CoreDelegates.consentStatuses.resetReplayCache();
    }

    /** A page link tapped in the dialog's WebView; the clients hand it on after 128 ms. */
    private static void tap(DialogFragment dialog, String url) {
        WebView webView = findWebView(dialog);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static WebView findWebView(DialogFragment dialog) {
        android.view.View root = dialog.getView();
        return root instanceof WebView ? (WebView) root : findIn(root);
    }

    private static WebView findIn(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findIn(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String page(DialogFragment dialog) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(findWebView(dialog)).getLastLoadDataWithBaseURL();
        return data != null ? data.data : "";
    }

    private DialogFragment dialog(Activity activity, String tag) throws InterruptedException {
        await("dialog " + tag, () -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView() != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** GDPR job: compliance fetched, should-show decided, the agreement page accepted and stored. */
    @Test
    public void agreementIsShownAcceptedAndStored() throws Exception {
        Activity activity = foreground().get();
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        AtomicReference<MRGSGDPRShowReason> reason = new AtomicReference<>();
        gdpr.onlyEU(true);
        gdpr.shouldShowAgreement(activity, (r, agreement) -> reason.set(r));
        await("should-show", () -> reason.get() != null);
        assertEquals("outside the EU nothing is due", MRGSGDPRShowReason.NONE, reason.get());

        gdpr.onlyEU(false);
        AtomicReference<MRGSGDPRAgreement> due = new AtomicReference<>();
        gdpr.shouldShowAgreement(activity, (r, agreement) -> due.set(agreement));
        await("should-show everywhere", () -> due.get() != null);
        assertEquals(3, due.get().getVersion());
        assertEquals(AGREEMENT_DATE, due.get().getDate());

        AtomicReference<MRGSGDRPShowResult> result = new AtomicReference<>();
        AtomicReference<MRGSError> error = new AtomicReference<>();
        gdpr.showAgreement(activity, new MRGSGDPRShowParams(), (r, e) -> {
            result.set(r);
            error.set(e);
        });
        DialogFragment dialog = dialog(activity, "MRGSGDPR");
        assertTrue(page(dialog).contains("User agreement"));
        assertTrue(page(dialog).contains("appId=" + MrgsHost.APP_ID));
        tap(dialog, "about:blank?checkboxContact=on");
        assertNull("nothing is agreed without the agreement's box", result.get());
        tap(dialog, "about:blank?checkboxAgree=on&checkboxContact=on");
        await("show result", () -> result.get() != null || error.get() != null);

        assertNull(error.get());
        assertEquals(MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED, result.get().getReason());
        MRGSGDPRAcceptedAgreement accepted = gdpr.getAcceptedAgreement(activity);
        assertEquals(3, accepted.getVersion());
        assertTrue(accepted.isAdvertisingAccepted());
        assertEquals(AGREEMENT_DATE, gdpr.getAgreementTime(activity));
        assertTrue(gdpr.shouldShowCCPAButton(activity));
        assertFalse(backend.received("/pub/projectComplianceInfo.php").isEmpty());
    }

    /** GDPR job with advertising: the page with the advertising choice is shown, and the choice is stored. */
    @Test
    public void advertisingPageStoresTheAdvertisingChoice() throws Exception {
        Activity activity = foreground().get();
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        gdpr.onlyEU(false);
        MRGSGDPRShowParams params = new MRGSGDPRShowParams();
        params.withAdvertising(true);
        AtomicReference<MRGSGDRPShowResult> result = new AtomicReference<>();
        gdpr.showAgreement(activity, params, (r, e) -> result.set(r));
        DialogFragment dialog = dialog(activity, "MRGSGDPR");
        assertTrue(page(dialog).contains("name=\"checkboxContact\""));
        tap(dialog, "about:blank?checkboxAgree=on&checkboxContact=on");
        await("show result", () -> result.get() != null);
        assertTrue(gdpr.getAcceptedAgreement(activity).isAdvertisingAccepted());
    }

    /** COPPA job: age check declined, a parent's e-mail sent, the parent's consent checked. */
    @Test
    public void parentConsentCompletesTheCoppaFlow() throws Exception {
        Activity activity = foreground().get();
        MRGSCOPPA coppa = MRGSCOPPA.getInstance();
        AtomicReference<MRGSCOPPAShowResult> result = new AtomicReference<>();
        coppa.showCoppaFlowIfNeed(activity, (r, e) -> result.set(r));
        DialogFragment dialog = dialog(activity, "MRGSCoppaDialog");
        assertTrue(page(dialog).contains("Are you 13 or older?"));

        tap(dialog, "mrgscoppa://child");
        assertTrue(page(dialog).contains("Parent's e-mail"));
        tap(dialog, "mrgscoppa://email?address=parent%40example.com");
        await("code sent", () -> page(dialog).contains("My parent agreed"));
        ConsentApi.ParentMail mail = backend.consent.mails.get(backend.consent.mails.size() - 1);
        assertEquals("parent@example.com", mail.email);
        assertEquals("US", mail.country);

        backend.consent.parentAnswers("parent@example.com", true);
        tap(dialog, "mrgscoppa://check");
        await("COPPA result", () -> result.get() != null);

        assertEquals(MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED, result.get().getResultReason());
        assertEquals(MRGSCOPPAUserUnderage.TRUE, coppa.isUnderage(activity));
        assertFalse(MRGSGDPR.getInstance().getAcceptedAgreement(activity).isAdvertisingAccepted());
    }

    /** The age gate's sandbox app on the device: a verified adult (18-120) on Google Play. */
    public static final class AgeSandbox extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"responseStatus", "userStatus", "installId",
                    "ageLower", "ageUpper", "mostRecentApprovalDate"});
            if ("google".equals(uri.getQueryParameter("platform"))) {
                cursor.addRow(new Object[]{"NO_ERROR", "VERIFIED", "install-1", 18, 120, "2025-03-01T10:00:00.000Z"});
            } else {
                cursor.addRow(new Object[]{"PLAY_STORE_NOT_FOUND", null, null, null, null, null});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Age gate job: the range from the platform's source, the legal status kept, the events uploaded. */
    @Test
    public void ageRangeIsRequestedStoredAndReported() throws Exception {
        Robolectric.setupContentProvider(AgeSandbox.class, "mrgs_app_age_gate_sandbox");
        MRGSAgeGate gate = MRGSAgeGate.getInstance(MRGSPlatform.ANDROID);
        gate.setUp(app, MrgsHost.APP_ID, MrgsHost.SECRET);
        gate.getConfig().setRequestAgeRangeTimeoutSeconds(5);
        AtomicReference<MRGSAgeRangeResponse> response = new AtomicReference<>();
        AtomicReference<MRGSError> error = new AtomicReference<>();
        gate.requestAgeRange(app, (r, e) -> {
            response.set(r);
            error.set(e);
        });
        await("age range", () -> response.get() != null || error.get() != null);

        assertNull(error.get());
        assertEquals(MRGSAgeRangeLegalStatus.VERIFIED, response.get().getUserLegalStatus());
        assertEquals(Integer.valueOf(18), response.get().getAgeLower());
        assertEquals("install-1", response.get().getInstallId());
        assertEquals("verified", new JSONObject(MRGSUtils.getLegalStatus()).getString("status"));
        await("events uploaded", () -> backend.consent.metricEvents.stream().anyMatch(e -> e.optInt("eventNumber") == 100)
                && backend.consent.metricEvents.stream().anyMatch(e -> e.optInt("eventNumber") == 0));

        AtomicReference<MRGSError> amazon = new AtomicReference<>();
        MRGSAgeGate.getInstance(MRGSPlatform.AMAZON).requestAgeRange(app, (r, e) -> amazon.set(e));
        await("Amazon's answer", () -> amazon.get() != null);
        assertEquals(-2, amazon.get().getErrorCode());
    }

    /** Didomi job: set up with the country check, the notice through the proxy activity, the choice answering the queries. */
    @Test
    public void didomiNoticeCollectsTheUsersChoice() throws Exception {
        Activity activity = foreground().get();
        ActivityController<ProxyNoticeActivity> proxy;
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            backend.putGeoIp("127.0.0.1", "DE", "BE", "Berlin");
            MRGSDidomi didomi = MRGSDidomi.getInstance();
            didomi.setCheckCountryBeforeInit(true);
            didomi.setInitTimeout(10);
            didomi.setup(app, "didomi-api-key");
            await("Didomi ready", () -> Didomi.getInstance().isReady());
            assertTrue(didomi.isConsentRequired());
            assertTrue(didomi.shouldUserStatusBeCollected());
            assertFalse(didomi.hasAcceptedAdvertising());

            didomi.showNotice(activity);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ProxyNoticeActivity.class.getName(), started.getComponent().getClassName());
            proxy = Robolectric.buildActivity(ProxyNoticeActivity.class, started).setup();
            await("notice", () -> Didomi.getInstance().isNoticeVisible());

            Didomi.getInstance().setUserAgreeToAll();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(proxy.get().isFinishing());
            assertTrue(didomi.hasAcceptedAgreement());
            assertTrue(didomi.hasAcceptedPersonalizedAdvertising());
            assertFalse(didomi.shouldUserStatusBeCollected());
            assertEquals(ConsentStatus.FINISHED, CoreDelegates.consentStatuses.getReplayCache().get(0));
        } finally {
            Locale.setDefault(device);
        }
        proxy.pause().stop().destroy();
    }

    /** UMP job: set up with the country check, the consent form answered, the queries answered from it. */
    @Test
    public void umpFormCollectsConsent() throws Exception {
        Activity activity = foreground().get();
        MRGSUmp ump = MRGSUmp.getInstance();
        AtomicReference<Boolean> ready = new AtomicReference<>(false);
        AtomicReference<Boolean> received = new AtomicReference<>(false);
        ump.setOnUmpListener(new MRGSUmpListener() {
            @Override
            public void onReady() {
                ready.set(true);
            }

            @Override
            public void onConsentStatusReceived() {
                received.set(true);
            }
        });
        ump.setup(activity, MRGSUmpSetupParams.newBuilder()
                .setCheckCountryBeforeInit(true)
                .setInitTimeout(10)
                .setConsentDebugSettings(MRGSUmpConsentDebugSettings.newBuilder(activity)
                        .addTestDeviceHashedId("TEST-DEVICE-HASH").setDebugGeography(1).build())
                .build());
        await("UMP ready", ready::get);
        assertTrue(ump.shouldUserStatusBeCollected());
        assertTrue(ump.isPrivacyOptionsRequired());
        assertFalse(ump.hasAcceptedAgreement());

        AtomicReference<Boolean> dismissed = new AtomicReference<>(false);
        ump.showNotice(activity, error -> dismissed.set(error == null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("form dismissed", dismissed::get);

        assertTrue(received.get());
        assertTrue(ump.hasAcceptedAgreement());
        assertTrue(ump.hasAcceptedPersonalizedAdvertising());
        assertFalse(ump.shouldUserStatusBeCollected());
        assertEquals(ConsentStatus.FINISHED, CoreDelegates.consentStatuses.getReplayCache().get(0));
    }

    /**
     * UMP's country check, which sends the app's version: a user outside the TCF countries is
     * skipped. On a device UMP's own request goes over the network; here its answer waits for the
     * main thread's next turn, which the test holds until the check is done.
     */
    @Test
    public void umpSkipsAUserOutsideTheTcfCountries() throws Exception {
        Activity activity = foreground().get();
        backend.consent.setShowUmp(false);
        // Compliance stored by the GDPR module would answer instead of the check: let its fetch end, then drop it.
        AtomicReference<MRGSGDPRShowReason> reason = new AtomicReference<>();
        MRGSGDPR.getInstance().shouldShowAgreement(activity, (r, agreement) -> reason.set(r));
        await("compliance", () -> reason.get() != null);
        MRGSGDPR.getInstance().resetModule(app);

        MRGSUmp ump = MRGSUmp.getInstance();
        ump.reset();
        AtomicReference<MRGSUmp.InitializationSkipReason> skipped = new AtomicReference<>();
        ump.setOnUmpListener(new MRGSUmpListener() {
            @Override
            public void onConsentStatusReceived() {
            }

            @Override
            public void onInitializationSkipped(MRGSUmp.InitializationSkipReason skipReason) {
                skipped.set(skipReason);
            }
        });
        ump.setup(activity, MRGSUmpSetupParams.newBuilder().setCheckCountryBeforeInit(true).build());
        // Waits without serving the main thread until the check has reported its outcome.
        long deadline = System.currentTimeMillis() + 15000;
        while (CoreDelegates.consentStatuses.getReplayCache().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        await("the skip", () -> skipped.get() != null);
        assertEquals(MRGSUmp.InitializationSkipReason.NOT_TCF_COUNTRY, skipped.get());
        ump.reset();
    }
}
