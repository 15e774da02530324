package utils;

/**
 * The file that an advert shows: its name and URL.
 */
public class CampaignMediaInfo {
    public final String name;
    public final String url;

    public CampaignMediaInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
