// Stand-in for the Baidu face SDK example helpers
// (com.baidu.idl.face.example.manager.QualityConfigManager): picks the quality thresholds of a
// quality level. Only level 0, the app's default, is built in (the stand-in's own thresholds: nothing
// reads them while the licence is refused); any other level gives no config (getConfig() null).
package com.baidu.idl.face.example.manager;

import android.content.Context;

import com.baidu.idl.face.example.model.QualityConfig;

public class QualityConfigManager {

    private static QualityConfigManager sInstance;

    private QualityConfig mConfig;

    private QualityConfigManager() {
    }

    public static synchronized QualityConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new QualityConfigManager();
        }
        return sInstance;
    }

    public void readQualityFile(Context context, int qualityLevel) {
        mConfig = qualityLevel == 0 ? new QualityConfig(0.6f, 50f, 200f, 0.6f, 15) : null;
    }

    public QualityConfig getConfig() {
        return mConfig;
    }
}
