// Stand-in for the consent part of the MRGS back end (the game's server): compliance info, the COPPA parent-consent service, the UMP check and the age gate's metrics.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * The public (unsigned) pages under /pub/ that the consent modules call. Compliance is computed
 * from where the client's address is (the GeoIP table of the back end) and the project's
 * agreement; the COPPA requests are kept per token until a parent answers the mail.
 */
public final class ConsentApi {
    private static final List<String> EU = Arrays.asList("AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI",
            "FR", "GR", "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK",
            "GB", "IS", "LI", "NO");

    /** A consent request mailed to a parent. */
    public static final class ParentMail {
        public final String token;
        public final String email;
        public final String country;
        public volatile boolean completed;
        public volatile boolean accepted;

        ParentMail(String token, String email, String country) {
            this.token = token;
            this.email = email;
            this.country = country;
        }
    }

    private final String appId;
    private final String secret;
    private final LongSupplier clock;
    private final Function<String, JSONObject> geoIp;

    private volatile int agreementVersion = 1;
    private volatile long agreementDate;
    private volatile String publisher = "";
    private volatile int publisherAgreementVersion;
    private volatile boolean skipAgeGate;
    private volatile boolean skipAgeGateErrors;
    private volatile boolean showUmp;
    /** Mails sent to parents, in order; and the age gate's metric events as received. */
    public final List<ParentMail> mails = new CopyOnWriteArrayList<>();
    private final Map<String, ParentMail> mailsByToken = new ConcurrentHashMap<>();
    public final List<JSONObject> metricEvents = new CopyOnWriteArrayList<>();

    ConsentApi(String appId, String secret, LongSupplier clock, Function<String, JSONObject> geoIp) {
        this.appId = appId;
        this.secret = secret;
        this.clock = clock;
        this.geoIp = geoIp;
    }

    /** The agreement the project currently asks users to accept. */
    public void setAgreement(int version, long date, String publisher, int publisherAgreementVersion) {
        this.agreementVersion = version;
        this.agreementDate = date;
        this.publisher = publisher;
        this.publisherAgreementVersion = publisherAgreementVersion;
    }

    public void setAgeGateSkipping(boolean skip, boolean skipErrors) {
        skipAgeGate = skip;
        skipAgeGateErrors = skipErrors;
    }

    public void setShowUmp(boolean show) {
        showUmp = show;
    }

    /** The parent who got the mail for this e-mail address answers it. */
    public void parentAnswers(String email, boolean accepted) {
        for (ParentMail mail : mails) {
            if (mail.email.equals(email)) {
                mail.accepted = accepted;
                mail.completed = true;
            }
        }
    }

    JSONObject answer(String path, Map<String, String> query, String body, String clientAddress) throws JSONException {
        switch (path) {
            case "/pub/projectComplianceInfo.php":
                requireProject(query.get("appId"));
                return new JSONObject().put("response", compliance(clientAddress)).put("serverTimeUnix", clock.getAsLong());
            case "/pub/checkUmp.php":
                new JSONObject(body).getString("appVersion");
                return new JSONObject().put("response", new JSONObject().put("showUmp", umpApplies(clientAddress) ? 1 : 0));
            case "/pub/coppaAuthorize.php":
                return new JSONObject().put("response", authorize(new JSONObject(body)));
            case "/pub/coppaCheck.php":
                return new JSONObject().put("response", check(new JSONObject(body)));
            case "/pub/gdprMetric.php": {
                JSONObject request = new JSONObject(body);
                requireProject(request.getString("appId"));
                if (request.getString("gdprHash").isEmpty() || request.getString("hash").isEmpty()) {
                    throw new JSONException("gdprHash and hash are required");
                }
                JSONArray events = request.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    metricEvents.add(events.getJSONObject(i));
                }
                return new JSONObject().put("response", new JSONObject().put("received", events.length()));
            }
            default:
                throw new JSONException("no such page: " + path);
        }
    }

    private JSONObject compliance(String clientAddress) throws JSONException {
        JSONObject place = geoIp.apply(clientAddress);
        String country = place != null ? place.optString("country") : "";
        String region = place != null ? place.optString("region") : "";
        return new JSONObject()
                .put("country", country)
                .put("city", place != null ? place.optString("city") : "")
                .put("showGDPR", EU.contains(country) ? 1 : 0)
                .put("showPIPA", "KR".equals(country) ? 1 : 0)
                .put("showCCPA", "US".equals(country) && "CA".equals(region) ? 1 : 0)
                .put("showCOPPA", "US".equals(country) ? 1 : 0)
                .put("showBrazilLGPD", "BR".equals(country) ? 1 : 0)
                .put("showUmp", umpApplies(clientAddress) ? 1 : 0)
                .put("gdprVersion", agreementVersion)
                .put("gdprDate", agreementDate)
                .put("newPublisher", publisher)
                .put("changingGdprVersion", publisherAgreementVersion)
                .put("skipAgeGate", skipAgeGate ? 1 : 0)
                .put("skipAgeGateErrors", skipAgeGateErrors ? 1 : 0);
    }

    /** UMP's consent form is for the EU (TCF countries), or everywhere once the project says so. */
    private boolean umpApplies(String clientAddress) {
        JSONObject place = geoIp.apply(clientAddress);
        return showUmp || (place != null && EU.contains(place.optString("country")));
    }

    private JSONObject authorize(JSONObject request) throws JSONException {
        String email = request.getString("email");
        requireSigned(request, email);
        if (!email.matches("^\\S+@\\S+\\.\\S+$")) {
            throw new JSONException("not an e-mail address: " + email);
        }
        ParentMail mail = new ParentMail(UUID.randomUUID().toString(), email, request.optString("country"));
        mails.add(mail);
        mailsByToken.put(mail.token, mail);
        return new JSONObject().put("email", email).put("token", mail.token);
    }

    private JSONArray check(JSONObject request) throws JSONException {
        JSONArray tokens = request.getJSONArray("tokens");
        StringBuilder signed = new StringBuilder();
        for (int i = 0; i < tokens.length(); i++) {
            signed.append(i > 0 ? "," : "").append(tokens.getString(i));
        }
        requireSigned(request, signed.toString());
        JSONArray answers = new JSONArray();
        for (int i = 0; i < tokens.length(); i++) {
            ParentMail mail = mailsByToken.get(tokens.getString(i));
            answers.put(new JSONObject().put("token", tokens.getString(i))
                    .put("completed", mail != null && mail.completed)
                    .put("accepted", mail != null && mail.accepted));
        }
        return answers;
    }

    private void requireProject(String id) throws JSONException {
        if (!appId.equals(id)) {
            throw new JSONException("unknown project: " + id);
        }
    }

    /** The hash is SHA-256 of "appId:data:secret", in hex. */
    private void requireSigned(JSONObject request, String data) throws JSONException {
        requireProject(request.getString("appId"));
        if (!sha256(appId + ":" + data + ":" + secret).equals(request.getString("hash"))) {
            throw new JSONException("bad hash");
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
