// Stand-in for the picture selector library (com.luck.picture.lib.PictureSelectionModel, v2 API):
// the options of one pick or capture; forResult starts it.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

public class PictureSelectionModel {

    /** selectionMode values. */
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;

    private final PictureSelector mSelector;
    private final int mChooseMode;
    private final boolean mOpenCamera;
    private boolean mIsCamera = true;
    private int mMaxSelectNum = 9;
    private int mSelectionMode = MULTIPLE;
    private int mRecordVideoSecond = 60;
    private int mRecordVideoMinSecond;
    private ImageEngine mImageEngine;

    PictureSelectionModel(PictureSelector selector, int chooseMode, boolean openCamera) {
        mSelector = selector;
        mChooseMode = chooseMode;
        mOpenCamera = openCamera;
    }

    /** Gallery only: whether the picker also offers taking a new photo / video. */
    public PictureSelectionModel isCamera(boolean isCamera) {
        mIsCamera = isCamera;
        return this;
    }

    /** Gallery only: most items one pick may return (MULTIPLE mode). */
    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        mMaxSelectNum = maxSelectNum;
        return this;
    }

    /** SINGLE (1) or MULTIPLE (2). */
    public PictureSelectionModel selectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
        return this;
    }

    /** The engine that shows images. The system camera and picker show their own. */
    public PictureSelectionModel imageEngine(ImageEngine imageEngine) {
        mImageEngine = imageEngine;
        return this;
    }

    /** Longest video the camera records, in seconds. */
    public PictureSelectionModel recordVideoSecond(int seconds) {
        mRecordVideoSecond = seconds;
        return this;
    }

    /** Shortest video accepted, in seconds; shorter recordings are dropped. */
    public PictureSelectionModel recordVideoMinSecond(int seconds) {
        mRecordVideoMinSecond = seconds;
        return this;
    }

    /** Starts the pick or capture; the listener gets the media or onCancel (on the main thread). */
    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        Activity activity = mSelector.getActivity();
        if (activity == null) {
            return;
        }
        PictureSelectorActivity.setListener(listener);
        Intent intent = new Intent(activity, PictureSelectorActivity.class)
                .putExtra(PictureSelectorActivity.EXTRA_CHOOSE_MODE, mChooseMode)
                .putExtra(PictureSelectorActivity.EXTRA_OPEN_CAMERA, mOpenCamera)
                .putExtra(PictureSelectorActivity.EXTRA_IS_CAMERA, mIsCamera)
                .putExtra(PictureSelectorActivity.EXTRA_MAX_SELECT_NUM,
                        mSelectionMode == SINGLE ? 1 : Math.max(1, mMaxSelectNum))
                .putExtra(PictureSelectorActivity.EXTRA_RECORD_VIDEO_SECOND, mRecordVideoSecond)
                .putExtra(PictureSelectorActivity.EXTRA_RECORD_VIDEO_MIN_SECOND, mRecordVideoMinSecond);
        activity.startActivity(intent);
    }
}
