package games.my.mrgs.internal;

import android.content.Intent;
import android.util.Base64;

import backend.MrgsBackend;

import app.device.RequestMapper;
import app.tornerio.config.ConfigManager;
import app.tornerio.config.ConfigProvider;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.Request;
import games.my.mrgs.internal.api.RequestStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import storage.FileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MRGSTransferManagerTest extends MrgsTestBase {
    private final List<String> finished = new CopyOnWriteArrayList<>();
    private final List<String> failed = new CopyOnWriteArrayList<>();

    private final MRGSTransferManager.UploadCallback listener = new MRGSTransferManager.UploadCallback() {
        @Override
        public void uploadFinished(String result, MRGSMap params) {
            finished.add(result);
        }

        @Override
        public void uploadFailed(MRGSMap params, String error, MRGSMap allData) {
            failed.add(error);
        }
    };

    private MRGServiceImpl service() {
        return (MRGServiceImpl) MRGService.getInstance();
    }

    /** Job 2: actions reach the server, replies go to the listeners of their action, config is stored. */
    @Test
    public void actionsReachTheServerAndRepliesAreDispatchedByAction() throws Exception {
        service().addUploadListener("mmCookieSend", listener);
        try {
            int mark = backend.received.size();
            service().sendCookies(new String[]{"session=1", "lang=ru"});
            await("mmCookieSend reply", () -> finished.size() == 1);
            JSONObject sent = since(mark, "mmCookieSend").get(0).json();
            assertEquals("lang=ru", sent.getJSONObject("POST").getJSONObject("cookie").getString("1"));
            assertTrue(sent.getJSONObject("SENDING_PARAMS").getBoolean("SECURE"));
            assertEquals(2, new JSONObject(finished.get(0)).getJSONObject("response").getInt("stored"));
        } finally {
            service().removeUploadListener("mmCookieSend", listener);
        }

        backend.setRemoteConfig(new JSONObject().put("platformTitle", "tacticool-" + System.nanoTime()));
        ((ConfigManager) ConfigProvider.getInstance()).applySendingEnabled();
        await("config reply", () -> ConfigProvider.getInstance().getConfig() != null
                && ConfigProvider.getInstance().getConfig().getOriginalJson().contains("tacticool-"));
        // setConfig stores the file under the manager's lock, after the config is visible
        synchronized (ConfigProvider.getInstance()) {
        }
        String stored = ConfigProvider.getInstance().getConfig().getOriginalJson();
        File file = new File(FileStorage.getDirectory() + "mrgs.remote_config.ini");
        assertTrue(file.exists());
        byte[] plain = MRGSUtils.decrypt(Base64.decode(FileStorage.readBytes(file), Base64.DEFAULT), new byte[0]);
        assertEquals(stored, new String(plain, "UTF-8"));
    }

    /** RetryInterceptor: a 500 is tried again, the retry names the failed attempt and its reason. */
    @Test
    public void failedAttemptIsRetriedWithItsIdentifier() throws Exception {
        backend.failNext("mmCookieSend", 500);
        service().addUploadListener("mmCookieSend", listener);
        try {
            int mark = backend.received.size();
            service().sendCookies(new String[]{"retry=1"});
            await("first attempt", () -> since(mark, "mmCookieSend").size() == 1);
            cutRetryWait();
            await("reply to the retry", () -> finished.size() == 1);
            List<MrgsBackend.Received> attempts = since(mark, "mmCookieSend");
            assertEquals(2, attempts.size());
            assertEquals(500, attempts.get(0).status);
            assertEquals(attempts.get(0).headers.get("mrgs-request-unique-id"),
                    attempts.get(1).headers.get("mrgs-previous-request-identifier"));
            assertTrue(attempts.get(1).headers.get("mrgs-previous-request-fail-reason").startsWith("code: 500"));
            assertTrue(failed.isEmpty());
        } finally {
            service().removeUploadListener("mmCookieSend", listener);
        }
    }

    /**
     * 400 is final: no retry, the failure reaches the listener and the request is dropped. A 5xx
     * that outlasts the retries stays buffered and goes out with the next pass.
     */
    @Test
    public void finalCodesAreDroppedOtherFailuresStayBuffered() throws Exception {
        service().addUploadListener("mmCookieSend", listener);
        try {
            int mark = backend.received.size();
            backend.failNext("mmCookieSend", 400);
            service().sendCookies(new String[]{"final=400"});
            await("failure of the 400", () -> failed.size() == 1);
            assertTrue(failed.get(0), failed.get(0).contains("ResponseCode = 400"));

            backend.failNext("mmCookieSend", 503, 503, 503, 503);
            service().sendCookies(new String[]{"buffered=503"});
            for (int attempt = 1; attempt <= 3; attempt++) {
                final int n = attempt + 1;
                await("attempt " + n, () -> since(mark, "mmCookieSend").size() == n);
                cutRetryWait();
            }
            await("failure after the retries", () -> failed.size() == 2);
            service().sendCookies(new String[]{"next=1"});
            await("buffered request sent again", () -> finished.size() == 2);

            int withFinal = 0;
            int withBuffered = 0;
            for (MrgsBackend.Received r : since(mark, "mmCookieSend")) {
                withFinal += r.body.contains("final=400") ? 1 : 0;
                withBuffered += r.body.contains("buffered=503") ? 1 : 0;
            }
            assertEquals("the 400 is sent once", 1, withFinal);
            assertEquals("four attempts, then the buffered copy", 5, withBuffered);
        } finally {
            service().removeUploadListener("mmCookieSend", listener);
        }
    }

    /** Going to the background writes the unsent requests, encrypted, to the buffer file. */
    @Test
    public void unsentRequestsAreStoredOnBackground() throws Exception {
        service().addUploadListener("mmCookieSend", listener);
        try {
            int mark = backend.received.size();
            ActivityController<?> activity = foreground();
            backend.failNext("mmCookieSend", 503, 503, 503, 503);
            service().sendCookies(new String[]{"persist=1"});
            for (int attempt = 1; attempt <= 3; attempt++) {
                final int n = attempt;
                await("attempt " + n, () -> since(mark, "mmCookieSend").size() == n);
                cutRetryWait();
            }
            await("failure after the retries", () -> failed.size() == 1);
            background(activity);
            await("stored request", () -> {
                for (Object r : new RequestStore().loadRequests()) {
                    if (RequestMapper.toMap((Request) r).toString().contains("persist=1")) {
                        return true;
                    }
                }
                return false;
            });
            byte[] file = FileStorage.readBytes(FileStorage.getDirectory() + "request_buf.buf");
            assertFalse(new String(file, "ISO-8859-1").contains("persist=1"));
        } finally {
            service().sendCookies(new String[]{"flush=1"});
            await("buffer sent", () -> finished.size() == 2);
            service().removeUploadListener("mmCookieSend", listener);
        }
    }

    /** The install referrer is sent as Tracking; the OK reply removes it, so it isn't sent twice. */
    @Test
    public void referralParamsAreSentUntilTheServerConfirms() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=ads&utm_campaign=spring"));
        await("referrer received", () -> !games.my.mrgs.MRGSBroadcastReceiver.retrieveReferralParams().isEmpty());
        int mark = backend.received.size();
        assertTrue(service().sendReferralParams());
        await("Tracking confirmed", () -> MRGSUtils.getBoolean("MRGSIsRefferChecked", false));
        JSONObject tracking = since(mark, "Tracking").get(0).json().getJSONObject("POST").getJSONObject("tracking");
        assertEquals("spring", tracking.getString("utm_campaign"));
        assertFalse(service().sendReferralParams());
    }

    /**
     * A test device (as the server marks it) turns debug logging on; going to the background
     * uploads the log as LogToServer.
     */
    @Test
    public void testDeviceLogIsUploadedOnBackground() throws Exception {
        String[] udid = new String[1];
        MRGSDevice.getInstance().getOpenUDID(id -> udid[0] = id);
        await("OpenUDID", () -> udid[0] != null);
        backend.addTestDevice(udid[0]);
        int mark = backend.received.size();
        ActivityController<?> activity = foreground();
        await("applicationRun", () -> !since(mark, "applicationRun").isEmpty());
        await("test mode", () -> MRGService.getInstance().isDebuggable());
        background(activity);
        await("LogToServer", () -> !since(mark, "LogToServer").isEmpty());
        String log = since(mark, "LogToServer").get(0).json().getJSONObject("POST").getString("log");
        assertTrue(log, log.contains("App is closing"));
    }
}
