package cn.com.garrolix.corelib.model;

/**
 * One HTTP header (name and value) that the server asks the app to send with a cloud upload.
 */
public class HeadersEntity {
    public String name;
    public String value;
}
