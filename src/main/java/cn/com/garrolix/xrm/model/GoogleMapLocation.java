package cn.com.garrolix.xrm.model;

import java.util.List;

/**
 * Answer of the Google reverse geocoding API (geocode/json?latlng=..&key=..). status "OK" when
 * results holds at least one address.
 */
public class GoogleMapLocation {
    public String status;
    public List<Result> results;

    public static class Result {
        public String formatted_address;
        public List<AddressComponent> address_components;
    }

    /**
     * types holds e.g. "administrative_area_level_1" (province), "locality" (city),
     * "sublocality" or "administrative_area_level_2" (district).
     */
    public static class AddressComponent {
        public String long_name;
        public String short_name;
        public List<String> types;
    }
}
