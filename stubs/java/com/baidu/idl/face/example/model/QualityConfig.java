// Stand-in for the Baidu face SDK example helpers (com.baidu.idl.face.example.model.QualityConfig):
// one set of face quality thresholds (blur, illumination, occlusion per face part, head angles).
package com.baidu.idl.face.example.model;

public class QualityConfig {
    private final float mBlur;
    private final float mMinIllum;
    private final float mMaxIllum;
    private final float mOcclusion;
    private final int mAngle;

    /**
     * blur, minIllum and maxIllum as named; occlusion is the limit for every face part; angle the
     * limit for pitch, yaw and roll (degrees).
     */
    public QualityConfig(float blur, float minIllum, float maxIllum, float occlusion, int angle) {
        mBlur = blur;
        mMinIllum = minIllum;
        mMaxIllum = maxIllum;
        mOcclusion = occlusion;
        mAngle = angle;
    }

    public float getBlur() {
        return mBlur;
    }

    public float getMinIllum() {
        return mMinIllum;
    }

    public float getMaxIllum() {
        return mMaxIllum;
    }

    public float getLeftEyeOcclusion() {
        return mOcclusion;
    }

    public float getRightEyeOcclusion() {
        return mOcclusion;
    }

    public float getNoseOcclusion() {
        return mOcclusion;
    }

    public float getMouseOcclusion() {
        return mOcclusion;
    }

    public float getLeftContourOcclusion() {
        return mOcclusion;
    }

    public float getRightContourOcclusion() {
        return mOcclusion;
    }

    public float getChinOcclusion() {
        return mOcclusion;
    }

    public int getPitch() {
        return mAngle;
    }

    public int getYaw() {
        return mAngle;
    }

    public int getRoll() {
        return mAngle;
    }
}
