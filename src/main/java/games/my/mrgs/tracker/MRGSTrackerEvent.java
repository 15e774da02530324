/*
 * Builds one tracker event as a set of named values for a fixed endpoint. The values are forty-one
 * nullable typed slots (twenty strings, ten ints, ten floats and a level), set through setters,
 * plus a free-form extraParams map that is filled by the constructors or by putParam and
 * putParams. getEventParams copies the typed slots into a fresh map under the PARAM_ keys, and
 * toJson writes that map and then extraParams into one JSONObject, so an extra entry with the same
 * key replaces the typed slot. The endpoint is checked and fixed at construction and is never
 * changed afterwards.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import storage.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to describe MRGS Tracker event.
 */
@Deprecated
public class MRGSTrackerEvent {
    /**
     * Keys under which getEventParams stores each typed slot. Any key passed to putParam,
     * putParams or a constructor that equals one of these replaces the typed value in toJson,
     * because the extra entries are written second.
     */
    public static final String PARAM_CUSTOM_FLOAT_1 = "customFloat_1";
    public static final String PARAM_CUSTOM_FLOAT_10 = "customFloat_10";
    public static final String PARAM_CUSTOM_FLOAT_2 = "customFloat_2";
    public static final String PARAM_CUSTOM_FLOAT_3 = "customFloat_3";
    public static final String PARAM_CUSTOM_FLOAT_4 = "customFloat_4";
    public static final String PARAM_CUSTOM_FLOAT_5 = "customFloat_5";
    public static final String PARAM_CUSTOM_FLOAT_6 = "customFloat_6";
    public static final String PARAM_CUSTOM_FLOAT_7 = "customFloat_7";
    public static final String PARAM_CUSTOM_FLOAT_8 = "customFloat_8";
    public static final String PARAM_CUSTOM_FLOAT_9 = "customFloat_9";
    public static final String PARAM_CUSTOM_INT_1 = "customInt_1";
    public static final String PARAM_CUSTOM_INT_10 = "customInt_10";
    public static final String PARAM_CUSTOM_INT_2 = "customInt_2";
    public static final String PARAM_CUSTOM_INT_3 = "customInt_3";
    public static final String PARAM_CUSTOM_INT_4 = "customInt_4";
    public static final String PARAM_CUSTOM_INT_5 = "customInt_5";
    public static final String PARAM_CUSTOM_INT_6 = "customInt_6";
    public static final String PARAM_CUSTOM_INT_7 = "customInt_7";
    public static final String PARAM_CUSTOM_INT_8 = "customInt_8";
    public static final String PARAM_CUSTOM_INT_9 = "customInt_9";
    public static final String PARAM_CUSTOM_STRING_1 = "customString_1";
    public static final String PARAM_CUSTOM_STRING_10 = "customString_10";
    public static final String PARAM_CUSTOM_STRING_11 = "customString_11";
    public static final String PARAM_CUSTOM_STRING_12 = "customString_12";
    public static final String PARAM_CUSTOM_STRING_13 = "customString_13";
    public static final String PARAM_CUSTOM_STRING_14 = "customString_14";
    public static final String PARAM_CUSTOM_STRING_15 = "customString_15";
    public static final String PARAM_CUSTOM_STRING_16 = "customString_16";
    public static final String PARAM_CUSTOM_STRING_17 = "customString_17";
    public static final String PARAM_CUSTOM_STRING_18 = "customString_18";
    public static final String PARAM_CUSTOM_STRING_19 = "customString_19";
    public static final String PARAM_CUSTOM_STRING_2 = "customString_2";
    public static final String PARAM_CUSTOM_STRING_20 = "customString_20";
    public static final String PARAM_CUSTOM_STRING_3 = "customString_3";
    public static final String PARAM_CUSTOM_STRING_4 = "customString_4";
    public static final String PARAM_CUSTOM_STRING_5 = "customString_5";
    public static final String PARAM_CUSTOM_STRING_6 = "customString_6";
    public static final String PARAM_CUSTOM_STRING_7 = "customString_7";
    public static final String PARAM_CUSTOM_STRING_8 = "customString_8";
    public static final String PARAM_CUSTOM_STRING_9 = "customString_9";
    public static final String PARAM_LEVEL = "level";
    /**
     * Boxed types let a slot hold null. A null slot never reaches the JSON output, because
     * JSONObject.putOpt ignores null values even if one is passed on.
     */
    private Float customFloat1;
    private Float customFloat10;
    private Float customFloat2;
    private Float customFloat3;
    private Float customFloat4;
    private Float customFloat5;
    private Float customFloat6;
    private Float customFloat7;
    private Float customFloat8;
    private Float customFloat9;
    private Integer customInt1;
    private Integer customInt10;
    private Integer customInt2;
    private Integer customInt3;
    private Integer customInt4;
    private Integer customInt5;
    private Integer customInt6;
    private Integer customInt7;
    private Integer customInt8;
    private Integer customInt9;
    private String customString1;
    private String customString10;
    private String customString11;
    private String customString12;
    private String customString13;
    private String customString14;
    private String customString15;
    private String customString16;
    private String customString17;
    private String customString18;
    private String customString19;
    private String customString2;
    private String customString20;
    private String customString3;
    private String customString4;
    private String customString5;
    private String customString6;
    private String customString7;
    private String customString8;
    private String customString9;
    /**
     * Written under the key "level" alongside the custom slots; it follows the same null rules.
     */
    private Integer level;

