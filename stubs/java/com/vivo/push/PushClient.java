// Stand-in for the vivo push SDK (com.vivo.push.PushClient): the vendor push channel. The channel
// needs the vendor's push service on a vivo phone; the stand-in has none, so isSupport() is false.
package com.vivo.push;

import android.content.Context;

public class PushClient {

    private static PushClient sInstance;

    private PushClient() {
    }

    public static synchronized PushClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushClient();
        }
        return sInstance;
    }

    /** Whether the vendor push channel can be used on this device: never, off a vivo phone. */
    public boolean isSupport() {
        return false;
    }
}
