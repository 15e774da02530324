/*
 * Persists the COPPA state in private SharedPreferences: a boolean flag for an accepted adult,
 * another for a completed email step, and a list of email tokens. The token list is written as a
 * JSON array, encrypted with a key built by decodeKey and stored as Base64; loadEmails reverses
 * these steps. CoppaImpl reads the flags to decide whether the dialog must show, and clear wipes
 * everything at once. Each method opens the preferences again from the stored context.
 */
package coppa;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import storage.StringUtils;

import games.my.mrgs.MRGSUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class CoppaStorage {

    /**
     * These three keys are the JSON field names EmailToken uses for a stored token, so changing
     * them leaves tokens saved earlier unreadable.
     */
    final static String TIMESTAMP_KEY = "timestamp";
    final static String TOKEN_KEY = "token";
    final static String EMAIL_KEY = "email";
    private final static String EMAILS_KEY = "emails";
    private final static String PREFS_EMAIL_FIELD_KEY = "was_accepted_adult_user";
    private final static String PREFS_PROCEED_EMAIL_KEY = "has_proceed_email";
    private final static String TAG = "MRGSCOPPA.Storage";

    @NonNull
    private final Context context;

    private static final int[] key = {};

    @NonNull
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    public CoppaStorage(Context context) {
        // The application context is preferred so that the storage does not keep an activity
        // alive; the given context is used only when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    void clear() {
        SharedPreferences preferences = getPreferences();
        // apply writes to disk asynchronously, but later reads through the preferences see the
        // change at once.
        preferences.edit().clear().apply();
    }

    public void removeEmails() {
        SharedPreferences preferences = getPreferences();
        preferences.edit().remove(EMAILS_KEY).apply();
    }

    /**
     * Builds a string by XOR-ing each value with its index plus 39 and casting the result to char.
     * The same array always gives the same string, which both saveEmails and loadEmails rely on.
     */
    public String decodeKey(int[] keyBytes) {
        String decodedKey = "";

        for (int i = 0; i < keyBytes.length; i++) {
            decodedKey += (char) (keyBytes[i] ^ (i + 39));
        }

        return decodedKey;
    }

    public boolean hasProceeded() {
        SharedPreferences preferences = getPreferences();
        return preferences.getBoolean(PREFS_PROCEED_EMAIL_KEY, false);
    }

    /**
     * True whenever any emails string is stored, even one that would later fail to decrypt or
     * parse.
     */
    public boolean hasEmails() {
        SharedPreferences preferences = getPreferences();
        return preferences.getString(EMAILS_KEY, null) != null;
    }

    /**
     * Returns an empty list when nothing is stored or when the decrypted text cannot be parsed as
     * a JSON array; a single malformed token is logged and skipped without losing the others.
     */
    @NonNull
    public List<EmailToken> loadEmails() {
        List<EmailToken> tokens = new ArrayList<>();
        SharedPreferences preferences = getPreferences();

        String data = preferences.getString(EMAILS_KEY, null);

        if (!StringUtils.isEmpty(data)) {
            JSONArray emails = null;

            try {
                // Flag 0 is Base64.DEFAULT, the same flag saveEmails uses to encode.
                byte[] rawData = Base64.decode(data, 0);
                String decKey = decodeKey(key);

                byte[] decryptedRawData = MRGSUtils.decrypt(rawData, decKey.getBytes());
                String decryptedEmails = new String(decryptedRawData, Charset.forName("utf-8"));

                emails = new JSONArray(decryptedEmails);
            } catch (JSONException e) {
                Log.d(TAG, "parse a json of email failed", e);
            }

            if (emails != null) {
                for (int i = 0; i < emails.length(); i++) {
                    try {
                        EmailToken token = EmailToken.fromJson(emails.optJSONObject(i));
                        tokens.add(token);
                    } catch (Throwable throwable) {
                        Log.d(TAG, "parse a token failed", throwable);
                    }
                }
            }
        }

        return tokens;
    }

    public void markAdultAccepted() {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putBoolean(PREFS_EMAIL_FIELD_KEY, true).apply();
    }

    public void markProceedEmail() {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putBoolean(PREFS_PROCEED_EMAIL_KEY, true).apply();
    }

    public boolean isAdultAccepted() {
        SharedPreferences preferences = getPreferences();
        return preferences.getBoolean(PREFS_EMAIL_FIELD_KEY, false);
    }

    /**
     * Tokens that fail to serialise are left out. An empty result stores null, which
     * SharedPreferences treats as removing the key, so hasEmails then returns false.
     */
    public void saveEmails(@NonNull List<EmailToken> tokens) {
        JSONArray array = new JSONArray();

        for (EmailToken token : tokens) {
            try {
                array.put(token.toJson());
            } catch (JSONException e) {
                Log.d(TAG, "write a email to storage failed", e);
            }
        }

        String data = null;

        if (array.length() > 0) {
            byte[] encrypted = MRGSUtils.encrypt(array.toString().getBytes(Charset.forName("utf-8")), decodeKey(key).getBytes());
            data = Base64.encodeToString(encrypted, 0);
        }
        SharedPreferences preferences = getPreferences();
        preferences.edit().putString(EMAILS_KEY, data).apply();
    }
}