    /**
     * Free-form parameters owned by this event. Only the constructors, putParam and putParams
     * write to it, but getExtraParams hands out this same map, so a caller can change it directly.
     */
    private final Map<String, Object> extraParams = new HashMap<>();

    /**
     * Package-private and final. Both validating constructors reject a value for which
     * StringUtils.isEmpty is true, so a built event always carries the endpoint it was created
     * with.
     */
    final String endpoint;

    /**
     * The cast to Map picks the Map overload, because a bare null would match both two-argument
     * constructors and fail to compile. That overload skips a null extra, so extraParams starts
     * empty.
     */
    MRGSTrackerEvent(@NonNull String endpoint) {
        this(endpoint, (Map<String, Object>)null);
    }

    /**
     * Each getter returns its slot as stored: null if the slot was never set or was set to null.
     */
    public Float getCustomFloat1() {
        return customFloat1;
    }

    public Float getCustomFloat10() {
        return customFloat10;
    }

    public Float getCustomFloat2() {
        return customFloat2;
    }

    public Float getCustomFloat3() {
        return customFloat3;
    }

    public Float getCustomFloat4() {
        return customFloat4;
    }

    public Float getCustomFloat5() {
        return customFloat5;
    }

    public Float getCustomFloat6() {
        return customFloat6;
    }

    public Float getCustomFloat7() {
        return customFloat7;
    }

    public Float getCustomFloat8() {
        return customFloat8;
    }

    public Float getCustomFloat9() {
        return customFloat9;
    }

    public Integer getCustomInt1() {
        return customInt1;
    }

    public Integer getCustomInt10() {
        return customInt10;
    }

    public Integer getCustomInt2() {
        return customInt2;
    }

    public Integer getCustomInt3() {
        return customInt3;
    }

    public Integer getCustomInt4() {
        return customInt4;
    }

    public Integer getCustomInt5() {
        return customInt5;
    }

    public Integer getCustomInt6() {
        return customInt6;
    }

    public Integer getCustomInt7() {
        return customInt7;
    }

    public Integer getCustomInt8() {
        return customInt8;
    }

    public Integer getCustomInt9() {
        return customInt9;
    }

    public String getCustomString1() {
        return customString1;
    }

    public String getCustomString10() {
        return customString10;
    }

    public String getCustomString11() {
        return customString11;
    }

    public String getCustomString12() {
        return customString12;
    }

    public String getCustomString13() {
        return customString13;
    }

    public String getCustomString14() {
        return customString14;
    }

    public String getCustomString15() {
        return customString15;
    }

