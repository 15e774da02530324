package bid;

import android.content.Context;
import android.util.Xml;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModule;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds what MRGService was started with: the core params, the modules' params (keyed by their
 * class) and the modules' settings blocks (keyed by name).
 *
 * assets/MRGService.xml gives the params as attributes of its root element and one settings block
 * per child element, its attributes becoming the block's JSON fields:
 * <pre>
 * &lt;MRGService platform="ANDROID" debuggable="true"&gt;
 *     &lt;AppsFlyer devKey="..."/&gt;
 * &lt;/MRGService&gt;
 * </pre>
 */
public final class StartParams {
    private static final StartParams instance = new StartParams();

    private MRGServiceParams params;
    private List modules = Collections.emptyList();
    private Map<String, JSONObject> settings = new HashMap<>();
    private Context context;

    private StartParams() {
    }

    public static StartParams getInstance() {
        return instance;
    }

    /**
     * Reads assets/MRGService.xml into the params and settings (unless the SDK already holds
     * params); false when the file is missing or malformed.
     */
    public synchronized boolean loadFromXml(Context context, String appId, String appSecret) {
        try (InputStream in = context.getAssets().open("MRGService.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            Map<String, JSONObject> blocks = new HashMap<>();
            MRGServiceParams read = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getDepth() == 1) {
                    if (!"MRGService".equals(parser.getName())) {
                        MRGSLog.error("MRGService.xml: the root element must be <MRGService>");
                        return false;
                    }
                    read = readParams(parser, appId, appSecret);
                } else if (parser.getDepth() == 2) {
                    JSONObject block = new JSONObject();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        block.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    blocks.put(parser.getName(), block);
                }
            }
            if (read == null) {
                return false;
            }
            // The SDK keeps what it started with: a later call's file is read but not applied.
            if (params == null) {
                params = read;
                settings = blocks;
            }
            return true;
        } catch (Exception e) {
            MRGSLog.error("Couldn't read MRGService.xml: " + e);
            return false;
        }
    }

    private static MRGServiceParams readParams(XmlPullParser parser, String appId, String appSecret) throws JSONException {
        String platform = parser.getAttributeValue(null, "platform");
        MRGServiceParams p = MRGServiceParams.init(appId, appSecret,
                platform != null ? MRGSPlatform.valueOf(platform) : MRGSPlatform.ANDROID);
        p.setDebuggable(flag(parser, "debuggable"));
        p.setCrashReportEnabled(flag(parser, "crashReportEnabled"));
        p.setTestDevice(flag(parser, "testDevice"));
        p.setUserAnonymizationEnabled(flag(parser, "userAnonymizationEnabled"));
        p.setAutomaticPaymentTracking(flag(parser, "automaticPaymentTracking"));
        p.setClearNotificationTrayEnabled(flag(parser, "clearNotificationTrayEnabled"));
        p.setDeferredPushStart(flag(parser, "deferredPushStart"));
        p.setUtmSource(parser.getAttributeValue(null, "utmSource"));
        p.setPushIcon(parser.getAttributeValue(null, "pushIcon"));
        p.setPushIconLarge(parser.getAttributeValue(null, "pushIconLarge"));
        p.setBillingSubstitution(parser.getAttributeValue(null, "billingSubstitution"));
        return p;
    }

    private static boolean flag(XmlPullParser parser, String name) {
        return Boolean.parseBoolean(parser.getAttributeValue(null, name));
    }

    public synchronized MRGServiceParams getParams() {
        return params;
    }

    public synchronized void setParams(MRGServiceParams params) {
        this.params = params;
    }

    /**
     * The modules' params as given to MRGService.service; null means none.
     */
    public synchronized void setModules(List modules) {
        this.modules = modules != null ? modules : Collections.emptyList();
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    /**
     * A copy of each module's params, keyed by its class.
     */
    public synchronized Map<Class<? extends MRGSModule>, MRGSModule> getTrackingMap() {
        Map<Class<? extends MRGSModule>, MRGSModule> map = new HashMap<>();
        for (Object module : modules) {
            if (module instanceof MRGSModule) {
                map.put(((MRGSModule) module).getClass(), ((MRGSModule) module).copy());
            } else {
                MRGSLog.error("MRGService: " + module + " is not an MRGSModule and is skipped");
            }
        }
        return map;
    }

    public synchronized Map<String, JSONObject> getSettingsMap() {
        return new HashMap<>(settings);
    }
}
