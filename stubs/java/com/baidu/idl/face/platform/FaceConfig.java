// Stand-in for the Baidu face SDK (com.baidu.idl.face.platform.FaceConfig): the face capture
// settings (quality thresholds, liveness actions, crop size). The setters hold the values.
package com.baidu.idl.face.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub only stores each value in its field and offers no getters, so nothing set here is read
 * back, whereas the SDK's FaceConfig exposes each setting through a getter for its detector to
 * use.
 */
public class FaceConfig {
    private float mBlurnessValue;
    private float mBrightnessValue;
    private float mBrightnessMaxValue;
    private float mOcclusionLeftEyeValue;
    private float mOcclusionRightEyeValue;
    private float mOcclusionNoseValue;
    private float mOcclusionMouthValue;
    private float mOcclusionLeftContourValue;
    private float mOcclusionRightContourValue;
    private float mOcclusionChinValue;
    private int mHeadPitchValue;
    private int mHeadYawValue;
    private int mHeadRollValue;
    private int mMinFaceSize;
    private float mNotFaceValue;
    private float mEyeClosedValue;
    private int mCacheImageNum;
    private List<LivenessTypeEnum> mLivenessTypeList = new ArrayList<>();
    private boolean mLivenessRandom;
    private boolean mSound;
    private float mScale;
    private int mCropHeight;
    private int mCropWidth;
    private float mEnlargeRatio;
    private long mTimeDetectModule;
    private float mFaceFarRatio;
    private float mFaceClosedRatio;

    public void setBlurnessValue(float value) {
        mBlurnessValue = value;
    }

    public void setBrightnessValue(float value) {
        mBrightnessValue = value;
    }

    public void setBrightnessMaxValue(float value) {
        mBrightnessMaxValue = value;
    }

    public void setOcclusionLeftEyeValue(float value) {
        mOcclusionLeftEyeValue = value;
    }

    public void setOcclusionRightEyeValue(float value) {
        mOcclusionRightEyeValue = value;
    }

    public void setOcclusionNoseValue(float value) {
        mOcclusionNoseValue = value;
    }

    public void setOcclusionMouthValue(float value) {
        mOcclusionMouthValue = value;
    }

    public void setOcclusionLeftContourValue(float value) {
        mOcclusionLeftContourValue = value;
    }

    public void setOcclusionRightContourValue(float value) {
        mOcclusionRightContourValue = value;
    }

    public void setOcclusionChinValue(float value) {
        mOcclusionChinValue = value;
    }

    public void setHeadPitchValue(int value) {
        mHeadPitchValue = value;
    }

    public void setHeadYawValue(int value) {
        mHeadYawValue = value;
    }

    public void setHeadRollValue(int value) {
        mHeadRollValue = value;
    }

    public void setMinFaceSize(int value) {
        mMinFaceSize = value;
    }

    public void setNotFaceValue(float value) {
        mNotFaceValue = value;
    }

    public void setEyeClosedValue(float value) {
        mEyeClosedValue = value;
    }

    public void setCacheImageNum(int value) {
        mCacheImageNum = value;
    }

    /** Keeps a copy of the list. */
    public void setLivenessTypeList(List<LivenessTypeEnum> value) {
        mLivenessTypeList = new ArrayList<>(value);
    }

    public void setLivenessRandom(boolean value) {
        mLivenessRandom = value;
    }

    public void setSound(boolean value) {
        mSound = value;
    }

    public void setScale(float value) {
        mScale = value;
    }

    public void setCropHeight(int value) {
        mCropHeight = value;
    }

    public void setCropWidth(int value) {
        mCropWidth = value;
    }

    public void setEnlargeRatio(float value) {
        mEnlargeRatio = value;
    }

    public void setTimeDetectModule(long value) {
        mTimeDetectModule = value;
    }

    public void setFaceFarRatio(float value) {
        mFaceFarRatio = value;
    }

    public void setFaceClosedRatio(float value) {
        mFaceClosedRatio = value;
    }
}
