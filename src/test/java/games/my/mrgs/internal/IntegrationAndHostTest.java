package games.my.mrgs.internal;

import backend.MrgsBackend;

import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSIntegrationCheckResult.Status;
import games.my.mrgs.MRGService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class IntegrationAndHostTest extends MrgsTestBase {

    private MRGSIntegrationCheckResult check() throws InterruptedException {
        MRGSIntegrationCheckResult[] result = new MRGSIntegrationCheckResult[1];
        MRGService.getInstance().checkIntegration(r -> {
            assertTrue(onMainThread());
            result[0] = (MRGSIntegrationCheckResult) r;
        });
        await("integration report", () -> result[0] != null);
        return result[0];
    }

    /** Job 5: the report lists each loaded module and the server's verdict; setHost moves the endpoints. */
    @Test
    public void checkIntegrationReportsPerModuleAndSetHostMovesTheEndpoints() throws Exception {
        MRGSIntegrationCheckResult result = check();
        assertNotEquals(result.getMessage(), Status.FAILED, result.getStatus());
        assertTrue(result.getMessage(), result.getMessage().contains("module MRGSAnalyticsModule 6.38.4:11443"));
        assertTrue(result.getMessage(), result.getMessage().contains("integration of " + MrgsHost.APP_ID + " is valid"));

        // Another back end, where the project is registered for another app.
        MrgsBackend other = MrgsBackend.start(MrgsHost.APP_ID, MrgsHost.SECRET, "com.example.other");
        try {
            MRGService.getInstance().setHost(other.host());
            result = check();
            assertEquals(result.getMessage(), Status.FAILED, result.getStatus());
            assertTrue(result.getMessage(), result.getMessage().contains("is not registered for the project"));
            assertEquals(1, other.received("IntegrationCheck").size());
        } finally {
            MRGService.getInstance().setHost(backend.host());
            other.close();
        }
        int mark = backend.received.size();
        assertNotEquals(Status.FAILED, check().getStatus());
        assertEquals(1, since(mark, "IntegrationCheck").size());
    }

    /** An unreachable server fails the check once; the request is not kept for later. */
    @Test
    public void serverFailureFailsTheCheck() throws Exception {
        int mark = backend.received.size();
        backend.failNext("IntegrationCheck", 502, 502, 502, 502);
        MRGSIntegrationCheckResult[] result = new MRGSIntegrationCheckResult[1];
        MRGService.getInstance().checkIntegration(r -> result[0] = (MRGSIntegrationCheckResult) r);
        for (int attempt = 1; attempt <= 3; attempt++) {
            final int n = attempt;
            await("attempt " + n, () -> since(mark, "IntegrationCheck").size() == n);
            cutRetryWait();
        }
        await("report", () -> result[0] != null);
        assertEquals(Status.FAILED, result[0].getStatus());
        assertTrue(result[0].getMessage(), result[0].getMessage().contains("couldn't check"));
        ((MRGServiceImpl) MRGService.getInstance()).sendCookies(new String[]{"after=check"});
        await("next pass", () -> !since(mark, "mmCookieSend").isEmpty());
        assertEquals(4, since(mark, "IntegrationCheck").size());
    }

    /** setHost: the scheme is dropped, and the API host gets "-api" before the first dot. */
    @Test
    public void customHostNamesTheApiHost() {
        ApiEndpoints endpoints = new ApiEndpoints();
        endpoints.setHost("https://play.tacticool.test");
        assertEquals("https://play.tacticool.test/", endpoints.getBaseUrl());
        assertEquals("https://play-api.tacticool.test/api/42/config", endpoints.getConfigUrl("42"));
        endpoints.setHost("localhost:8443");
        assertEquals("https://localhost:8443/api/42/config", endpoints.getConfigUrl("42"));
    }
}
