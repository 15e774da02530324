package games.my.mrgs.internal;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import backend.MrgsBackend;

import com.appsflyer.AppsFlyerLib;
import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGService;

import org.json.JSONObject;
import org.junit.Test;

import server.AppInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MRGServiceStartTest extends MrgsTestBase {

    /** Job 1: started from MRGService.xml, the SDK loads the modules present and sends applicationRun. */
    @Test
    public void startsLoadsModulesAndSendsApplicationRun() throws Exception {
        assertTrue(MRGService.getInstance().isInitialized());
        assertEquals(MrgsHost.APP_ID, AppInfo.getInstance().getAppId());
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        assertNotNull("the analytics module in the build was loaded", service.getUserStorage());

        int mark = backend.received.size();
        foreground();
        await("applicationRun", () -> !since(mark, "applicationRun").isEmpty());
        MrgsBackend.Received run = since(mark, "applicationRun").get(0);
        assertEquals(200, run.status);
        JSONObject post = run.json().getJSONObject("POST");
        assertEquals(app.getPackageName(), post.getJSONObject("application").getString("applicationBundleIdentifier"));
        assertFalse(post.getString("openUDID").isEmpty());
        await("the module's app start", () -> AppsFlyerLib.getInstance().sessions > 0);
        assertFalse(service.getIdentifier2().isEmpty());
    }

    /** A second service call is refused: its params are ignored and the integration report says so. */
    @Test
    public void secondServiceCallIsRefused() throws Exception {
        MRGService.service(app, "other-app", "other-secret", null);
        assertEquals(MrgsHost.APP_ID, AppInfo.getInstance().getAppId());
        Object[] report = new Object[1];
        MRGService.getInstance().checkIntegration(result -> report[0] = result);
        await("integration report", () -> report[0] != null);
        MRGSIntegrationCheckResult result = (MRGSIntegrationCheckResult) report[0];
        assertEquals(result.getMessage(), MRGSIntegrationCheckResult.Status.WARNING, result.getStatus());
        assertTrue(result.getMessage(), result.getMessage().contains("initCalledTwice: true"));
    }

    /** Without assets/MRGService.xml, service(context, id, secret, delegate) fails with the code's message. */
    @Test
    public void missingConfigFileGivesTheError() {
        ContextWrapper noAssets = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        try {
            MRGService.service(noAssets, MrgsHost.APP_ID, MrgsHost.SECRET, null);
            fail("no error");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Couldn't read MRGService.xml config!"));
        }
    }
}
