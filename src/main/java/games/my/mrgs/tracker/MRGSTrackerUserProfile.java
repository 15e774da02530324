/*
 * Holds a user profile as one key-to-value map with ten float, ten integer and twenty string
 * slots, plus a user id and an update time, and renders it as JSON. Public setters write straight
 * into the map, and getters read it back through TrackerUtils typed lookups that return null when
 * the stored value has another type. toJson copies every non-null entry into a new JSONObject. A
 * package-private constructor rebuilds a profile from a JSON string, and its values keep whatever
 * types the org.json parser produced, which affects what the typed getters return.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class MRGSTrackerUserProfile {

    /**
     * These strings are the JSON field names written by toJson and read back by the JSON
     * constructor. Renaming one changes the output, and a getter then returns null for profiles
     * stored under the old name.
     */
    private static final String PARAM_PROFILE_FLOAT_1 = "profileFloat_1";
    private static final String PARAM_PROFILE_FLOAT_2 = "profileFloat_2";
    private static final String PARAM_PROFILE_FLOAT_3 = "profileFloat_3";
    private static final String PARAM_PROFILE_FLOAT_4 = "profileFloat_4";
    private static final String PARAM_PROFILE_FLOAT_5 = "profileFloat_5";
    private static final String PARAM_PROFILE_FLOAT_6 = "profileFloat_6";
    private static final String PARAM_PROFILE_FLOAT_7 = "profileFloat_7";
    private static final String PARAM_PROFILE_FLOAT_8 = "profileFloat_8";
    private static final String PARAM_PROFILE_FLOAT_9 = "profileFloat_9";
    private static final String PARAM_PROFILE_FLOAT_10 = "profileFloat_10";
    private static final String PARAM_PROFILE_INT_1 = "profileInt_1";
    private static final String PARAM_PROFILE_INT_2 = "profileInt_2";
    private static final String PARAM_PROFILE_INT_3 = "profileInt_3";
    private static final String PARAM_PROFILE_INT_4 = "profileInt_4";
    private static final String PARAM_PROFILE_INT_5 = "profileInt_5";
    private static final String PARAM_PROFILE_INT_6 = "profileInt_6";
    private static final String PARAM_PROFILE_INT_7 = "profileInt_7";
    private static final String PARAM_PROFILE_INT_8 = "profileInt_8";
    private static final String PARAM_PROFILE_INT_9 = "profileInt_9";
    private static final String PARAM_PROFILE_INT_10 = "profileInt_10";
    private static final String PARAM_PROFILE_STRING_1 = "profileString_1";
    private static final String PARAM_PROFILE_STRING_2 = "profileString_2";
    private static final String PARAM_PROFILE_STRING_3 = "profileString_3";
    private static final String PARAM_PROFILE_STRING_4 = "profileString_4";
    private static final String PARAM_PROFILE_STRING_5 = "profileString_5";
    private static final String PARAM_PROFILE_STRING_6 = "profileString_6";
    private static final String PARAM_PROFILE_STRING_7 = "profileString_7";
    private static final String PARAM_PROFILE_STRING_8 = "profileString_8";
    private static final String PARAM_PROFILE_STRING_9 = "profileString_9";
    private static final String PARAM_PROFILE_STRING_10 = "profileString_10";
    private static final String PARAM_PROFILE_STRING_11 = "profileString_11";
    private static final String PARAM_PROFILE_STRING_12 = "profileString_12";
    private static final String PARAM_PROFILE_STRING_13 = "profileString_13";
    private static final String PARAM_PROFILE_STRING_14 = "profileString_14";
    private static final String PARAM_PROFILE_STRING_15 = "profileString_15";
    private static final String PARAM_PROFILE_STRING_16 = "profileString_16";
    private static final String PARAM_PROFILE_STRING_17 = "profileString_17";
    private static final String PARAM_PROFILE_STRING_18 = "profileString_18";
    private static final String PARAM_PROFILE_STRING_19 = "profileString_19";
    private static final String PARAM_PROFILE_STRING_20 = "profileString_20";
    /**
     * The user id and update time keys have no public setters; only the package-private setters
     * below fill them.
     */
    private static final String PARAM_PROFILE_USER_ID = "userId";
    private static final String PARAM_PROFILE_UPDATE_TIME = "updateTime";

    /**
     * The only state of the profile. HashMap accepts null values, so a public setter called with
     * null leaves an entry whose value is null rather than removing the key; getters return null
     * either way, and toJson omits it.
     */
    private final Map<String, Object> params = new HashMap<>();

    /**
     * Starts with an empty map, so toJson on a fresh profile yields an empty JSON object.
     */
    public MRGSTrackerUserProfile() {
    }

    /**
     * Returns null when the slot is unset or holds a non-Float value. For example, after parsing
     * {"profileFloat_1": 1.5}, org.json stores 1.5 as a Double, so this getter returns null even
     * though the key is present.
     */
    public Float getProfileFloat1() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_1);
    }

    /**
     * The slots are listed in text order (1, 10, 2, ...), so look members up by name rather than
     * by position.
     */
    public Float getProfileFloat10() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_10);
    }

    public Float getProfileFloat2() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_2);
    }

    public Float getProfileFloat3() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_3);
    }

    public Float getProfileFloat4() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_4);
    }

    public Float getProfileFloat5() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_5);
    }

    public Float getProfileFloat6() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_6);
    }

    public Float getProfileFloat7() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_7);
    }

    public Float getProfileFloat8() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_8);
    }

    public Float getProfileFloat9() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_9);
    }

    /**
     * Integer slots survive a round trip through JSON when the number fits in an int, because
     * org.json then parses it as an Integer. A value such as 3.0, or a number too large for an
     * int, is stored with another type, and this getter returns null.
     */
    public Integer getProfileInt1() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_1);
    }

    public Integer getProfileInt10() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_10);
    }

    public Integer getProfileInt2() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_2);
    }

    public Integer getProfileInt3() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_3);
    }

    public Integer getProfileInt4() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_4);
    }

    public Integer getProfileInt5() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_5);
    }

    public Integer getProfileInt6() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_6);
    }

    public Integer getProfileInt7() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_7);
    }

    public Integer getProfileInt8() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_8);
    }

    public Integer getProfileInt9() {
        return TrackerUtils.getInteger(params, PARAM_PROFILE_INT_9);
    }

    /**
     * String slots read from JSON stay Strings, but a numeric JSON value under a string key is not
     * converted to text; the getter returns null instead.
     */
    public String getProfileString1() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_1);
    }

    public String getProfileString10() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_10);
    }

    public String getProfileString11() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_11);
    }

    public String getProfileString12() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_12);
    }

    public String getProfileString13() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_13);
    }

    public String getProfileString14() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_14);
    }

    public String getProfileString15() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_15);
    }

    public String getProfileString16() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_16);
    }

    public String getProfileString17() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_17);
    }

    public String getProfileString18() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_18);
    }

    public String getProfileString19() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_19);
    }

    public String getProfileString2() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_2);
    }

    public String getProfileString20() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_20);
    }

    public String getProfileString3() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_3);
    }

    public String getProfileString4() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_4);
    }

    public String getProfileString5() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_5);
    }

    public String getProfileString6() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_6);
    }

    public String getProfileString7() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_7);
    }

    public String getProfileString8() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_8);
    }

    public String getProfileString9() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_9);
    }

    /**
     * Replaces any earlier value for the slot. There is no range check, but a NaN or infinite
     * Float later makes toJson throw, because org.json rejects non-finite numbers.
     */
    public void setProfileFloat1(Float value) {
        params.put(PARAM_PROFILE_FLOAT_1, value);
    }

    public void setProfileFloat10(Float value) {
        params.put(PARAM_PROFILE_FLOAT_10, value);
    }

    public void setProfileFloat2(Float value) {
        params.put(PARAM_PROFILE_FLOAT_2, value);
    }

    public void setProfileFloat3(Float value) {
        params.put(PARAM_PROFILE_FLOAT_3, value);
    }

    public void setProfileFloat4(Float value) {
        params.put(PARAM_PROFILE_FLOAT_4, value);
    }

    public void setProfileFloat5(Float value) {
        params.put(PARAM_PROFILE_FLOAT_5, value);
    }

    public void setProfileFloat6(Float value) {
        params.put(PARAM_PROFILE_FLOAT_6, value);
    }

    public void setProfileFloat7(Float value) {
        params.put(PARAM_PROFILE_FLOAT_7, value);
    }

    public void setProfileFloat8(Float value) {
        params.put(PARAM_PROFILE_FLOAT_8, value);
    }

    public void setProfileFloat9(Float value) {
        params.put(PARAM_PROFILE_FLOAT_9, value);
    }

    /**
     * Integer slots take any int value without checks; null stores a null entry, which toJson
     * skips.
     */
    public void setProfileInt1(Integer value) {
        params.put(PARAM_PROFILE_INT_1, value);
    }

    public void setProfileInt10(Integer value) {
        params.put(PARAM_PROFILE_INT_10, value);
    }

    public void setProfileInt2(Integer value) {
        params.put(PARAM_PROFILE_INT_2, value);
    }

    public void setProfileInt3(Integer value) {
        params.put(PARAM_PROFILE_INT_3, value);
    }

    public void setProfileInt4(Integer value) {
        params.put(PARAM_PROFILE_INT_4, value);
    }

    public void setProfileInt5(Integer value) {
        params.put(PARAM_PROFILE_INT_5, value);
    }

    public void setProfileInt6(Integer value) {
        params.put(PARAM_PROFILE_INT_6, value);
    }

    public void setProfileInt7(Integer value) {
        params.put(PARAM_PROFILE_INT_7, value);
    }

    public void setProfileInt8(Integer value) {
        params.put(PARAM_PROFILE_INT_8, value);
    }

    public void setProfileInt9(Integer value) {
        params.put(PARAM_PROFILE_INT_9, value);
    }

    /**
     * An empty string is kept and written as "" by toJson; only null is left out of the output.
     */
    public void setProfileString1(String value) {
        params.put(PARAM_PROFILE_STRING_1, value);
    }

    public void setProfileString10(String value) {
        params.put(PARAM_PROFILE_STRING_10, value);
    }

    public void setProfileString11(String value) {
        params.put(PARAM_PROFILE_STRING_11, value);
    }

    public void setProfileString12(String value) {
        params.put(PARAM_PROFILE_STRING_12, value);
    }

    public void setProfileString13(String value) {
        params.put(PARAM_PROFILE_STRING_13, value);
    }

    public void setProfileString14(String value) {
        params.put(PARAM_PROFILE_STRING_14, value);
    }

    public void setProfileString15(String value) {
        params.put(PARAM_PROFILE_STRING_15, value);
    }

    public void setProfileString16(String value) {
        params.put(PARAM_PROFILE_STRING_16, value);
    }

    public void setProfileString17(String value) {
        params.put(PARAM_PROFILE_STRING_17, value);
    }

    public void setProfileString18(String value) {
        params.put(PARAM_PROFILE_STRING_18, value);
    }

    public void setProfileString19(String value) {
        params.put(PARAM_PROFILE_STRING_19, value);
    }

    public void setProfileString2(String value) {
        params.put(PARAM_PROFILE_STRING_2, value);
    }

    public void setProfileString20(String value) {
        params.put(PARAM_PROFILE_STRING_20, value);
    }

    public void setProfileString3(String value) {
        params.put(PARAM_PROFILE_STRING_3, value);
    }

    public void setProfileString4(String value) {
        params.put(PARAM_PROFILE_STRING_4, value);
    }

    public void setProfileString5(String value) {
        params.put(PARAM_PROFILE_STRING_5, value);
    }

    public void setProfileString6(String value) {
        params.put(PARAM_PROFILE_STRING_6, value);
    }

    public void setProfileString7(String value) {
        params.put(PARAM_PROFILE_STRING_7, value);
    }

    public void setProfileString8(String value) {
        params.put(PARAM_PROFILE_STRING_8, value);
    }

    public void setProfileString9(String value) {
        params.put(PARAM_PROFILE_STRING_9, value);
    }

    /**
     * The int is boxed, so it is never null and putIfNotNull always stores it, overwriting the
     * previous update time.
     */
    void setUpdateTime(int updateTime) {
        TrackerUtils.putIfNotNull(params, PARAM_PROFILE_UPDATE_TIME, updateTime);
    }

    /**
     * A null passed in despite the annotation is ignored by putIfNotNull, which keeps any previous
     * user id.
     */
    void setUserId(@NonNull String userId) {
        TrackerUtils.putIfNotNull(params, PARAM_PROFILE_USER_ID, userId);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // A new object is built on each call, so later setter calls do not change JSON already
        // returned.
        final JSONObject result = new JSONObject();
        // Keys come out in HashMap iteration order, not slot order. putOpt skips entries whose
        // value is null, so unset slots and slots set to null are both absent from the result.
        for (Map.Entry<String, Object> pairs : params.entrySet()) {
            result.putOpt(pairs.getKey(), pairs.getValue());
        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        try {
            // Prefixes the class name to the JSON indented by two spaces. If toJson throws, for
            // example on a NaN float, the fallback shows empty braces and no field values.
            return "MRGSTrackerUserProfile" + toJson().toString(2);
        } catch (JSONException e) {
            return "MRGSTrackerUserProfile{}";
        }
    }


    /**
     * Empty or malformed input leaves the map empty. Keys that match no constant are still stored
     * and come out again from toJson, though no getter reads them. A JSON null is stored as
     * JSONObject.NULL, which typed getters turn into null and toJson writes back as null.
     */
    MRGSTrackerUserProfile(String json) {
        TrackerUtils.parseParams(params, json);
    }
}
