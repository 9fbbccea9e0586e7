// Stand-in for the Baidu map SDK (com.baidu.mapapi.SDKInitializer): initialises the map renderer.
// The app shows no native map, so there is nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
