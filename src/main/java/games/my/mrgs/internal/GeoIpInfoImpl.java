/*
 * An immutable holder of country, region and city read from a JSON object string through
 * MRGSJson.optString. The copy constructor and copy() duplicate the three fields so that the
 * fetcher can give callers their own instance.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONException;
import org.json.JSONObject;

final class GeoIpInfoImpl implements MRGSGeoIpInfo {

    private final String country;
    private final String region;
    private final String city;

    /**
     * Throws JSONException when the text does not parse as a JSON object; how missing keys are
     * handled is left to MRGSJson.optString.
     */
    GeoIpInfoImpl(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        country = MRGSJson.optString(jsonObject, "country");
        region = MRGSJson.optString(jsonObject, "region");
        city = MRGSJson.optString(jsonObject, "city");
    }

    GeoIpInfoImpl(GeoIpInfoImpl other) {
        this.country = other.country;
        this.region = other.region;
        this.city = other.city;
    }

    GeoIpInfoImpl copy() {
        return new GeoIpInfoImpl(this);
    }

    @Override
    public String getCity() {
        return this.city;
    }

    @Override
    public String getCountry() {
        return this.country;
    }

    @Override
    public String getRegion() {
        return this.region;
    }

    @Override
    public String toString() {
        return "MRGSGeoIpInfo{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                ", city='" + city + '\'' +
                '}';
    }
}
