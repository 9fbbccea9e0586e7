package cn.com.garrolix.xrm.model;

/**
 * Answer of the Google reverse geocoding API (geocode/json?latlng=..&key=..), the type of
 * Api.getAddressByGoogleMap. Nothing in the app reads its fields.
 */
public class GoogleMapLocation {
}