    public String getCustomString16() {
        return customString16;
    }

    public String getCustomString17() {
        return customString17;
    }

    public String getCustomString18() {
        return customString18;
    }

    public String getCustomString19() {
        return customString19;
    }

    public String getCustomString2() {
        return customString2;
    }

    public String getCustomString20() {
        return customString20;
    }

    public String getCustomString3() {
        return customString3;
    }

    public String getCustomString4() {
        return customString4;
    }

    public String getCustomString5() {
        return customString5;
    }

    public String getCustomString6() {
        return customString6;
    }

    public String getCustomString7() {
        return customString7;
    }

    public String getCustomString8() {
        return customString8;
    }

    public String getCustomString9() {
        return customString9;
    }

    /** Collects the typed event parameters, keyed by their PARAM_ names. */
    Map<String, Object> getEventParams() {
        // A new map is built on every call, so changing the result does not touch the event's
        // slots. HashMap keeps no insertion order, so later iteration (for example in toJson) may
        // visit keys in any order.
        final Map<String, Object> params = new HashMap<>();
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_1, customString1);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_2, customString2);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_3, customString3);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_4, customString4);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_5, customString5);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_6, customString6);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_7, customString7);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_8, customString8);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_9, customString9);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_10, customString10);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_11, customString11);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_12, customString12);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_13, customString13);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_14, customString14);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_15, customString15);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_16, customString16);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_17, customString17);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_18, customString18);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_19, customString19);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_STRING_20, customString20);
        // Integer and Float slots go in boxed, so their values keep their type in the map and in
        // the JSON output.
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_INT_1, customInt1);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_INT_2, customInt2);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_INT_3, customInt3);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_INT_4, customInt4);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_INT_5, customInt5);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_INT_6, customInt6);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_INT_7, customInt7);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_INT_8, customInt8);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_INT_9, customInt9);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_INT_10, customInt10);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_FLOAT_1, customFloat1);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_FLOAT_2, customFloat2);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_FLOAT_3, customFloat3);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_FLOAT_4, customFloat4);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_FLOAT_5, customFloat5);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_FLOAT_6, customFloat6);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_FLOAT_7, customFloat7);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_FLOAT_8, customFloat8);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_FLOAT_9, customFloat9);
        TrackerUtils.putIfNotNull(params, PARAM_CUSTOM_FLOAT_10, customFloat10);
        // Level is added last, but since the map is a HashMap, this position says nothing about
        // where it appears when iterated.
        TrackerUtils.putIfNotNull(params, PARAM_LEVEL, level);
        return params;
    }

    @NonNull
    Map<String, Object> getExtraParams() {
        // Returns the internal map itself, not a copy. Entries a caller adds or removes here show
        // up in the next toJson and toString.
        return extraParams;
    }

    public Integer getLevel() {
        return level;
    }

    /**
     * Stores one extra parameter through TrackerUtils.putIfNotNull. A repeated key replaces the
     * earlier value in the HashMap. A key equal to a PARAM_ constant overrides that typed slot in
     * toJson.
     */
    public void putParam(String key, Object value) {
        TrackerUtils.putIfNotNull(extraParams, key, value);
    }

    /**
     * Merges a whole map into extraParams through TrackerUtils.putAllParams. Keys already present
     * follow HashMap rules and take the newer value.
     */
    public void putParams(Map<String, Object> params) {
        TrackerUtils.putAllParams(extraParams, params);
    }

    /**
     * Each setter stores its argument unchecked. Passing null clears the slot, so the key
     * disappears from toJson output.
     */
    public void setCustomFloat1(Float customFloat1) {
        this.customFloat1 = customFloat1;
    }

    public void setCustomFloat10(Float customFloat10) {
        this.customFloat10 = customFloat10;
    }

    public void setCustomFloat2(Float customFloat2) {
        this.customFloat2 = customFloat2;
    }

    public void setCustomFloat3(Float customFloat3) {
        this.customFloat3 = customFloat3;
    }

    public void setCustomFloat4(Float customFloat4) {
        this.customFloat4 = customFloat4;
    }

    public void setCustomFloat5(Float customFloat5) {
        this.customFloat5 = customFloat5;
    }

    public void setCustomFloat6(Float customFloat6) {
        this.customFloat6 = customFloat6;
    }

    public void setCustomFloat7(Float customFloat7) {
        this.customFloat7 = customFloat7;
    }

    public void setCustomFloat8(Float customFloat8) {
        this.customFloat8 = customFloat8;
    }

    public void setCustomFloat9(Float customFloat9) {
        this.customFloat9 = customFloat9;
    }

    public void setCustomInt1(Integer customInt1) {
        this.customInt1 = customInt1;
    }

    public void setCustomInt10(Integer customInt10) {
        this.customInt10 = customInt10;
    }

    public void setCustomInt2(Integer customInt2) {
        this.customInt2 = customInt2;
    }

    public void setCustomInt3(Integer customInt3) {
        this.customInt3 = customInt3;
    }

    public void setCustomInt4(Integer customInt4) {
        this.customInt4 = customInt4;
    }

    public void setCustomInt5(Integer customInt5) {
        this.customInt5 = customInt5;
    }

    public void setCustomInt6(Integer customInt6) {
        this.customInt6 = customInt6;
    }

    public void setCustomInt7(Integer customInt7) {
        this.customInt7 = customInt7;
    }

    public void setCustomInt8(Integer customInt8) {
        this.customInt8 = customInt8;
    }

    public void setCustomInt9(Integer customInt9) {
        this.customInt9 = customInt9;
    }

    public void setCustomString1(String customString1) {
        this.customString1 = customString1;
    }

    public void setCustomString10(String customString10) {
        this.customString10 = customString10;
    }

    public void setCustomString11(String customString11) {
        this.customString11 = customString11;
    }

    public void setCustomString12(String customString12) {
        this.customString12 = customString12;
    }

    public void setCustomString13(String customString13) {
        this.customString13 = customString13;
    }

    public void setCustomString14(String customString14) {
        this.customString14 = customString14;
    }

    public void setCustomString15(String customString15) {
        this.customString15 = customString15;
    }

    public void setCustomString16(String customString16) {
        this.customString16 = customString16;
    }

    public void setCustomString17(String customString17) {
        this.customString17 = customString17;
    }

    public void setCustomString18(String customString18) {
        this.customString18 = customString18;
    }

    public void setCustomString19(String customString19) {
        this.customString19 = customString19;
    }

    public void setCustomString2(String customString2) {
        this.customString2 = customString2;
    }

    public void setCustomString20(String customString20) {
        this.customString20 = customString20;
    }

    public void setCustomString3(String customString3) {
        this.customString3 = customString3;
    }

    public void setCustomString4(String customString4) {
        this.customString4 = customString4;
    }

    public void setCustomString5(String customString5) {
        this.customString5 = customString5;
    }

    public void setCustomString6(String customString6) {
        this.customString6 = customString6;
    }

    public void setCustomString7(String customString7) {
        this.customString7 = customString7;
    }

    public void setCustomString8(String customString8) {
        this.customString8 = customString8;
    }

    public void setCustomString9(String customString9) {
        this.customString9 = customString9;
    }

    /**
     * Level accepts null the same way as the custom slots, which removes it from the JSON.
     */
    public void setLevel(Integer level) {
        this.level = level;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // Typed slots are written first and extra parameters second, so a shared key takes the
        // extra value. For example, customInt1=5 with extraParams {"customInt_1":7, "a":null}
        // gives {"customInt_1":7}, and "a" is dropped because putOpt ignores null values. A float
        // slot holding NaN or infinity makes JSONObject reject the number, which surfaces as the
        // declared JSONException.
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : getEventParams().entrySet()) {
            // putOpt does nothing when the key or value is null, so an unset slot adds no key.
            json.putOpt(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Object> e : getExtraParams().entrySet()) {
            // This runs after the typed loop, so on duplicate keys this write wins.
            json.putOpt(e.getKey(), e.getValue());
        }
        return json;
    }

    @Override
    @NonNull
    public String toString() {
        // Unlike toJson, this prints every slot, including unset ones as null. String slots and
        // the endpoint are wrapped in single quotes, and extraParams appears in its Map toString
        // form. A key that toJson would override still shows here twice: once as the typed field
        // and once inside extraParams.
        return "MRGSTrackerEvent{" +
                "customString1='" + customString1 + '\'' +
                ", customString2='" + customString2 + '\'' +
                ", customString3='" + customString3 + '\'' +
                ", customString4='" + customString4 + '\'' +
                ", customString5='" + customString5 + '\'' +
                ", customString6='" + customString6 + '\'' +
                ", customString7='" + customString7 + '\'' +
                ", customString8='" + customString8 + '\'' +
                ", customString9='" + customString9 + '\'' +
                ", customString10='" + customString10 + '\'' +
                ", customString11='" + customString11 + '\'' +
                ", customString12='" + customString12 + '\'' +
                ", customString13='" + customString13 + '\'' +
                ", customString14='" + customString14 + '\'' +
                ", customString15='" + customString15 + '\'' +
                ", customString16='" + customString16 + '\'' +
                ", customString17='" + customString17 + '\'' +
                ", customString18='" + customString18 + '\'' +
                ", customString19='" + customString19 + '\'' +
                ", customString20='" + customString20 + '\'' +
                ", customInt1=" + customInt1 +
                ", customInt2=" + customInt2 +
                ", customInt3=" + customInt3 +
                ", customInt4=" + customInt4 +
                ", customInt5=" + customInt5 +
                ", customInt6=" + customInt6 +
                ", customInt7=" + customInt7 +
                ", customInt8=" + customInt8 +
                ", customInt9=" + customInt9 +
                ", customInt10=" + customInt10 +
                ", customFloat1=" + customFloat1 +
                ", customFloat2=" + customFloat2 +
                ", customFloat3=" + customFloat3 +
                ", customFloat4=" + customFloat4 +
                ", customFloat5=" + customFloat5 +
                ", customFloat6=" + customFloat6 +
                ", customFloat7=" + customFloat7 +
                ", customFloat8=" + customFloat8 +
                ", customFloat9=" + customFloat9 +
                ", customFloat10=" + customFloat10 +
                ", level=" + level +
                ", endpoint='" + endpoint + '\'' +
                ", extraParams=" + extraParams +
                '}';
    }

    /**
     * Builds an event whose extra parameters arrive as a single string. The endpoint is checked
     * before anything is assigned, so no instance exists with an empty endpoint.
     */
    MRGSTrackerEvent(@NonNull String endpoint, String extra) {
        // Both two-argument constructors repeat this check. The one-argument constructor relies on
        // it through delegation.
        if (StringUtils.isEmpty(endpoint)) {
            throw new IllegalArgumentException("endpoint can't be null or empty");
        }
        this.endpoint = endpoint;

        // The string is handed to TrackerUtils.parseParams, which fills extraParams. How the
        // string is read, and what happens with null, depends on that helper.
        TrackerUtils.parseParams(extraParams, extra);
    }

    /**
     * Builds an event from an endpoint and an optional map of extra parameters. The same endpoint
     * check as the string form applies, and the constructor throws IllegalArgumentException before
     * any field is set.
     */
    MRGSTrackerEvent(@NonNull String endpoint, Map<String, Object> extra) {
        if (StringUtils.isEmpty(endpoint)) {
            throw new IllegalArgumentException("endpoint can't be null or empty");
        }
        this.endpoint = endpoint;

        // A null or empty map leaves extraParams empty; this is the path the one-argument
        // constructor takes. putAll copies the entries into the event's own HashMap. Later
        // additions to the caller's map do not reach the event, but mutable values inside it are
        // shared. These entries bypass TrackerUtils, unlike those added through putParam and
        // putParams.
        if (extra != null && !extra.isEmpty()) {
            extraParams.putAll(extra);
        }
    }

}
