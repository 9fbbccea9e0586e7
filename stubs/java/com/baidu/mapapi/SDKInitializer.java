// Stand-in for the Baidu map SDK (com.baidu.mapapi.SDKInitializer): initialises the map renderer.
// The app shows no native map, so there is nothing to set up; a missing context is still refused.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
    }
}
