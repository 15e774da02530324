package responses;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public final class AgreementsResponse {
    private final List<AgreementItem> agreements = new ArrayList<>();

    public static AgreementsResponse fromJson(JSONArray array) {
        AgreementsResponse response = new AgreementsResponse();
        for (int i = 0; i < array.length(); i++) {
            response.agreements.add(new AgreementItem(array.optJSONObject(i)));
        }
        return response;
    }

    public List<AgreementItem> getAgreements() {
        return agreements;
    }
}
