// Stand-in for the picture selector library's screens (com.luck.picture.lib, v2 API): a window-less
// activity that asks the system for the media (ACTION_IMAGE_CAPTURE, ACTION_VIDEO_CAPTURE with the
// duration limit, ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE and the max count), copies what comes
// back into the app's files (<external files>/PictureSelector) and hands it to the listener of
// PictureSelectionModel.forResult as LocalMedia. A cancel, or no app to take the request, calls
// onCancel. Must be declared in the app's manifest (translucent, no title).
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library, whose own activities show an album grid and a camera screen, this stub shows
 * no window of its own. It passes each request to whatever system camera or picker app answers the
 * intent, so the look, the limits honoured and the items returned depend on that app.
 */
public class PictureSelectorActivity extends Activity {

    static final String EXTRA_CHOOSE_MODE = "picture.choose_mode";
    static final String EXTRA_OPEN_CAMERA = "picture.open_camera";
    static final String EXTRA_IS_CAMERA = "picture.is_camera";
    static final String EXTRA_MAX_SELECT_NUM = "picture.max_select_num";
    static final String EXTRA_RECORD_VIDEO_SECOND = "picture.record_video_second";
    static final String EXTRA_RECORD_VIDEO_MIN_SECOND = "picture.record_video_min_second";

    private static final String TAG = "PictureSelector";
    private static final int REQUEST_MEDIA = 909;

    private static OnResultCallbackListener<LocalMedia> sListener;

    private int mChooseMode;
    private int mMaxSelectNum;
    private int mMinVideoSecond;
    /** Where the camera writes (camera, or gallery with the camera offered). */
    private File mOutputFile;

    static void setListener(OnResultCallbackListener<LocalMedia> listener) {
        sListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mChooseMode = intent.getIntExtra(EXTRA_CHOOSE_MODE, PictureMimeType.ofImage());
        mMaxSelectNum = intent.getIntExtra(EXTRA_MAX_SELECT_NUM, 1);
        mMinVideoSecond = intent.getIntExtra(EXTRA_RECORD_VIDEO_MIN_SECOND, 0);

        Intent request;
        boolean video = mChooseMode == PictureMimeType.ofVideo();
        if (intent.getBooleanExtra(EXTRA_OPEN_CAMERA, false)) {
            request = captureIntent(video, intent.getIntExtra(EXTRA_RECORD_VIDEO_SECOND, 0));
        } else {
            request = new Intent(Intent.ACTION_GET_CONTENT);
            request.addCategory(Intent.CATEGORY_OPENABLE);
            request.setType(video ? "video/*" : "image/*");
            if (mMaxSelectNum > 1) {
                request.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                request.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, mMaxSelectNum);
            }
            if (intent.getBooleanExtra(EXTRA_IS_CAMERA, false)) {
                Intent chooser = Intent.createChooser(request, null);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[]{captureIntent(video, intent.getIntExtra(EXTRA_RECORD_VIDEO_SECOND, 0))});
                request = chooser;
            }
        }
        try {
            startActivityForResult(request, REQUEST_MEDIA);
        } catch (RuntimeException e) {
            // ActivityNotFoundException, SecurityException, FileUriExposedException
            Log.w(TAG, "cannot start " + request, e);
            finishWith(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MEDIA) {
            return;
        }
        List<LocalMedia> result = null;
        if (resultCode == RESULT_OK) {
            try {
                result = collect(data);
            } catch (IOException e) {
                Log.w(TAG, "cannot copy the media", e);
            }
        }
        if (result == null || result.isEmpty()) {
            if (mOutputFile != null && mOutputFile.length() == 0) {
                mOutputFile.delete();
            }
            result = null;
        }
        finishWith(result);
    }

    /** The camera intent writing to a new file in the app's folder (mOutputFile). */
    private Intent captureIntent(boolean video, int maxSeconds) {
        mOutputFile = newFile(video ? "VID" : "IMG", video ? "mp4" : "jpg", 0);
        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mOutputFile));
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (video && maxSeconds > 0) {
            capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxSeconds);
        }
        return capture;
    }

    /** The media of the system's answer, copied into the app's folder. */
    private List<LocalMedia> collect(Intent data) throws IOException {
        List<LocalMedia> result = new ArrayList<>();
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        boolean fromCamera = mOutputFile != null && mOutputFile.length() > 0;
        if (fromCamera) {
            boolean video = mOutputFile.getName().endsWith(".mp4");
            addMedia(result, mOutputFile, video ? "video/mp4" : "image/jpeg");
        } else if (!uris.isEmpty()) {
            if (mOutputFile != null) {
                mOutputFile.delete();
            }
            for (Uri uri : uris) {
                // Items past the maximum are dropped without notice because a system picker may
                // not honour the limit. The library's own album stops the user from selecting more
                // than the maximum in the first place.
                if (result.size() >= mMaxSelectNum) {
                    break;
                }
                String name = uri.getLastPathSegment();
                String mimeType = getContentResolver().getType(uri);
                if (mimeType == null) {
                    mimeType = mimeTypeOf(name, mChooseMode == PictureMimeType.ofVideo() ? "video/mp4" : "image/jpeg");
                }
                File copy = newFile(PictureMimeType.isHasVideo(mimeType) ? "VID" : "IMG", extensionOf(name, mimeType), result.size());
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(copy)) {
                    if (in == null) {
                        throw new IOException("no stream for " + uri);
                    }
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                addMedia(result, copy, mimeType);
            }
        }
        return result;
    }

    /** Adds the LocalMedia of file, unless it is a video shorter than the minimum. */
    private void addMedia(List<LocalMedia> result, File file, String mimeType) {
        if (PictureMimeType.isHasVideo(mimeType) && mMinVideoSecond > 0) {
            long duration = videoDuration(file);
            if (duration > 0 && duration < mMinVideoSecond * 1000L) {
                Log.w(TAG, "video shorter than " + mMinVideoSecond + " s dropped: " + file);
                file.delete();
                return;
            }
        }
        // Only the real path and mime type are filled in. The library's own loader also sets
        // fields such as width, height, size and duration, which this stub never sets.
        LocalMedia media = new LocalMedia();
        media.setRealPath(file.getAbsolutePath());
        media.setMimeType(mimeType);
        result.add(media);
    }

    private static long videoDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to free
            }
        }
    }

    private File newFile(String prefix, String extension, int index) {
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        dir = new File(dir, "PictureSelector");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot make " + dir);
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        return new File(dir, prefix + "_" + time + "_" + index + "." + extension);
    }

    /** The mime type for a file name's extension, else fallback. */
    static String mimeTypeOf(String name, String fallback) {
        String extension = name == null || name.lastIndexOf('.') < 0 ? ""
                : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = TextUtils.isEmpty(extension) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            return mimeType;
        }
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            default:
                return fallback;
        }
    }

    /** The extension for a copy: the source name's if it has one, else one for the mime type. */
    private static String extensionOf(String name, String mimeType) {
        if (name != null) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0 && name.length() - dot - 1 >= 2 && name.length() - dot - 1 <= 4) {
                return name.substring(dot + 1).toLowerCase(Locale.US);
            }
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null) {
            return extension;
        }
        return PictureMimeType.isHasVideo(mimeType) ? "mp4" : "jpg";
    }

    /** Finishes and answers the listener: the media, or onCancel for null. */
    private void finishWith(List<LocalMedia> result) {
        OnResultCallbackListener<LocalMedia> listener = sListener;
        sListener = null;
        finish();
        if (listener == null) {
            return;
        }
        if (result == null) {
            listener.onCancel();
        } else {
            listener.onResult(result);
        }
    }
}
