package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;

import games.my.mrgs.coppa.internal.data.Localization;

import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import storage.IoUtils;

/**
 * One page of the flow: an asset HTML file whose $KEY$ placeholders take the localization's texts
 * (the first entry of coppa/mrgscoppa_langs.json when none matched) and the e-mail shown.
 */
public final class WebPage {
    private final String file;
    private final Localization localization;
    private final String email;

    WebPage(String file, Localization localization, String email) {
        this.file = file;
        this.localization = localization;
        this.email = email;
    }

    public String getFile() {
        return file;
    }

    public String getHtml(Context context) throws Exception {
        Localization texts = localization != null ? localization
                : new Localization(new JSONArray(read(context, "coppa/mrgscoppa_langs.json")).getJSONObject(0));
        Map<String, String> values = new LinkedHashMap<>();
        values.put("BIRTHDAY_TITLE", texts.getBirthdayTitle());
        values.put("BIRTHDAY_BODY", texts.getBirthdayBody());
        values.put("BIRTHDAY_BTN_POSITIVE", texts.getBirthdayPositiveButton());
        values.put("BIRTHDAY_BTN_NEGATIVE", texts.getBirthdayNegativeButton());
        values.put("CHECK_TITLE", texts.getCheckTitle());
        values.put("CHECK_BODY", texts.getCheckBody());
        values.put("CHECK_CHANGE_EMAIL", texts.getCheckChangeEmail());
        values.put("CHECK_SEND_EMAIL_AGAIN", texts.getCheckSendEmailAgain());
        values.put("CHECK_BTN", texts.getCheckButton());
        values.put("EMAIL_TITLE", texts.getEmailTitle());
        values.put("EMAIL_BODY", texts.getEmailBody());
        values.put("EMAIL_INPUT_HINT", texts.getEmailInputHint());
        values.put("EMAIL_BTN_SUBMIT", texts.getEmailSubmitButton());
        values.put("EMAIL_BTN_BACK", texts.getEmailBackButton());
        values.put("RESTRICT_TITLE", texts.getRestrictTitle());
        values.put("RESTRICT_BODY", texts.getRestrictBody());
        values.put("RESTRICT_BTN_BACK", texts.getRestrictBackButton());
        values.put("EMAIL", email != null ? email : "");
        String html = read(context, file);
        for (Map.Entry<String, String> value : values.entrySet()) {
            html = html.replace("$" + value.getKey() + "$", value.getValue());
        }
        return html;
    }

    private static String read(Context context, String asset) throws IOException {
        try (InputStream in = context.getAssets().open(asset)) {
            return IoUtils.readToString(in);
        }
    }
}
