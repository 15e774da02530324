package games.my.mrgs;

import android.content.ContentProvider;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import backend.MrgsBackend;

import com.britebex.tacticool.androidtacticoolhelper.PlayServicesHost;
import com.britebex.tacticool.androidtacticoolhelper.TacticoolActivity;

import games.my.mrgs.internal.DeviceGraphicsInfo;
import games.my.mrgs.internal.MRGSDeviceImpl;
import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.internal.identifier.OpenUdidManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import storage.PreferenceStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = PlayServicesHost.ShadowGoogleApiAvailabilityLight.class)
public class MRGSDeviceTest extends MrgsTestBase {
    private static final String GAID = "6f1c4e0a-3b2d-4c8e-9f7a-1d2e3f4a5b6c";
    private static final String NO_GAID = "00000000-0000-0000-0000-000000000000";

    private final MRGSDevice device = MRGSDevice.getInstance();

    /** A device id is kept per process; each test starts as a fresh install. */
    @Before
    public void freshInstall() throws Exception {
        openUdid(); // the lookups of the start (the analytics module asks for the id) finish first
        PreferenceStorage.getPreferences("open_udid_cache").edit().clear().commit();
        for (Object[] cache : new Object[][]{{OpenUdidManager.class, "udid", OpenUdidManager.getInstance()},
                {MRGSDeviceImpl.class, "openUDID", device}}) {
            Field field = ((Class<?>) cache[0]).getDeclaredField((String) cache[1]);
            field.setAccessible(true);
            field.set(cache[2], null);
        }
    }

    private String openUdid() throws InterruptedException {
        AtomicReference<String> id = new AtomicReference<>();
        device.getOpenUDID(id::set);
        await("OpenUDID", () -> id.get() != null);
        return id.get();
    }

    /** Job 1: facts, ids, GeoIP from the server and the graphics info sent with the next applicationRun. */
    @Test
    public void factsIdsGeoIpAndGraphicsInfo() throws Exception {
        PlayServicesHost.install(app, GAID, false);
        backend.putGeoIp("127.0.0.1", "CY", "Limassol District", "Limassol");

        // Nothing stored and no other app sharing an id: the advertising id heads the chain.
        assertEquals(GAID, openUdid());
        assertEquals(GAID, device.getOpenUDID());

        AtomicReference<String> adId = new AtomicReference<>();
        AtomicReference<String> vendorId = new AtomicReference<>();
        device.getAdvertisingId(app, new MRGSDevice.AdvertisingIdCallback() {
            @Override public void onSuccess(String id) { adId.set(id); }
            @Override public void onFailure(Exception e) { adId.set("failed: " + e); }
        });
        device.getVendorId(app, new MRGSDevice.OnVendorIdCallback() {
            @Override public void onSuccess(String id) { vendorId.set(id); }
            @Override public void onFailure(Exception e) { vendorId.set("failed: " + e); }
        });
        await("advertising and vendor ids", () -> adId.get() != null && vendorId.get() != null);
        assertEquals(GAID, adId.get());
        assertTrue(vendorId.get(), vendorId.get().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertTrue(device.hasVendorId());

        AtomicReference<MRGSMap> facts = new AtomicReference<>();
        device.getSendDictionary(facts::set);
        await("send dictionary", () -> facts.get() != null);
        assertEquals(GAID, facts.get().get("openUDID"));
        assertEquals(GAID, facts.get().get("advertisingIdentifier"));
        assertEquals(vendorId.get(), facts.get().get("identifierForVendor"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, facts.get().get("model"));
        assertEquals("Android", facts.get().get("systemName"));
        assertEquals(Build.VERSION.RELEASE, facts.get().get("systemVersion"));
        assertEquals(device.getCountry(), facts.get().get("country"));
        assertEquals(device.getTimeZone(), facts.get().get("timeZone"));

        AtomicReference<Object[]> geo = new AtomicReference<>();
        device.getGeoIpInfo((info, error) -> geo.set(new Object[]{info, error}));
        await("GeoIP", () -> geo.get() != null);
        assertNull(geo.get()[1]);
        MRGSGeoIpInfo place = (MRGSGeoIpInfo) geo.get()[0];
        assertEquals("CY", place.getCountry());
        assertEquals("Limassol District", place.getRegion());
        assertEquals("Limassol", place.getCity());

        device.setGraphicsInfo(new DeviceGraphicsInfo.DeviceGraphicsInfoBuilder()
                .setName("Adreno (TM) 650").setVendor("Qualcomm").setVersion("OpenGL ES 3.2").setMultiThreaded(true).build());
        int mark = backend.received.size();
        foreground();
        await("applicationRun", () -> !since(mark, "applicationRun").isEmpty());
        JSONObject post = since(mark, "applicationRun").get(0).json().getJSONObject("POST");
        assertEquals(GAID, post.getString("openUDID"));
        JSONObject gpu = post.getJSONObject("graphicsInfo");
        assertEquals("Adreno (TM) 650", gpu.getString("name"));
        assertEquals("Qualcomm", gpu.getString("vendor"));
        assertEquals("OpenGL ES 3.2", gpu.getString("version"));
        assertTrue(gpu.getBoolean("multiThreaded"));
        assertEquals(4, gpu.length());
    }

    /** Another MRGS game on the device that shares its device id. */
    public static final class OtherGame extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"udid"});
            cursor.addRow(new Object[]{"shared-by-another-game"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The first valid id wins: stored, then shared by another game, then the advertising id; an
     * opted-out advertising id gives way to the vendor id.
     */
    @Test
    public void theOpenUdidChainTakesTheFirstValidId() throws Exception {
        PlayServicesHost.install(app, NO_GAID, true);
        String vendorId = openUdid();
        assertTrue(vendorId, !vendorId.equals(NO_GAID) && vendorId.length() == 36);
        assertEquals(vendorId, app.getSharedPreferences("open_udid_cache", 0).getString("openUdid", null));

        freshInstall();
        app.getSharedPreferences("open_udid_cache", 0).edit().clear().commit();
        PlayServicesHost.install(app, GAID, false);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.squad.othergame";
        shadowOf(app.getPackageManager()).installPackage(other);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "games.my.mrgs.udid";
        provider.packageName = other.packageName;
        provider.name = OtherGame.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        Robolectric.buildContentProvider(OtherGame.class).create(provider);
        assertEquals("shared-by-another-game", openUdid());

        freshInstall();
        app.getSharedPreferences("open_udid_cache", 0).edit().putString("openUdid", "stored-by-an-earlier-start").commit();
        assertEquals("stored-by-an-earlier-start", openUdid());
    }

    /** The chooser's result reaches the game's activity, which hands it on to the SDK's listener. */
    @Test
    public void googleAccountChooserResultReachesTheListener() {
        TacticoolActivity activity = Robolectric.buildActivity(TacticoolActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        AtomicReference<String> account = new AtomicReference<>();

        device.getGoogleAccountAsync(activity, account::set);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(10012, chooser.requestCode);
        activity.startActivityForResult(new Intent("other"), 7);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@example.com"));
        assertNull(account.get());
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        assertEquals("player@example.com", account.get());

        device.getGoogleAccountAsync(activity, account::set);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", account.get());
    }
}
