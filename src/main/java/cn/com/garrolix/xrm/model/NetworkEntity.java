package cn.com.garrolix.xrm.model;

/**
 * Network state handed to the page by getChangeNetWorkStatus(json). status: "2" Wi-Fi, "1" mobile
 * data, "0" offline; strength: the Wi-Fi level 0..4 or the mobile signal in dBm.
 */
public class NetworkEntity {
    public String status;
    public String strength;
}
