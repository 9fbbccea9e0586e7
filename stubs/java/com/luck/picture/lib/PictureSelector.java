// Stand-in for the picture selector library (com.luck.picture.lib.PictureSelector, v2 API): the
// entry point. openCamera / openGallery give a PictureSelectionModel whose forResult starts the
// stand-in's PictureSelectorActivity (system camera or picker); externalPictureVideo shows a file
// in whatever app views its type.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

public final class PictureSelector {

    private final WeakReference<Activity> mActivity;

    private PictureSelector(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /** Picks media of chooseMode (PictureMimeType.ofImage() etc.) from the system picker. */
    public PictureSelectionModel openGallery(int chooseMode) {
        return new PictureSelectionModel(this, chooseMode, false);
    }

    /** Takes a photo (ofImage) or records a video (ofVideo) with the system camera. */
    public PictureSelectionModel openCamera(int chooseMode) {
        return new PictureSelectionModel(this, chooseMode, true);
    }

    /** Opens the picture or video file at path (or a url) with ACTION_VIEW. */
    public void externalPictureVideo(String path) {
        Activity activity = getActivity();
        if (activity == null || path == null) {
            return;
        }
        Uri uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, PictureSelectorActivity.mimeTypeOf(uri.getLastPathSegment(), "*/*"));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w("PictureSelector", "cannot open " + path, e);
            Toast.makeText(activity, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    Activity getActivity() {
        return mActivity.get();
    }
}
