// Stand-in for the small video recorder library (com.mabeijianxi.smallvideorecord2.StringUtils).
package com.mabeijianxi.smallvideorecord2;

public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
