/*
 * Plain holder of the values a photo watermark can show. It carries the capture moment as a
 * timestamp plus formatted date, time and weekday strings, the raw latitude and longitude, the
 * orientation, an address split into province, city and district, and the product and user names.
 * The address fields have getters but no setters in this class.
 */
package cn.com.garrolix.corelib.model;

/**
 * What the photo watermark shows: the EXIF time, place and orientation of an image, and the app
 * and user names. The address parts come from a reverse geocoding of the EXIF location.
 */
public class Bean_ImageExif {

    /**
     * Nothing in this class keeps the timestamp and the date, time and weekday strings in step, so
     * whoever sets one must set the others.
     */
    private long timeStamp;

    private String date;

    private String time;

    private String dayOfWeek;

    /**
     * A float, so a coordinate keeps only about seven significant digits, such as 116.4074.
     */
    private float originalLatitude;

    private float originalLongitude;

    /**
     * Stored as given; no range is checked here.
     */
    private int orientation;

    private String address;

    private String provinceName;

    private String cityName;

    private String districtName;

    private String productName;

    private String userName;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public float getOriginalLatitude() {
        return originalLatitude;
    }

    public void setOriginalLatitude(float originalLatitude) {
        this.originalLatitude = originalLatitude;
    }

    public float getOriginalLongitude() {
        return originalLongitude;
    }

    public void setOriginalLongitude(float originalLongitude) {
        this.originalLongitude = originalLongitude;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getAddress() {
        return address;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getDistrictName() {
        return districtName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
