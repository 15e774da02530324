package cache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The campaigns whose files were found broken: in the cache, or straight after a download.
 */
public final class CampaignCache {
    private static final Set<String> broken = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> downloadBroken = Collections.synchronizedSet(new HashSet<>());

    private CampaignCache() {
    }

    public static void markBroken(String campaignId) {
        broken.add(campaignId);
    }

    public static void markDownloadBroken(String campaignId) {
        downloadBroken.add(campaignId);
    }
}
