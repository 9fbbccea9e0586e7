package cn.com.garrolix.corelib.utils;

import java.util.regex.Pattern;

public class StringUtils {
    /**
     * http:// or https://, a host name or IPv4 address, optional port, optional path/query.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^https?://([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*"
                    + "(:\\d{1,5})?(/[^\\s]*)?$", Pattern.CASE_INSENSITIVE);

    private StringUtils() {
    }

    /**
     * @return true for null or ""
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * @return true when text is an http or https URL with a host, e.g. "http://10.0.0.2:8080/app/"
     */
    public static boolean isUrl(String text) {
        return text != null && URL_PATTERN.matcher(text.trim()).matches();
    }
}
