// Stand-in for the Baidu face SDK example helpers
// (com.baidu.idl.face.example.manager.QualityConfigManager): picks the quality thresholds of a
// quality level. The levels are built in: 0 normal, 1 lenient, 2 strict; any other level gives no
// config (getConfig() null).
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
        switch (qualityLevel) {
            case 0:
                mConfig = new QualityConfig(0.5f, 40f, 220f, 0.5f, 20);
                break;
            case 1:
                mConfig = new QualityConfig(0.8f, 30f, 240f, 0.7f, 30);
                break;
            case 2:
                mConfig = new QualityConfig(0.3f, 50f, 200f, 0.3f, 15);
                break;
            default:
                mConfig = null;
                break;
        }
    }

    public QualityConfig getConfig() {
        return mConfig;
    }
}
