/*
 * Reads a header-visibility flag and an image address from the showcase section of the remote
 * config.
 */
package app.tornerio.config;

import org.json.JSONObject;

public final class ShowcaseConfig {

    private final boolean hideHeader;
    private final String imageUrl;

    private ShowcaseConfig(JSONObject o) {
        // Only the integer 1 hides the header; a missing key uses the explicit default 0.
        hideHeader = o.optInt("hideHeader", 0) == 1;
        // A missing key yields an empty string rather than null.
        imageUrl = o.optString("imageUrl");
    }

    static ShowcaseConfig parse(JSONObject o) {
        return new ShowcaseConfig(o);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isHideHeader() {
        return hideHeader;
    }

    @Override
    public String toString() {
        return "ShowcaseConfig{" +
                "hideHeader=" + hideHeader +
                " imgUrl=" + imageUrl +
                "}";
    }
}
