package games.my.mrgs.internal;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import backend.MrgsBackend;

import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;
import com.britebex.tacticool.androidtacticoolhelper.PlayServicesHost;
import com.britebex.tacticool.androidtacticoolhelper.TacticoolTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * MRGService started as the launcher starts it (once per process, as in the game), against the
 * back-end stand-in. Each test brings the app to the foreground with an activity and leaves it in
 * the background.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MrgsTestBase {
    protected Application app;
    protected MrgsBackend backend;
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ActivityController<?>> stopped = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MrgsHost.startProviders(app);
        backend = MrgsHost.backend(app);
        MrgsHost.start(app);
    }

    @After
    public void toBackground() {
        for (ActivityController<?> c : activities) {
            if (!stopped.contains(c)) {
                c.pause().stop();
            }
            c.destroy();
        }
    }

    /** Brings the app to the foreground. */
    protected ActivityController<TacticoolTestActivity> foreground() {
        ActivityController<TacticoolTestActivity> c = Robolectric.buildActivity(TacticoolTestActivity.class).setup();
        activities.add(c);
        return c;
    }

    /** Sends the app to the background. */
    protected void background(ActivityController<?> c) {
        c.pause().stop();
        stopped.add(c);
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out waiting for " + what, MrgsHost.await(condition, 15000));
    }

    /** The requests of an action that arrived after the given count of all requests. */
    protected List<MrgsBackend.Received> since(int mark, String action) {
        List<MrgsBackend.Received> list = new ArrayList<>();
        for (int i = mark; i < backend.received.size(); i++) {
            MrgsBackend.Received r = backend.received.get(i);
            if (action.equals(r.action)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Cuts RetryInterceptor's wait short: the upload thread is interrupted, which its sleep allows. */
    protected static void cutRetryWait() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("MRGSTransferManagerThreadV2".equals(t.getName())) {
                t.interrupt();
            }
        }
    }

    protected static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The first button in a view tree, depth first. */
    protected static View button(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = child instanceof Button ? child : child instanceof ViewGroup ? button((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
