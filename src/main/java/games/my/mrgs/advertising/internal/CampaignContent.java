package games.my.mrgs.advertising.internal;

import android.content.Context;

import java.io.File;

import utils.CampaignMediaInfo;

/**
 * Where the adverts' campaign files live (cacheDir/advertising/campaign id), and which of a
 * campaign's files is its media for a screen.
 */
public final class CampaignContent {
    private CampaignContent() {
    }

    public static void init(Context context) {
        getCacheDir(context).mkdirs();
    }

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "advertising");
    }

    /**
     * The video or the playable page, else the largest image not wider than the screen's longer
     * side (the default image below 800).
     */
    public static CampaignMediaInfo getMediaInfo(MRGSAdvertisingCampaign campaign, int width, int height) {
        String url;
        switch (campaign.getContentType()) {
            case VIDEO:
                url = campaign.getCreativeVideoFile();
                break;
            case PLAYABLE:
                url = campaign.getCreativeHtml5File();
                break;
            default:
                url = getImage(campaign, Math.max(width, height));
        }
        return new CampaignMediaInfo(name(url), url);
    }

    static String getImage(MRGSAdvertisingCampaign campaign, int size) {
        String[] urls = {campaign.getCreativeFile2400(), campaign.getCreativeFile1920(), campaign.getCreativeFile1200(), campaign.getCreativeFile800()};
        int[] sizes = {2400, 1920, 1200, 800};
        for (int i = 0; i < urls.length; i++) {
            if (size >= sizes[i] && urls[i] != null) {
                return urls[i];
            }
        }
        return campaign.getCreativeFile();
    }

    static String name(String url) {
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }
}
