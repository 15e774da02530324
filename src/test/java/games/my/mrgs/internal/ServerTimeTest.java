package games.my.mrgs.internal;

import games.my.mrgs.MRGService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ServerTimeTest extends MrgsTestBase {

    /** Job 4: the server's clock, read from its replies, and the other state getters. */
    @Test
    public void serverTimeFollowsTheRepliesAndGettersFollowTheApp() throws Exception {
        MRGService service = MRGService.getInstance();
        backend.setClockOffset(3 * 3600);
        try {
            ActivityController<?> activity = foreground();
            assertTrue(service.isAppActive());
            assertSame(activity.get(), service.getCurrentActivity());
            ((MRGServiceImpl) service).sendCookies(new String[]{"clock=1"});
            await("server time from a reply", () -> Math.abs(service.getServerTime() - backend.now()) <= 2);
            assertTrue(service.getServerTime() - System.currentTimeMillis() / 1000 > 3 * 3600 - 5);

            background(activity);
            assertFalse(service.isAppActive());
        } finally {
            backend.setClockOffset(0);
        }
        assertTrue(service.isInitialized());
        assertFalse(service.isTestDevice());
        assertFalse(service.isCrashReportEnabled());
    }

    /** A drift within a second keeps the stored offset (no churn from request latency). */
    @Test
    public void smallDriftKeepsTheOffset() {
        ServerTimeDelta delta = ServerTimeDelta.getInstance(app);
        long now = System.currentTimeMillis() / 1000;
        delta.saveServerTime(now + 1000);
        long before = delta.getServerTime();
        delta.saveServerTime(now + 1000 + 1);
        assertEquals(before, delta.getServerTime());
        delta.saveServerTime(now + 5000);
        assertTrue(Math.abs(delta.getServerTime() - (now + 5000)) <= 1);
    }
}
