package games.my.mrgs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import games.my.mrgs.internal.MRGSShareActivityProxy;
import games.my.mrgs.internal.MRGSShareBroadcastReceiver;
import games.my.mrgs.internal.MrgsTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.AppInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MRGSShareTest extends MrgsTestBase {
    /** The game's share options (the SDK leaves their form to the game). */
    static final class Invite extends MRGSShareOptions {
        @Override public String getTitle() { return "Invite a friend"; }
        @Override public String getDescription() { return "Tacticool"; }
        @Override public String getMessage() { return "Join my squad"; }
        @Override public List<String> getUrls() { return Arrays.asList("https://tacticool.example/invite/42"); }
        @Override public List<String> getHashtags() { return Arrays.asList("tacticool", "#squad"); }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) { }
    }

    private final List<String> results = new ArrayList<>();
    private ActivityController<MRGSShareActivityProxy> proxyController;
    private MRGSShareActivityProxy proxy;

    /** The finished proxy goes away as the system would take it. */
    @After
    public void closeProxy() {
        if (proxyController != null) {
            proxyController.pause().stop().destroy();
        }
    }

    /** The game shares from its activity; returns the chooser request the proxy made. */
    private ShadowActivity.IntentForResult share() {
        Activity game = foreground().get();
        AppInfo.getInstance().share(game, new Invite(), (result, error) -> results.add(result + " " + error));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(MRGSShareActivityProxy.class.getName(), started.getComponent().getClassName());
        proxyController = Robolectric.buildActivity(MRGSShareActivityProxy.class, started).setup();
        proxy = proxyController.get();
        return shadowOf(proxy).getNextStartedActivityForResult();
    }

    @Test
    public void aPickedTargetReachesTheCallerOnceAsShared() throws Exception {
        ShadowActivity.IntentForResult chooser = share();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(4342, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join my squad\nhttps://tacticool.example/invite/42\n#tacticool #squad", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invite a friend", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));

        // The user picks an app: the chooser fires the sender it was given, then the app returns.
        PendingIntent picked = PendingIntent.getBroadcast(proxy, 5743,
                new Intent(proxy, MRGSShareBroadcastReceiver.class).setAction(Intent.ACTION_SEND_MULTIPLE),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        picked.send(proxy, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("org.telegram.messenger", "org.telegram.ui.LaunchActivity")));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(proxy).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

        assertTrue(proxy.isFinishing());
        assertEquals(Arrays.asList("MRGSShareResult{status=SHARED, chosenTarget='org.telegram.messenger/org.telegram.ui.LaunchActivity'} null"), results);
    }

    @Test
    public void aDismissedChooserReachesTheCallerOnceAsNotShared() {
        ShadowActivity.IntentForResult chooser = share();
        shadowOf(proxy).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // A late broadcast finds no listener.
        new MRGSShareBroadcastReceiver().onReceive(proxy, new Intent());

        assertTrue(proxy.isFinishing());
        assertEquals(Arrays.asList("MRGSShareResult{status=NOT_SHARED, chosenTarget='null'} null"), results);
    }
}
