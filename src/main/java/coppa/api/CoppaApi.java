package coppa.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The COPPA server: it mails a parent a consent link for a child's account and reports which of
 * the mailed requests a parent has answered.
 */
public interface CoppaApi {
    /** Answers {email, token}: the token names the consent request mailed to the parent. */
    void authorize(String email, String country, ApiCallback<JSONObject> callback);

    /** Answers one {token, completed, accepted} per token. */
    void submitEmails(List<String> tokens, ApiCallback<JSONArray> callback);
}
