// Stand-in for the Baidu face SDK (com.baidu.idl.face.platform.FaceConfig): the face capture
// settings (quality thresholds, liveness actions, crop size). Getters and setters hold the values.
package com.baidu.idl.face.platform;

import java.util.ArrayList;
import java.util.List;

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

    public float getBlurnessValue() {
        return mBlurnessValue;
    }

    public void setBlurnessValue(float value) {
        mBlurnessValue = value;
    }

    public float getBrightnessValue() {
        return mBrightnessValue;
    }

    public void setBrightnessValue(float value) {
        mBrightnessValue = value;
    }

    public float getBrightnessMaxValue() {
        return mBrightnessMaxValue;
    }

    public void setBrightnessMaxValue(float value) {
        mBrightnessMaxValue = value;
    }

    public float getOcclusionLeftEyeValue() {
        return mOcclusionLeftEyeValue;
    }

    public void setOcclusionLeftEyeValue(float value) {
        mOcclusionLeftEyeValue = value;
    }

    public float getOcclusionRightEyeValue() {
        return mOcclusionRightEyeValue;
    }

    public void setOcclusionRightEyeValue(float value) {
        mOcclusionRightEyeValue = value;
    }

    public float getOcclusionNoseValue() {
        return mOcclusionNoseValue;
    }

    public void setOcclusionNoseValue(float value) {
        mOcclusionNoseValue = value;
    }

    public float getOcclusionMouthValue() {
        return mOcclusionMouthValue;
    }

    public void setOcclusionMouthValue(float value) {
        mOcclusionMouthValue = value;
    }

    public float getOcclusionLeftContourValue() {
        return mOcclusionLeftContourValue;
    }

    public void setOcclusionLeftContourValue(float value) {
        mOcclusionLeftContourValue = value;
    }

    public float getOcclusionRightContourValue() {
        return mOcclusionRightContourValue;
    }

    public void setOcclusionRightContourValue(float value) {
        mOcclusionRightContourValue = value;
    }

    public float getOcclusionChinValue() {
        return mOcclusionChinValue;
    }

    public void setOcclusionChinValue(float value) {
        mOcclusionChinValue = value;
    }

    public int getHeadPitchValue() {
        return mHeadPitchValue;
    }

    public void setHeadPitchValue(int value) {
        mHeadPitchValue = value;
    }

    public int getHeadYawValue() {
        return mHeadYawValue;
    }

    public void setHeadYawValue(int value) {
        mHeadYawValue = value;
    }

    public int getHeadRollValue() {
        return mHeadRollValue;
    }

    public void setHeadRollValue(int value) {
        mHeadRollValue = value;
    }

    public int getMinFaceSize() {
        return mMinFaceSize;
    }

    public void setMinFaceSize(int value) {
        mMinFaceSize = value;
    }

    public float getNotFaceValue() {
        return mNotFaceValue;
    }

    public void setNotFaceValue(float value) {
        mNotFaceValue = value;
    }

    public float getEyeClosedValue() {
        return mEyeClosedValue;
    }

    public void setEyeClosedValue(float value) {
        mEyeClosedValue = value;
    }

    public int getCacheImageNum() {
        return mCacheImageNum;
    }

    public void setCacheImageNum(int value) {
        mCacheImageNum = value;
    }

    public List<LivenessTypeEnum> getLivenessTypeList() {
        return mLivenessTypeList;
    }

    /** Keeps a copy of the list. */
    public void setLivenessTypeList(List<LivenessTypeEnum> value) {
        mLivenessTypeList = new ArrayList<>(value);
    }

    public boolean isLivenessRandom() {
        return mLivenessRandom;
    }

    public void setLivenessRandom(boolean value) {
        mLivenessRandom = value;
    }

    public boolean isSound() {
        return mSound;
    }

    public void setSound(boolean value) {
        mSound = value;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float value) {
        mScale = value;
    }

    public int getCropHeight() {
        return mCropHeight;
    }

    public void setCropHeight(int value) {
        mCropHeight = value;
    }

    public int getCropWidth() {
        return mCropWidth;
    }

    public void setCropWidth(int value) {
        mCropWidth = value;
    }

    public float getEnlargeRatio() {
        return mEnlargeRatio;
    }

    public void setEnlargeRatio(float value) {
        mEnlargeRatio = value;
    }

    public long getTimeDetectModule() {
        return mTimeDetectModule;
    }

    public void setTimeDetectModule(long value) {
        mTimeDetectModule = value;
    }

    public float getFaceFarRatio() {
        return mFaceFarRatio;
    }

    public void setFaceFarRatio(float value) {
        mFaceFarRatio = value;
    }

    public float getFaceClosedRatio() {
        return mFaceClosedRatio;
    }

    public void setFaceClosedRatio(float value) {
        mFaceClosedRatio = value;
    }
}
