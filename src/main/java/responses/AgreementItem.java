package responses;

import org.json.JSONObject;

/**
 * A mailed consent request: completed once the parent answered, accepted if the parent agreed.
 */
public final class AgreementItem {
    private final String token;
    private final boolean completed;
    private final boolean accepted;

    AgreementItem(JSONObject json) {
        token = json.optString("token");
        completed = json.optBoolean("completed");
        accepted = json.optBoolean("accepted");
    }

    public String getToken() {
        return token;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
