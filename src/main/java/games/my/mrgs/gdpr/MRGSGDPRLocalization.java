/*
 * Wraps one agreement localization held as a JSON object and reads its language, headers, texts,
 * button and checkbox labels by fixed key names. All three constructors end in the JSON-object
 * one, so a string is parsed first and a map is turned into a new JSON object. Each getter uses
 * optString, which returns an empty string rather than null when a key is missing, so callers
 * never get null.
 */
package games.my.mrgs.gdpr;

import app.device.Preconditions;

import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MRGSGDPRLocalization
{
    public static final String J_LANGUAGE = "language";
    public static final String J_GDPR_HEADER = "gdpr_header";
    public static final String J_GDPR_UPDATE_HEADER = "gdpr_update_header";
    public static final String J_GDPR_TEXT = "gdpr_text";
    public static final String J_GDPR_ADVERTISING_TEXT = "gdpr_advertising_text";
    public static final String J_GDPR_UPDATE_TEXT = "gdpr_update_text";
    public static final String J_GDPR_PUBLISHER_UPDATE_TEXT = "gdpr_publisher_update_text";
    public static final String J_GDPR_CONTINUE_BUTTON = "gdpr_continue_button";
    public static final String J_GDPR_SUBMIT_BUTTON = "gdpr_submit_button";
    public static final String J_GDPR_ADVERTISING_CHECK_BOX = "gdpr_advertising_check_box";
    public static final String J_GDPR_UPDATE_CHECK_BOX = "gdpr_update_check_box";

    /**
     * toJson returns this same object, so changes made through that reference show up in every
     * getter.
     */
    @NonNull
    private final JSONObject originalJson;

    /**
     * A null json fails in Preconditions.requireNonNull with the message shown; otherwise the
     * object it returns is stored as the backing data.
     */
    public MRGSGDPRLocalization(@NonNull JSONObject json){
        originalJson = (JSONObject) Preconditions.requireNonNull(json, "Json cannot be null");
    }

    /**
     * Throws JSONException when the text is not a valid JSON object.
     */
    public MRGSGDPRLocalization(@NonNull String json) throws JSONException {
        this(new JSONObject(json));
    }

    public MRGSGDPRLocalization(@NonNull Map<String, String> json){
        this(new JSONObject(json));
    }

    @NonNull
    public JSONObject toJson(){
        return originalJson;
    }

    /**
     * Returns language of this object.
     * Keep in mind this is always lowercase value
     * @return language in [ru / en / ...] format
     */
    @NonNull
    public String getLanguage() {
        // Lowercased with the default locale, so "EN" becomes "en"; a missing key yields an empty
        // string.
        return originalJson.optString(J_LANGUAGE).toLowerCase();
    }

    @NonNull
    public String getHeader() {
        return originalJson.optString(J_GDPR_HEADER);
    }

    @NonNull
    public String getUpdatedHeader() {
        return originalJson.optString(J_GDPR_UPDATE_HEADER);
    }

    @NonNull
    public String getText() {
        return originalJson.optString(J_GDPR_TEXT);
    }

    @NonNull
    public String getAdvertisingText() {
        return originalJson.optString(J_GDPR_ADVERTISING_TEXT);
    }

    @NonNull
    public String getUpdateText() {
        return originalJson.optString(J_GDPR_UPDATE_TEXT);
    }

    @NonNull
    public String getPublisherUpdateText() {
        return originalJson.optString(J_GDPR_PUBLISHER_UPDATE_TEXT);
    }

    @NonNull
    public String getContinueButton() {
        return originalJson.optString(J_GDPR_CONTINUE_BUTTON);
    }

    @NonNull
    public String getSubmitButton() {
        return originalJson.optString(J_GDPR_SUBMIT_BUTTON);
    }

    @NonNull
    public String getAdvertisingCheckBox() {
        return originalJson.optString(J_GDPR_ADVERTISING_CHECK_BOX);
    }

    @NonNull
    public String getUpdateCheckBox() {
        return originalJson.optString(J_GDPR_UPDATE_CHECK_BOX);
    }
}
