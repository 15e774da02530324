package games.my.mrgs;

/**
 * Where the server places the device by its IP address.
 */
public interface MRGSGeoIpInfo {
    String getCity();

    String getCountry();

    String getRegion();
}
