/*
 * Holds one advertising campaign decoded from an MRGSMap: ids, a base creative with hash and
 * optional 800, 1200, 1920 and 2400 variants, optional video and HTML5 creatives, timing, price
 * and nine lists of tracking links. fromMap reads the keys, derives the content type with video
 * over HTML5 over static, and returns null if any unguarded cast or parse throws. toMap writes the
 * fields back under the same keys, omitting empty lists and most unset values. List getters return
 * fresh copies, so callers cannot change the campaign's lists.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import storage.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MRGSAdvertisingCampaign {

    /**
     * Read from "id" with a String cast; a missing key gives null, and any other type fails the
     * whole decode.
     */
    private String campaignId;
    /**
     * subId and bidId accept a String or an Integer, so 42 becomes "42"; other types such as a
     * Double leave them null.
     */
    private String subId;
    private String bidId;
    private String link;
    /**
     * The base creative and its hash are always read, and toMap always writes them back, even as
     * null.
     */
    private String creativeFile;
    private String creativeFileHash;
    /**
     * The numbered variants are read independently, but toMap writes a variant only when both its
     * file and its hash are non-null.
     */
    private String creativeFile800;
    private String creativeFileHash800;
    private String creativeFile1200;
    private String creativeFileHash1200;
    private String creativeFile1920;
    private String creativeFileHash1920;
    private String creativeFile2400;
    private String creativeFileHash2400;
    /**
     * Boxed so that absence stays null, in which case toMap omits it.
     */
    private Double adPrice;
    private String serverPayload;
    private String creativeVideoFile;
    private String creativeVideoFileHash;
    /**
     * Zero when absent; toMap writes it only when greater than zero.
     */
    private double sendTime;
    private String creativeHtml5File;
    private String creativeHtml5FileHash;
    /**
     * Assigned only at the end of fromMap, from which creative files survived normalisation.
     */
    private ContentType contentType;
    /**
     * skipTime and clickTime stay 0 when absent and are written back as strings only when
     * positive.
     */
    private int skipTime;
    private int clickTime;
    private String errorLink;
    private String companionClickThrough;
    /**
     * Stays false when the key is missing or holds a type other than Boolean or Integer.
     */
    private boolean disableHashCheck = false;
    /**
     * Tracking lists are final, filled only by fromMap and handed out only as copies.
     */
    private final List<String> impressionLinks = new ArrayList<>();
    private final List<String> startTrackingLinks = new ArrayList<>();
    private final List<String> completeTrackingLinks = new ArrayList<>();
    private final List<String> clickTrackingLinks = new ArrayList<>();
    private final List<String> companionClickTrackingLinks = new ArrayList<>();
    private final List<String> firstQuartileTrackingLinks = new ArrayList<>();
    private final List<String> midpointTrackingLinks = new ArrayList<>();
    private final List<String> thirdQuartileTrackingLinks = new ArrayList<>();
    private final List<String> muteTrackingLinks = new ArrayList<>();

    /**
     * Builds a fresh list from the MRGSList under name, keeping only String items, so ["a", 5,
     * "b"] gives ["a", "b"]; a missing key or null value gives an empty list, and a value of
     * another type throws ClassCastException, which fromMap turns into a null campaign.
     */
    private static List<String> parseStringList(MRGSMap map, String name) {
        List<String> target = new ArrayList<>();
        if (map.containsKey(name)) {
            MRGSList urls = (MRGSList) map.get(name);
            if (urls != null) {
                for (Object item : urls) {
                    if (item instanceof String) {
                        target.add((String) item);
                    }
                }
            }
        }

        return target;
    }

    /**
     * Decodes inside one try block, so any uncaught cast or parse error, including a null map,
     * ends with an error log and a null result that callers must handle; only errorLink,
     * companionClickThrough and the companion click tracking links are guarded separately.
     */
    public static MRGSAdvertisingCampaign fromMap(MRGSMap map) {
        MRGSAdvertisingCampaign aCampaign = null;

        try {
            aCampaign = new MRGSAdvertisingCampaign();

            aCampaign.campaignId = (String) map.get("id");

            if (map.containsKey("sub_id")) {
                Object val = map.get("sub_id");
                if (val instanceof String) {
                    aCampaign.subId = (String) val;
                } else if (val instanceof Integer) {
                    aCampaign.subId = String.valueOf(val);
                }
            }

            if (map.containsKey("bidId")) {
                Object val = map.get("bidId");
                if (val instanceof String) {
                    aCampaign.bidId = (String) val;
                } else if (val instanceof Integer) {
                    aCampaign.bidId = String.valueOf(val);
                }
            }

            aCampaign.creativeFile = (String) map.get("creative_file");
            aCampaign.creativeFileHash = (String) map.get("creative_file_hash");

            // high-res creatives
            if (map.containsKey("creative_file_800")) {
                // High-res variants go through the setters; a present key holding a non-String
                // value fails the cast and the whole decode.
                String creativeFile800 = (String) map.get("creative_file_800");
                aCampaign.setCreativeFile800(creativeFile800);
            }
            if (map.containsKey("creative_file_hash_800")) {
                String creativeFileHash800 = (String) map.get("creative_file_hash_800");
                aCampaign.setCreativeFileHash800(creativeFileHash800);
            }
            if (map.containsKey("creative_file_1200")) {
                String creativeFile1200 = (String) map.get("creative_file_1200");
                aCampaign.setCreativeFile1200(creativeFile1200);
            }
            if (map.containsKey("creative_file_hash_1200")) {
                String creativeFileHash1200 = (String) map.get("creative_file_hash_1200");
                aCampaign.setCreativeFileHash1200(creativeFileHash1200);
            }
            if (map.containsKey("creative_file_1920")) {
                String creativeFile1920 = (String) map.get("creative_file_1920");
                aCampaign.setCreativeFile1920(creativeFile1920);
            }
            if (map.containsKey("creative_file_hash_1920")) {
                String creativeFileHash1920 = (String) map.get("creative_file_hash_1920");
                aCampaign.setCreativeFileHash1920(creativeFileHash1920);
            }
            if (map.containsKey("creative_file_2400")) {
                String creativeFile2400 = (String) map.get("creative_file_2400");
                aCampaign.setCreativeFile2400(creativeFile2400);
            }
            if (map.containsKey("creative_file_hash_2400")) {
                String creativeFileHash2400 = (String) map.get("creative_file_hash_2400");
                aCampaign.setCreativeFileHash2400(creativeFileHash2400);
            }

            // video

            if (map.containsKey("creative_video_file")) {
                aCampaign.creativeVideoFile = (String) map.get("creative_video_file");
                aCampaign.creativeVideoFileHash = (String) map.get("creative_video_file_hash");

                // An empty video file is normalised to null so it cannot select VIDEO below; its
                // hash is kept as read.
                if (StringUtils.isEmpty(aCampaign.getCreativeVideoFile())) {
                    aCampaign.creativeVideoFile = null;
                }
            }

            // html5

            if (map.containsKey("creative_html5_file")) {
                aCampaign.creativeHtml5File = (String) map.get("creative_html5_file");
                aCampaign.creativeHtml5FileHash = (String) map.get("creative_html5_file_hash");

                // Same normalisation for the HTML5 file, which would otherwise select PLAYABLE.
                if (StringUtils.isEmpty(aCampaign.getCreativeHtml5File())) {
                    aCampaign.creativeHtml5File = null;
                }
            }

            if (map.containsKey("send_time")) {
                // The value must cast to Double, so an integer-typed send_time fails the cast and
                // the whole decode.
                aCampaign.sendTime = (Double) map.get("send_time", (Double) 0.0);
            }

            aCampaign.link = (String) map.get("link");

            // skip_time timeout
            if (map.containsKey("skip_time")) {
                // Accepts a Number truncated by intValue, so 7.9 gives 7, or a numeric String, so
                // "15" gives 15; a non-numeric String throws and fails the decode, and other types
                // leave 0.
                Object skipTimeObj = map.get("skip_time");
                if (skipTimeObj instanceof Number) {
                    aCampaign.skipTime = ((Number) skipTimeObj).intValue();
                }
                if (skipTimeObj instanceof String) {
                    String skip = (String) skipTimeObj;
                    aCampaign.skipTime = Integer.parseInt(skip);
                }

            }

            // click_time timeout
            if (map.containsKey("click_time")) {
                // Unlike skip_time, click_time must be a String or null: a numeric value fails the
                // cast and "abc" fails the parse, either way discarding the campaign.
                String clickTimeStr = (String) map.get("click_time");
                if (clickTimeStr != null) {
                    aCampaign.clickTime = Integer.parseInt(clickTimeStr);
                }
            }

            if (map.containsKey("adPrice")) {
                // Accepts a Number or a numeric String, so "1.5" gives 1.5; other types leave the
                // price null.
                Object price = map.get("adPrice", null);
                if (price instanceof Number) {
                    aCampaign.adPrice = ((Number) price).doubleValue();
                }
                if (price instanceof String) {
                    aCampaign.adPrice = Double.parseDouble((String) price);
                }
            }

            if (map.containsKey("serverPayload")) {
                aCampaign.serverPayload = (String) map.get("serverPayload", null);
            }

            // Each of these optional fields has its own catch, so a bad value leaves the field
            // unset instead of discarding the campaign.
            if (map.containsKey("errorLink")) {
                try {
                    aCampaign.errorLink = (String) map.get("errorLink", null);
                } catch (Exception e) {
                }
            }

            if (map.containsKey("companionClickThrough")) {
                try {
                    aCampaign.companionClickThrough = (String) map.get("companionClickThrough", null);
                } catch (Exception e) {
                }
            }

            if (map.containsKey("companionClickTrackingLinks")) {
                try {
                    MRGSList companionClickTrackingLinks = (MRGSList) map.get("companionClickTrackingLinks", null);
                    if (companionClickTrackingLinks != null) {
                        for (Object clickTrackingLink : companionClickTrackingLinks) {
                            // Non-String items fail the cast and are skipped, while null items
                            // pass the cast and are kept.
                            try {
                                aCampaign.companionClickTrackingLinks.add((String) clickTrackingLink);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // impression links
            if (map.containsKey("impressionLinks")) {
                // Same filtering as parseStringList: only String items are kept, and a value that
                // is not an MRGSList fails the decode.
                MRGSList impressionLinks = (MRGSList) map.get("impressionLinks");
                if (impressionLinks != null) {
                    for (int i = 0; i < impressionLinks.size(); i++) {
                        Object urlObj = impressionLinks.get(i);
                        if (urlObj instanceof String) {
                            String url = (String) urlObj;
                            aCampaign.impressionLinks.add(url);
                        }
                    }
                }
            }

            // start links tracking
            if (map.containsKey("startTrackingLinks")) {
                MRGSList tempList = (MRGSList) map.get("startTrackingLinks");
                if (tempList != null) {
                    for (int i = 0; i < tempList.size(); i++) {
                        Object tempObj = tempList.get(i);
                        if (tempObj instanceof String) {
                            String url = (String) tempObj;
                            aCampaign.startTrackingLinks.add(url);
                        }
                    }
                }
            }

            // click links tracking
            if (map.containsKey("clickTrackingLinks")) {
                MRGSList tempList = (MRGSList) map.get("clickTrackingLinks");
                if (tempList != null) {
                    for (int i = 0; i < tempList.size(); i++) {
                        Object tempObj = tempList.get(i);
                        if (tempObj instanceof String) {
                            String url = (String) tempObj;
                            aCampaign.clickTrackingLinks.add(url);
                        }
                    }
                }
            }

            // complete links tracking
            if (map.containsKey("completeTrackingLinks")) {
                MRGSList tempList = (MRGSList) map.get("completeTrackingLinks");
                if (tempList != null) {
                    for (int i = 0; i < tempList.size(); i++) {
                        Object tempObj = tempList.get(i);
                        if (tempObj instanceof String) {
                            String url = (String) tempObj;
                            aCampaign.completeTrackingLinks.add(url);
                        }
                    }
                }
            }

            // mute links tracking
            if (map.containsKey("muteTrackingLinks")) {
                MRGSList tempList = (MRGSList) map.get("muteTrackingLinks");
                if (tempList != null) {
                    for (int i = 0; i < tempList.size(); i++) {
                        Object tempObj = tempList.get(i);
                        if (tempObj instanceof String) {
                            String url = (String) tempObj;
                            aCampaign.muteTrackingLinks.add(url);
                        }
                    }
                }
            }

            // first quartile
            aCampaign.firstQuartileTrackingLinks.addAll(parseStringList(map, "firstQuartileTrackingLinks"));

            // midpoint
            aCampaign.midpointTrackingLinks.addAll(parseStringList(map, "midpointTrackingLinks"));

            // third quartile
            aCampaign.thirdQuartileTrackingLinks.addAll(parseStringList(map, "thirdQuartileTrackingLinks"));

            // Accepts a Boolean, or an Integer where any non-zero value is true, so 0 gives false
            // and 2 gives true.
            if (map.containsKey("disableHashCheck")) {
                Object disableHashCheckObj = map.get("disableHashCheck");
                if (disableHashCheckObj instanceof Boolean) {
                    aCampaign.disableHashCheck = (Boolean) disableHashCheckObj;
                } else if (disableHashCheckObj instanceof Integer) {
                    aCampaign.disableHashCheck = (Integer) disableHashCheckObj != 0;
                }
            }

            // Later checks override earlier ones: a map with both video and HTML5 creatives gives
            // VIDEO, one with only HTML5 gives PLAYABLE, one with neither gives STATIC.
            ContentType contentType = ContentType.STATIC;

            if (aCampaign.getCreativeHtml5File() != null) {
                contentType = ContentType.PLAYABLE;
            }

            if (aCampaign.getCreativeVideoFile() != null) {
                contentType = ContentType.VIDEO;
            }

            aCampaign.contentType = contentType;

        } catch (Throwable ex) {
            // Because Throwable is caught, errors as well as exceptions end in a null campaign
            // rather than propagating.
            MRGSLog.error("MRGSAdvertising error decoding campaign", ex);
            return null;
        }

        return aCampaign;
    }

    /**
     * Null when the map had no usable adPrice.
     */
    public Double getAdPrice() {
        return adPrice;
    }

    public double getSendTime() {
        return sendTime;
    }

    public String getServerPayload() {
        return serverPayload;
    }

    public int getSkipTime() {
        return skipTime;
    }

    /**
     * Returns a copy, as every list getter here does, so changes to it never reach the campaign.
     */
    @NonNull
    public List<String> getStartTrackingLinks() {
        return new ArrayList<>(startTrackingLinks);
    }

    public String getSubId() {
        return subId;
    }

    @NonNull
    public List<String> getThirdQuartileTrackingLinks() {
        return new ArrayList<>(thirdQuartileTrackingLinks);
    }

    @NonNull
    public ContentType getContentType() {
        return contentType;
    }

    public String getCreativeVideoFileHash() {
        return creativeVideoFileHash;
    }

    public String getCreativeVideoFile() {
        return creativeVideoFile;
    }

    public boolean isDisableHashCheck() {
        return disableHashCheck;
    }

    /**
     * fromMap uses these setters for the high-res variants; nothing in this class requires a file
     * and its hash to be set together.
     */
    public void setCreativeFileHash1200(String creativeFileHash1200) {
        this.creativeFileHash1200 = creativeFileHash1200;
    }

    public void setCreativeFileHash1920(String creativeFileHash1920) {
        this.creativeFileHash1920 = creativeFileHash1920;
    }

    public void setCreativeFileHash2400(String creativeFileHash2400) {
        this.creativeFileHash2400 = creativeFileHash2400;
    }

    public void setCreativeFileHash800(String creativeFileHash800) {
        this.creativeFileHash800 = creativeFileHash800;
    }

    public void setCreativeFile1200(String creativeFile1200) {
        this.creativeFile1200 = creativeFile1200;
    }

    public void setCreativeFile1920(String creativeFile1920) {
        this.creativeFile1920 = creativeFile1920;
    }

    public void setCreativeFile2400(String creativeFile2400) {
        this.creativeFile2400 = creativeFile2400;
    }

    public void setCreativeFile800(String creativeFile800) {
        this.creativeFile800 = creativeFile800;
    }

    /**
     * Id, sub id, link, base creative, its hash and disableHashCheck are always put, possibly as
     * null; every other entry is conditional, so a campaign holding only an id yields just those
     * six keys.
     */
    public MRGSMap toMap() {
        MRGSMap map = new MRGSMap();
        map.put("id", getCampaignId());
        map.put("sub_id", getSubId());
        map.put("link", getLink());
        map.put("creative_file", getCreativeFile());
        map.put("creative_file_hash", getCreativeFileHash());
        map.put("disableHashCheck", disableHashCheck);

        // Written only when set, so a campaign without a bid id carries no bidId key.
        if (bidId != null) {
            map.put("bidId", bidId);
        }

        // video
        if (creativeVideoFile != null) {
            // The video hash goes out with the file even when null; an empty video file was
            // already turned into null by fromMap.
            map.put("creative_video_file", getCreativeVideoFile());
            map.put("creative_video_file_hash", getCreativeVideoFileHash());
        }

        // hi-res source
        if (creativeFile800 != null && creativeFileHash800 != null) {
            // A variant missing its file or its hash is left out entirely, so an 800 file decoded
            // without its hash does not survive fromMap(toMap(c)).
            map.put("creative_file_800", getCreativeFile800());
            map.put("creative_file_hash_800", getCreativeFileHash800());
        }

        if (creativeFile1200 != null && creativeFileHash1200 != null) {
            map.put("creative_file_1200", getCreativeFile1200());
            map.put("creative_file_hash_1200", getCreativeFileHash1200());
        }

        if (creativeFile1920 != null && creativeFileHash1920 != null) {
            map.put("creative_file_1920", getCreativeFile1920());
            map.put("creative_file_hash_1920", getCreativeFileHash1920());
        }

        if (creativeFile2400 != null && creativeFileHash2400 != null) {
            map.put("creative_file_2400", getCreativeFile2400());
            map.put("creative_file_hash_2400", getCreativeFileHash2400());
        }

        // html5

        if (creativeHtml5File != null) {
            map.put("creative_html5_file", getCreativeHtml5File());
            map.put("creative_html5_file_hash", getCreativeHtml5FileHash());
        }

        // Written as a String; fromMap parses a String skip_time back into an int, and requires
        // the String form for click_time.
        if (skipTime > 0) {
            map.put("skip_time", String.valueOf(skipTime));
        }

        if (clickTime > 0) {
            map.put("click_time", String.valueOf(clickTime));
        }

        // Autoboxed to Double, which matches the Double cast in fromMap.
        if (sendTime > 0) {
            map.put("send_time", sendTime);
        }

        if (adPrice != null) {
            map.put("adPrice", adPrice);
        }

        if (serverPayload != null) {
            map.put("serverPayload", serverPayload);
        }

        // Empty link strings are dropped, so fromMap on the result leaves errorLink null.
        if (StringUtils.isNotEmpty(errorLink)) {
            map.put("errorLink", errorLink);
        }

        // Empty lists are omitted, and fromMap turns a missing key back into an empty list, so the
        // lists come out the same.
        if (!impressionLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(impressionLinks);
            map.put("impressionLinks", list);
        }

        if (!clickTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(clickTrackingLinks);
            map.put("clickTrackingLinks", list);
        }

        if (!completeTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(completeTrackingLinks);
            map.put("completeTrackingLinks", list);
        }

        if (!startTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(startTrackingLinks);
            map.put("startTrackingLinks", list);
        }

        if (!muteTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(muteTrackingLinks);
            map.put("muteTrackingLinks", list);
        }

        // Like errorLink, written only when non-empty.
        if (StringUtils.isNotEmpty(companionClickThrough)) {
            map.put("companionClickThrough", companionClickThrough);
        }

        if (!companionClickTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(companionClickTrackingLinks);
            map.put("companionClickTrackingLinks", list);
        }

        if (!firstQuartileTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(firstQuartileTrackingLinks);
            map.put("firstQuartileTrackingLinks", list);
        }

        if (!midpointTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(midpointTrackingLinks);
            map.put("midpointTrackingLinks", list);
        }

        if (!thirdQuartileTrackingLinks.isEmpty()) {
            MRGSList list = new MRGSList();
            list.addAll(thirdQuartileTrackingLinks);
            map.put("thirdQuartileTrackingLinks", list);
        }

        return map;
    }

    @NonNull
    public List<String> getMuteTrackingLinks() {
        return new ArrayList<>(muteTrackingLinks);
    }

    public String getBidId() {
        return bidId;
    }

    public int getClickTime() {
        return clickTime;
    }

    @NonNull
    public List<String> getClickTrackingLinks() {
        return new ArrayList<>(clickTrackingLinks);
    }

    public String getCompanionClickThrough() {
        return companionClickThrough;
    }

    @NonNull
    public List<String> getCompanionClickTrackingLinks() {
        return new ArrayList<>(companionClickTrackingLinks);
    }

    @NonNull
    public List<String> getCompleteTrackingLinks() {
        return new ArrayList<>(completeTrackingLinks);
    }

    public String getErrorLink() {
        return errorLink;
    }

    @NonNull
    public List<String> getFirstQuartileTrackingLinks() {
        return new ArrayList<>(firstQuartileTrackingLinks);
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCreativeFileHash1200() {
        return creativeFileHash1200;
    }

    public String getCreativeFileHash1920() {
        return creativeFileHash1920;
    }

    public String getCreativeFileHash2400() {
        return creativeFileHash2400;
    }

    public String getCreativeFileHash800() {
        return creativeFileHash800;
    }

    public String getCreativeFileHash() {
        return creativeFileHash;
    }

    public String getCreativeFile() {
        return creativeFile;
    }

    public String getCreativeFile1200() {
        return creativeFile1200;
    }

    public String getCreativeFile1920() {
        return creativeFile1920;
    }

    public String getCreativeFile2400() {
        return creativeFile2400;
    }

    public String getCreativeFile800() {
        return creativeFile800;
    }

    @NonNull
    public List<String> getImpressionLinks() {
        return new ArrayList<>(impressionLinks);
    }

    public String getLink() {
        return link;
    }

    @NonNull
    public List<String> getMidpointTrackingLinks() {
        return new ArrayList<>(midpointTrackingLinks);
    }

    public String getCreativeHtml5FileHash() {
        return creativeHtml5FileHash;
    }

    public String getCreativeHtml5File() {
        return creativeHtml5File;
    }

    /**
     * Assigned by fromMap; MRGSAdvertImpl launches the playable fragment for PLAYABLE and the
     * video or static launcher otherwise.
     */
    public enum ContentType {
        VIDEO, STATIC, PLAYABLE
    }

}
