package games.my.mrgs.gdpr;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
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
import games.my.mrgs.internal.MrgsTestBase;

import org.junit.Before;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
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
        MRGSGDPR.getInstance().setup(app, MrgsHost.APP_ID, MrgsHost.SECRET);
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
}
