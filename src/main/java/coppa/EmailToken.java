/*
 * Pairs an email with a token and a timestamp, and converts to and from the JSON object that
 * CoppaStorage saves. Tokens made with create or the two-argument constructor are stamped with the
 * current time in milliseconds, while tokens read back from JSON keep their stored time.
 */
package coppa;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailToken {

    private final String email;
    private final String token;
    private final long timestamp;

    public EmailToken(String email, String token) {
        this.email = email;
        this.token = token;
        this.timestamp = System.currentTimeMillis();
    }

    public static EmailToken create(String email, String token) {
        return new EmailToken(email, token);
    }

    public static EmailToken fromJson(JSONObject object) throws JSONException {
        return new EmailToken(object);
    }

    public String getEmail() {
        return email;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        object.put(CoppaStorage.EMAIL_KEY, email);
        object.put(CoppaStorage.TOKEN_KEY, token);
        object.put(CoppaStorage.TIMESTAMP_KEY, timestamp);

        return object;
    }

    /**
     * Throws JSONException if any of the three fields is missing or has the wrong type; loadEmails
     * catches that for each token separately.
     */
    public EmailToken(JSONObject object) throws JSONException {
        this.email = object.getString(CoppaStorage.EMAIL_KEY);
        this.token = object.getString(CoppaStorage.TOKEN_KEY);
        this.timestamp = object.getLong(CoppaStorage.TIMESTAMP_KEY);
    }
}
