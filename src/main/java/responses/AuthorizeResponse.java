package responses;

import org.json.JSONObject;

public final class AuthorizeResponse {
    private final String email;
    private final String token;

    private AuthorizeResponse(String email, String token) {
        this.email = email;
        this.token = token;
    }

    public static AuthorizeResponse fromJson(JSONObject json) {
        return new AuthorizeResponse(json.optString("email"), json.optString("token"));
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}
