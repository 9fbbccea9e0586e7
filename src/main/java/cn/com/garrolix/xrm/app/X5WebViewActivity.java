package cn.com.garrolix.xrm.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_ImageExif;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.model.BindCallbackEntity;
import cn.com.garrolix.corelib.model.CallBack2H5Entity;
import cn.com.garrolix.corelib.model.FileInfoEntity;
import cn.com.garrolix.corelib.model.SignRequestEntity;
import cn.com.garrolix.corelib.model.UploadFileEntity;
import cn.com.garrolix.corelib.model.VideoEntity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.utils.Utils;
import cn.com.garrolix.corelib.utils.Utils_Download;
import cn.com.garrolix.corelib.utils.Utils_Image;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.attachment.AttachmentManager;
import cn.com.garrolix.xrm.attachment.AttachmentModel;
import cn.com.garrolix.xrm.attachment.BaseUpload;
import cn.com.garrolix.xrm.attachment.ImageUpload;
import cn.com.garrolix.xrm.attachment.ImageUpload2Cloud;
import cn.com.garrolix.xrm.attachment.UploadUtils;
import cn.com.garrolix.xrm.attachment.VideoUpload2Cloud;
import cn.com.garrolix.xrm.dialog.DownloadDialog;
import cn.com.garrolix.xrm.dialog.FuncPrivacyDialog;
import cn.com.garrolix.xrm.login.LoginPWActivity;
import cn.com.garrolix.xrm.model.Privacy;
import cn.com.garrolix.xrm.model.PrivacyEntity;
import cn.com.garrolix.xrm.print.BluetoothActivity;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.util.MessageEvent;
import cn.com.garrolix.xrm.version.VersionDialog;
import cn.com.garrolix.xrm.version.VersionManager;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.PermissionUtils;
import com.google.gson.Gson;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jdeferred.android.AndroidDeferredManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * The H5 container: shows the downloaded H5 app (extra "extra.url" = "main"), a sub-app or a push
 * link in a WebView and offers the page native services through the bridge XrmImageData. Answers
 * reach the page through evaluateJavascript. Media handed to the page are kept in the temp
 * directory as <id>.jpg / <id>.mp4 and named "file://<id>" on the page; the WebViewClient serves
 * them from there.
 */
public class X5WebViewActivity extends BaseActivity {
    static final String TAG = "X5WebViewActivity";
    private static final String EXTRA_URL = "extra.url";
    private static final String MAIN_URL = "main";
    /** Prefix of the media ids handed to the page; AttachmentManager cuts its 7 characters off. */
    static final String LOCAL_ID_PREFIX = "file://";
    /**
     * SharedPreferences file whose boolean entries, keyed by privacyKey, record agreed consents.
     */
    private static final String PRIVACY_PREFERENCES = "func_privacy";
    /**
     * The request codes tell onActivityResult which of camera photo, camera video or printer
     * choice has returned.
     */
    private static final int REQUEST_TAKE_PHOTO = 101;
    private static final int REQUEST_TAKE_VIDEO = 102;
    private static final int REQUEST_CONNECT_PRINTER = 103;
    private static final int DEFAULT_VIDEO_SECONDS = 15;

    /** Goes on with a function once its privacy terms are agreed (or need no consent). */
    public interface PrivacyCallback {
        void onCallback();
    }

    /** Called when the user declines a function's privacy terms. */
    public interface PrivacyCancelCallback {
        void onCancelCallback();
    }

    /**
     * Same object as this; PreviewDownloadListener uses it for its error toast.
     */
    Context context;
    WebView mWebView;
    /**
     * Only the most recent dialog is held, and PrivacyDialogListener dismisses the dialog through
     * this field.
     */
    FuncPrivacyDialog privacyDialog;
    private XrmImageData mImageData;
    private NetworkChangedReceiver mNetworkReceiver;
    /** The push payload (extra "JMessageExtra"), handed to the page once it has loaded. */
    private String mPushMessage;
    /** Where the system camera writes (takeVuePhoto, XrmImageData.takeVideo). */
    private File mCaptureFile;
    /** Set by takeVuePhoto: widest image kept (0 = any) and JPEG quality of the saved images. */
    private int mPhotoMaxWidth;
    /**
     * Stays 80 until takeVuePhoto changes it. saveJpeg uses it for every JPEG, first frames of
     * videos included.
     */
    private int mPhotoQuality = 80;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView();
        // The lines from here on use mWebView, which initViews sets, so the layout step must come
        // first.
        mNetworkReceiver = new NetworkChangedReceiver(this, mWebView);
        // Registered here and unregistered in onDestroy; the receiver and the EventBus
        // registration below must stay paired with those calls.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        EventBus.getDefault().register(this);
        // The page is loaded only after the WebView has its settings and bridge, so its scripts
        // find XrmImageData.
        loadPage(getIntent());
        checkAppUpdate();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_x5_webview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initViews() {
        mWebView = findViewById(R.id.x5_webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        WebView.setWebContentsDebuggingEnabled(AppUtils.isHtmlDebuggable(this));
        mImageData = new XrmImageData(this);
        // The page reaches this object as window.XrmImageData. onActivityResult also uses the same
        // instance for camera videos.
        mWebView.addJavascriptInterface(mImageData, "XrmImageData");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // For URLs that are not media ids, getMediaResponse returns null and the WebView
                // loads them as usual.
                WebResourceResponse media = getMediaResponse(request.getUrl());
                return media != null ? media : super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The push payload is handed over once, after a page load, and then cleared so
                // that later loads do not repeat it.
                if (mPushMessage != null) {
                    callJs("onAppPushMessage", jsArg(mPushMessage));
                    mPushMessage = null;
                }
            }
        });
    }

    /**
     * "main" opens the H5 app's index.html (with the app_offline extra as query); another url,
     * or else the intent's data (a push link), is loaded as given.
     */
    private void loadPage(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (MAIN_URL.equals(url)) {
            url = "file://" + VersionManager.getInstance(this).getHtml5Dir() + "/index.html";
            // getExtras() is only read here, where the url extra was found. An app_offline value
            // of 1 gives ".../index.html?app_offline=1".
            Object offline = intent.getExtras().get("app_offline");
            if (offline != null) {
                url += "?app_offline=" + offline;
            }
        } else if (TextUtils.isEmpty(url) && intent.getData() != null) {
            url = intent.getData().toString();
        }
        // Stored even when null; onPageFinished then has nothing to send.
        mPushMessage = intent.getStringExtra("JMessageExtra");
        // When neither an extra nor data gives a URL, the WebView stays empty.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Serves "file://<id>" (the WebView may add a "/") from the temp directory: <id>.jpg as image,
     * else <id>.mp4 as video.
     */
    private WebResourceResponse getMediaResponse(Uri uri) {
        String id = uri.getHost();
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || TextUtils.isEmpty(id) || !(TextUtils.isEmpty(path) || "/".equals(path))) {
            return null;
        }
        File dir = Environment.getTempDirectory(this);
        AttachmentManager manager = AttachmentManager.getInstance(this);
        // The jpg is checked first, so an id that has both files is served as the image.
        if (new File(dir, id + ".jpg").isFile()) {
            return new WebResourceResponse("image/jpeg", null, manager.getImageResponse(id));
        }
        if (new File(dir, id + ".mp4").isFile()) {
            return new WebResourceResponse("video/mp4", null, manager.getVideoResponse(id));
        }
        return null;
    }

    /** Shows VersionDialog (which starts AppDownloadTask) when the server offers an app update. */
    private void checkAppUpdate() {
        // The update check runs as a deferred task. Only an answer with an update, arriving before
        // the activity finishes, shows the dialog.
        new AndroidDeferredManager().when(() -> VersionManager.getInstance(this).checkAppUpdateSync())
                .done(version -> {
                    if (version != null && version.isUpdate() && !isFinishing()) {
                        new VersionDialog(this, version).show(null);
                    }
                })
                .fail(e -> Log.e(TAG, "checkAppUpdate", e));
    }

    /** A push message received while the page is open. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Gson turns the event into a JSON object, which is passed as the argument without
        // quoting.
        callJs("onAppPushMessage", new Gson().toJson(event));
    }

    void callJs(String function, String argument) {
        // The argument goes into the script as written, so it must be a JS expression. Callers
        // pass jsArg output, JSON, "true"/"false", or "" for a call with no argument.
        mWebView.evaluateJavascript(function + "(" + argument + ")", null);
    }

    /** The text itself when it is a JSON object or array, else the text as a JS string. */
    static String jsArg(String text) {
        // A null text becomes the JS literal null.
        if (text == null) {
            return "null";
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            // '{"a":1}' is returned as it is. '{"a":1} x' has text after the value, so nextClean()
            // is not 0 and the text gets quoted. '42' or 'hello' is not an object or array, so it
            // is sent as a JS string.
            if ((value instanceof JSONObject || value instanceof JSONArray) && tokener.nextClean() == 0) {
                return text;
            }
        } catch (JSONException ignored) {
            // not JSON: quoted below
        }
        // quote escapes the text into a double-quoted JSON string, so any text is a valid JS
        // argument.
        return JSONObject.quote(text);
    }

    static String errorJson(String message) {
        // Error answers use errorCode -1 and the message, in Bean_Response's JSON form like the
        // server's answers.
        Bean_Response<Object> response = new Bean_Response<>();
        response.setErrorCode(-1);
        response.setMessage(message);
        return new Gson().toJson(response);
    }

    /**
     * Runs callback at once when the function (type) has no PrivacyEntity in XrmApplication.gPrivacy
     * or the user agreed to it before; otherwise asks with FuncPrivacyDialog.
     */
    void showPrivacyDialog(int type, PrivacyCallback callback, PrivacyCancelCallback cancelCallback) {
        PrivacyEntity entity = null;
        if (XrmApplication.gPrivacy != null && XrmApplication.gPrivacy.privacyList != null) {
            // The first entry whose type matches decides; other entries with the same type are
            // ignored.
            for (PrivacyEntity candidate : XrmApplication.gPrivacy.privacyList) {
                if (candidate.type == type) {
                    entity = candidate;
                    break;
                }
            }
        }
        // No terms for the function, or an agreement already stored under the current key, skips
        // the dialog.
        if (entity == null || getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE).getBoolean(privacyKey(entity), false)) {
            callback.onCallback();
            return;
        }
        privacyDialog = new FuncPrivacyDialog(this, entity);
        // The listener calls gotoFunctionPage when the user agrees and cancelCallback when the
        // user declines.
        privacyDialog.setOnClickBottomListener(new PrivacyDialogListener(this, type, entity, callback, cancelCallback)).show();
    }

    /** The consent is kept per user, function and terms version. */
    private static String privacyKey(PrivacyEntity entity) {
        // User "u1", type 20 and versionCode 3 give "u1_20_3", so new terms or another user are
        // asked again.
        return CurrentUser.getInstance().getId() + "_" + entity.type + "_" + entity.versionCode;
    }

    /** Keeps an agreed consent, logs it to the server (SavePrivacyLog) and goes on with the function. */
    void gotoFunctionPage(int type, PrivacyEntity entity, boolean agreed, PrivacyCallback callback) {
        // When agreed is false, nothing is stored or logged, and only the callback below runs.
        if (agreed) {
            // The consent is stored locally before the log request, so it holds even if logging
            // fails.
            getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE).edit().putBoolean(privacyKey(entity), true).apply();
            entity.userInfo = CurrentUser.getInstance().getId();
            Privacy privacy = new Privacy();
            // SavePrivacyLog takes a list, here holding just this entry, with userInfo set to the
            // current user.
            privacy.privacyList = new ArrayList<>(Collections.singletonList(entity));
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + CurrentUser.getInstance().getToken());
            new AndroidDeferredManager().when(() -> {
                // The Retrofit base URL is shared by all callers, so it is set right before
                // createService in the same task.
                ServiceGenerator.changeApiBaseUrl(AppUtils.getServerUrl(this));
                Response<ResponseBody> response = ServiceGenerator.createService(Api.class).savePrivacyLog(privacy, headers).execute();
                // The body is closed so OkHttp can reuse the connection; only the status code is
                // used, for the log.
                if (response.body() != null) {
                    response.body().close();
                }
                return response.code();
            }).done(code -> Log.d(TAG, "savePrivacyLog " + type + ": HTTP " + code))
                    .fail(e -> Log.e(TAG, "savePrivacyLog " + type, e));
        }
        // The function goes on at once and does not wait for the log request; a failed log changes
        // nothing for the user.
        callback.onCallback();
    }

    /** Length limit of a recorded video in seconds (user setting, else 15). */
    int getVideoTime() {
        // A setting of 0 or less means the default of 15 seconds.
        return XrmApplication.gVideoTime > 0 ? XrmApplication.gVideoTime : DEFAULT_VIDEO_SECONDS;
    }

    /** Takes a photo with the system camera (special models); images are then kept at most maxWidth wide with quality. */
    void takeVuePhoto(String maxWidth, String quality) {
        // A maxWidth of "0", or one that does not parse, means no width limit. parseInt also
        // returns its fallback for null, because the resulting NullPointerException is a
        // RuntimeException.
        mPhotoMaxWidth = parseInt(maxWidth, 0);
        // Quality is kept within 1..100: "150" gives 100 and "0" gives 1. Text that does not parse
        // keeps the previous quality.
        mPhotoQuality = Math.min(100, Math.max(1, parseInt(quality, mPhotoQuality)));
        capture(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", REQUEST_TAKE_PHOTO);
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private void capture(String action, String extension, int requestCode) {
        try {
            // The timestamped name keeps captures apart. The field is read back in
            // onActivityResult.
            mCaptureFile = new File(getCacheDir(), "capture_" + System.currentTimeMillis() + extension);
            Intent intent = new Intent(action);
            // getUriForFile throws when no provider with this authority covers the cache
            // directory, which ends in the catch below.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mCaptureFile));
            // The grant flags let the camera app write into the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (requestCode == REQUEST_TAKE_VIDEO) {
                // The duration limit is only set for video captures.
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, getVideoTime());
            }
            startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            Log.e(TAG, "capture " + action, e);
            // A failed start reports a cancel through the function that matches the media type, so
            // the page does not keep waiting.
            callJs(requestCode == REQUEST_TAKE_VIDEO ? "onAppVideoCanceled" : "onAppImageCanceled", "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONNECT_PRINTER) {
            // The page gets the JS literal true or false.
            callJs("onAppPrinterConnected", String.valueOf(resultCode == RESULT_OK));
        } else if (requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_TAKE_VIDEO) {
            boolean video = requestCode == REQUEST_TAKE_VIDEO;
            // A missing or empty capture file counts as a cancel, since length() is 0 in both
            // cases.
            if (resultCode != RESULT_OK || mCaptureFile == null || mCaptureFile.length() == 0) {
                callJs(video ? "onAppVideoCanceled" : "onAppImageCanceled", "");
            } else if (video) {
                LocalMedia media = new LocalMedia();
                media.setRealPath(mCaptureFile.getAbsolutePath());
                media.setMimeType("video/mp4");
                // A camera video takes the same path as picked videos. fromCamera true allows the
                // source to be deleted.
                mImageData.handleMediaForUploading(Collections.singletonList(media), true);
            } else {
                dealwithSingleImage(mCaptureFile);
            }
        }
    }

    /** A photo from the camera: kept upright and watermarked; the page gets onAppImageSelected. */
    void dealwithSingleImage(File file) {
        // fromCamera true lets saveImage delete the camera's file when gEnableDelCameraSrc is set.
        processImages(Collections.singletonList(file), true);
    }

    /** Images picked from the gallery, handled as dealwithSingleImage. */
    void compressMultipleImages(List<LocalMedia> medias) {
        List<File> files = new ArrayList<>();
        for (LocalMedia media : medias) {
            files.add(new File(media.getRealPath()));
        }
        processImages(files, false);
    }

    /**
     * Every image is saved in one background task. If any image fails, the whole batch fails: the
     * page gets only onAppImageCanceled and none of the ids already saved.
     */
    private void processImages(List<File> files, boolean fromCamera) {
        new AndroidDeferredManager().when(() -> {
            List<String> ids = new ArrayList<>();
            for (File file : files) {
                ids.add(LOCAL_ID_PREFIX + saveImage(file, fromCamera));
            }
            return ids;
        }).done(ids -> callJs("onAppImageSelected", new Gson().toJson(ids))).fail(e -> {
            Log.e(TAG, "processImages", e);
            ToastUtils.longToast(this, e.getMessage());
            callJs("onAppImageCanceled", "");
        });
    }

    /** Writes the image upright and watermarked to <temp>/<id>.jpg and returns the id. */
    private String saveImage(File source, boolean fromCamera) throws IOException {
        // The EXIF data is read first because both the orientation step and the watermark need it.
        Bean_ImageExif exif = Utils_Image.INSTANCE.getAssembledExif(this, Uri.fromFile(source));
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        // decodeFile returns null for a file it cannot read, and the IOException then fails the
        // batch.
        if (bitmap == null) {
            throw new IOException("无法读取图片: " + source.getName());
        }
        bitmap = Utils_Image.INSTANCE.handleImageOrientation(bitmap, exif);
        // A 4000×3000 image with maxWidth 1000 becomes 1000×750 (3000 × 1000 / 4000), keeping the
        // aspect ratio.
        if (mPhotoMaxWidth > 0 && bitmap.getWidth() > mPhotoMaxWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mPhotoMaxWidth, bitmap.getHeight() * mPhotoMaxWidth / bitmap.getWidth(), true);
        }
        // The watermark is only added when the current user has a watermark entity.
        if (CurrentUser.getInstance().getWaterMarkEntity() != null) {
            bitmap = Utils_Image.INSTANCE.addWaterMark(this, bitmap, exif, null, true);
        }
        String id = UUID.randomUUID().toString();
        saveJpeg(bitmap, new File(Environment.getTempDirectory(this), id + ".jpg"));
        // Only camera sources are ever deleted, and only when the app flag allows it; gallery
        // files are kept.
        if (fromCamera && XrmApplication.gEnableDelCameraSrc) {
            source.delete();
        }
        return id;
    }

    /** Copies the video to <temp>/<id>.mp4 and its first frame to <temp>/<frame id>.jpg. */
    private VideoEntity saveVideo(File source, boolean fromCamera) throws IOException {
        File dir = Environment.getTempDirectory(this);
        VideoEntity video = new VideoEntity();
        video.videoLocalId = UUID.randomUUID().toString();
        File copy = new File(dir, video.videoLocalId + ".mp4");
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The video is already copied at this point, so a failed frame extraction only leaves
        // firstFrameImgLocalId unset. The retriever is released in every case.
        try {
            retriever.setDataSource(source.getAbsolutePath());
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                String frameId = UUID.randomUUID().toString();
                saveJpeg(frame, new File(dir, frameId + ".jpg"));
                video.firstFrameImgLocalId = LOCAL_ID_PREFIX + frameId;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "no first frame of " + source, e);
        } finally {
            retriever.release();
        }
        if (fromCamera && XrmApplication.gEnableDelCameraSrc) {
            source.delete();
        }
        return video;
    }

    private void saveJpeg(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // compress returns false when it cannot write, and that becomes an IOException; the
            // stream is closed either way.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, mPhotoQuality, out)) {
                throw new IOException("无法保存图片: " + file.getName());
            }
        }
    }

    /**
     * json: an array of AttachmentModel (imgInfo / videoInfo with LocalId, uploadVideo for videos).
     * One upload thread per file on one latch; the page gets onAppUploadResult with the same array,
     * ServerId, Status and ErrorMsg filled in by the upload classes.
     */
    private void uploadFiles(String json) {
        AttachmentModel[] models = null;
        try {
            // Malformed JSON leaves models null and ends in the empty answer below.
            models = new Gson().fromJson(json, AttachmentModel[].class);
        } catch (RuntimeException e) {
            Log.e(TAG, "uploadFiles: " + json, e);
        }
        List<AttachmentModel> attachments = new ArrayList<>();
        int threads = 0;
        for (int i = 0; models != null && i < models.length; i++) {
            AttachmentModel model = models[i];
            // A model is skipped when it has neither an image nor a video marked for upload.
            if (model == null || (model.imgInfo == null && (!model.uploadVideo || model.videoInfo == null))) {
                continue;
            }
            stripLocalId(model.imgInfo);
            stripLocalId(model.videoInfo);
            attachments.add(model);
            // An image-only model adds 1 to the count, and a video with its first frame adds 2.
            // The latch is sized to this total.
            threads += (model.imgInfo != null ? 1 : 0) + (model.uploadVideo && model.videoInfo != null ? 1 : 0);
        }
        if (attachments.isEmpty()) {
            // With nothing to upload, the page is answered at once with an empty array.
            callJs("onAppUploadResult", "[]");
            return;
        }
        CountDownLatch latch = new CountDownLatch(threads);
        // A one-element array lets the lambda change the count. The answer goes out when the count
        // reaches the number of attachments.
        int[] finished = {0};
        BaseUpload.UploadToCloudListener listener = model -> {
            if (++finished[0] == attachments.size()) {
                callJs("onAppUploadResult", new Gson().toJson(attachments));
            }
        };
        for (AttachmentModel model : attachments) {
            // gEnableUploadImg2Cloud chooses between the two image uploaders.
            BaseUpload image = model.imgInfo == null ? null : XrmApplication.gEnableUploadImg2Cloud
                    ? new ImageUpload2Cloud(this, latch, model) : new ImageUpload(this, latch, model);
            // a video's imgInfo is its first frame, uploaded beside it
            BaseUpload upload = model.uploadVideo && model.videoInfo != null ? new VideoUpload2Cloud(this, latch, model) : image;
            // Only the main upload of each attachment gets the listener, so each attachment is
            // counted once. The first-frame upload has none.
            upload.setOnUploadToCloudListener(listener);
            upload.start();
            // A video's first frame starts in parallel with the video.
            if (image != null && image != upload) {
                image.start();
            }
        }
    }

    private static void stripLocalId(FileInfoEntity info) {
        if (info != null && info.LocalId != null && info.LocalId.startsWith(LOCAL_ID_PREFIX)) {
            info.LocalId = info.LocalId.substring(LOCAL_ID_PREFIX.length());
        }
    }

    /**
     * json: a SignRequestEntity (ObjectId, ObjectTypeName, ModuleType, LocalIDList or VideoList).
     * Upload urls from the server, one PUT per file, then the uploaded files are bound to the
     * object; the page gets onAppBindResult with a Bean_Response whose Data lists every file
     * (CallBack2H5Entity: index, localId, serverId, imageErrMsg).
     */
    private void signUpload(String json) {
        // The whole exchange runs as one deferred task. Any exception thrown in it becomes an
        // onAppBindResult error through the fail branch.
        new AndroidDeferredManager().when(() -> {
            SignRequestEntity request = new Gson().fromJson(json, SignRequestEntity.class);
            XrmApplication.gSignRequestEntity = request;
            // A non-empty VideoList makes this a video request; otherwise it is an image request.
            boolean isVideo = request.VideoList != null && !request.VideoList.isEmpty();
            AttachmentManager manager = AttachmentManager.getInstance(this);
            Response<Bean_Response<ArrayList<UploadFileEntity>>> urls = manager.queryAttachmentUploadUrl(isVideo);
            if (urls == null || urls.body() == null) {
                throw new IOException("上传失败，签名接口错误");
            }
            if (urls.body().getErrorCode() != 0 || urls.body().getData() == null) {
                throw new IOException(urls.body().getMessage());
            }
            // upload every file; FileList keeps them in the order of the answer (a video, then its first frame)
            List<UploadFileEntity> files = urls.body().getData();
            ArrayList<CallBack2H5Entity> results = new ArrayList<>();
            request.FileList = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                UploadFileEntity file = files.get(i);
                // Each file is read from the temp directory by the last segment of fileName.
                // uploadToCloud returns "200" on success, otherwise a message or null.
                String uploaded = UploadUtils.uploadToCloud(file, new File(Environment.getTempDirectory(this), new File(file.fileName).getName()));
                FileInfoEntity info = new FileInfoEntity();
                info.LocalId = file.localId;
                info.FileName = file.fileName;
                info.FileSize = file.contentLength;
                info.MimeType = file.contentType;
                info.CloudFilePath = file.filePath;
                CallBack2H5Entity result = new CallBack2H5Entity();
                result.index = i;
                result.localId = isVideo && i % 2 == 0 ? file.localId : LOCAL_ID_PREFIX + file.localId;
                if ("200".equals(uploaded)) {
                    info.Status = 1;
                } else {
                    // Status is 1 for an uploaded file and 3 for a failed one, with the error text
                    // in both the info and the page result.
                    info.Status = 3;
                    info.ErrorMsg = result.imageErrMsg = uploaded == null ? "上传失败" : uploaded;
                }
                request.FileList.add(info);
                results.add(result);
            }
            // failed files are left out of the binding (a failed video with its first frame), from the back
            ArrayList<CallBack2H5Entity> failed = new ArrayList<>();
            ArrayList<CallBack2H5Entity> bound = new ArrayList<>();
            for (int i = results.size() - 1; i >= 0; i--) {
                // For videos, index i checks the video entry at i - i%2: i=3 checks entry 2, so a
                // frame fails with its video. Inserting at position 0 keeps bound in the original
                // order.
                if (!TextUtils.isEmpty(results.get(isVideo ? i - i % 2 : i).imageErrMsg)) {
                    failed.add(results.get(i));
                } else {
                    bound.add(0, results.get(i));
                }
            }
            Bean_Response<List<CallBack2H5Entity>> answer = new Bean_Response<>();
            answer.setData(results);
            // When nothing uploaded, no bind request is made. The answer is an error, but its data
            // still lists every file with its error.
            if (bound.isEmpty()) {
                answer.setErrorCode(-1);
                answer.setMessage("上传失败");
                return answer;
            }
            Response<Bean_Response<ArrayList<BindCallbackEntity>>> bind = manager.getServerIds(failed, isVideo, bound);
            // If binding fails, the answer carries the server message, or a fixed text when there
            // is no body. The results keep no server ids.
            if (bind == null || bind.body() == null || bind.body().getErrorCode() != 0) {
                answer.setErrorCode(-1);
                answer.setMessage(bind != null && bind.body() != null ? bind.body().getMessage() : "上传失败，绑定接口错误");
                return answer;
            }
            // server ids by local id (a video's entry also carries its first frame's)
            List<BindCallbackEntity> serverIds = bind.body().getData() != null ? bind.body().getData() : Collections.emptyList();
            for (BindCallbackEntity entity : serverIds) {
                for (CallBack2H5Entity result : bound) {
                    // The entity is matched by the LocalId of the result's FileList entry. For
                    // videos only even indexes match, and the frame at index+1 gets
                    // FirstFrameServerId. For example, video "v2" at index 2 fills results[2] and
                    // results[3].
                    if (request.FileList.get(result.index).LocalId.equals(entity.LocalId) && (!isVideo || result.index % 2 == 0)) {
                        result.serverId = entity.ServerId;
                        if (isVideo) {
                            results.get(result.index + 1).serverId = entity.FirstFrameServerId;
                        }
                    }
                }
            }
            return answer;
        }).done(answer -> callJs("onAppBindResult", new Gson().toJson(answer))).fail(e -> {
            Log.e(TAG, "signUpload", e);
            // An exception without a message is reported by its toString so the page still gets
            // some text.
            callJs("onAppBindResult", errorJson(TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage()));
        });
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page history. On the main app it needs a double press to
        // leave; on other pages it closes the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (MAIN_URL.equals(getIntent().getStringExtra(EXTRA_URL))) {
            onBackDoublePressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // This undoes each registration from onCreate. The WebView is destroyed before
        // super.onDestroy.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mNetworkReceiver);
        mNetworkReceiver.stopMobileStrength();
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * The JavaScript bridge ("XrmImageData" on the page). Its methods are called on a JavaScript
     * thread and do their work on the UI thread.
     */
    public static class XrmImageData {
        final X5WebViewActivity activity;

        public XrmImageData(X5WebViewActivity activity) {
            this.activity = activity;
        }

        /** Camera photo (privacy type 23) -> onAppImageSelected / onAppImageCanceled. */
        @JavascriptInterface
        public void takePhoto() {
            // Bridge methods run on a JavaScript thread, so the permission request is posted to
            // the UI thread. TakePhotoCallback continues after the grant.
            activity.runOnUiThread(() -> PermissionUtils.permission(PermissionConstants.CAMERA, PermissionConstants.STORAGE)
                    .callback(new TakePhotoCallback(this)).request());
        }

        /** Up to max gallery images (privacy type 20) -> onAppImageSelected / onAppImageCanceled. */
        @JavascriptInterface
        public void chooseImages(int max) {
            // A max of 0 or less is raised to 1.
            activity.runOnUiThread(() -> PermissionUtils.permission(PermissionConstants.STORAGE)
                    .callback(new ChooseImagesCallback(this, Math.max(1, max))).request());
        }

        /** One gallery image (privacy type 20) -> onAppImageSelected / onAppImageCanceled. */
        @JavascriptInterface
        public void chooseImage() {
            activity.runOnUiThread(() -> PermissionUtils.permission(PermissionConstants.STORAGE)
                    .callback(new ChooseImageCallback(this)).request());
        }

        /** Video of at most getVideoTime() s (privacy type 50) -> onAppVideoSelected / onAppVideoCanceled. */
        @JavascriptInterface
        public void takeVueVideo() {
            activity.runOnUiThread(() -> PermissionUtils.permission(PermissionConstants.CAMERA, PermissionConstants.MICROPHONE,
                    PermissionConstants.STORAGE).callback(new TakeVideoCallback(this)).request());
        }

        /** Records a video with the system camera (special models). */
        void takeVideo() {
            // Without @JavascriptInterface the page cannot call this; only Java code can start a
            // video capture this way.
            activity.capture(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", REQUEST_TAKE_VIDEO);
        }

        /**
         * Videos recorded or picked: each copied to <temp>/<id>.mp4 with its first frame as a jpg;
         * the page gets onAppVideoSelected with [{videoLocalId, firstFrameImgLocalId}].
         */
        void handleMediaForUploading(List<LocalMedia> medias, boolean fromCamera) {
            new AndroidDeferredManager().when(() -> {
                List<VideoEntity> videos = new ArrayList<>();
                for (LocalMedia media : medias) {
                    // Entries that are not videos are skipped. If nothing remains, the page gets
                    // onAppVideoCanceled.
                    if (PictureMimeType.isHasVideo(media.getMimeType())) {
                        videos.add(activity.saveVideo(new File(media.getRealPath()), fromCamera));
                    }
                }
                return videos;
            }).done(videos -> {
                if (videos.isEmpty()) {
                    activity.callJs("onAppVideoCanceled", "");
                } else {
                    activity.callJs("onAppVideoSelected", new Gson().toJson(videos));
                }
            }).fail(e -> {
                Log.e(TAG, "handleMediaForUploading", e);
                ToastUtils.longToast(activity, e.getMessage());
                activity.callJs("onAppVideoCanceled", "");
            });
        }

        /** Downloads the file (progress in DownloadDialog) and opens it. */
        @JavascriptInterface
        public void previewFile(String url, String fileName) {
            activity.runOnUiThread(() -> {
                DownloadDialog dialog = new DownloadDialog(activity);
                dialog.show();
                // Only the last segment of fileName is used, so "a/b.pdf" is saved as "b.pdf"; a
                // null fileName gives the name "null".
                File file = new File(Utils_Download.Constant.DOWNLOAD_ROOT_PATH, new File(String.valueOf(fileName)).getName());
                PreviewDownloadListener listener = new PreviewDownloadListener(this, dialog, file);
                // The download runs on its own thread, and the listener posts its dialog updates
                // back to the UI thread.
                new Thread(() -> Utils_Download.INSTANCE.start(url, file.getName(), listener)).start();
            });
        }

        /** See X5WebViewActivity.uploadFiles; answers onAppUploadResult. */
        @JavascriptInterface
        public void uploadFiles(String json) {
            // The upload classes run the slow work; this hop only reaches the UI thread.
            activity.runOnUiThread(() -> activity.uploadFiles(json));
        }

        /** See X5WebViewActivity.signUpload; answers onAppBindResult. */
        @JavascriptInterface
        public void signUpload(String json) {
            activity.runOnUiThread(() -> activity.signUpload(json));
        }

        /**
         * Matches the face photo (base64 jpg) on the custom server; answers onAppFaceResult. Only
         * with a licensed face SDK (XrmApplication.mIsInitSuccess).
         */
        @JavascriptInterface
        public void faceRecognition(String base64) {
            activity.runOnUiThread(() -> {
                // Without the SDK flag the page gets an error answer at once and no request is
                // made.
                if (!XrmApplication.mIsInitSuccess) {
                    activity.callJs("onAppFaceResult", errorJson("人脸识别SDK未授权，无法进行人脸识别"));
                    return;
                }
                // If the base64 text cannot be turned into an image, an error JSON is returned
                // instead of calling the server. jsArg passes a JSON answer on as an object.
                new AndroidDeferredManager().when(() -> Utils.base64ToImg(activity, base64)
                        ? AttachmentManager.getInstance(activity).faceRecognition() : errorJson("人脸图片解析失败"))
                        .done(result -> activity.callJs("onAppFaceResult", jsArg(result)))
                        .fail(e -> activity.callJs("onAppFaceResult", errorJson(String.valueOf(e.getMessage()))));
            });
        }

        /** Chooses and connects a Bluetooth printer; answers onAppPrinterConnected(true|false). */
        @JavascriptInterface
        public void connectPrinter() {
            // The result comes back to onActivityResult as REQUEST_CONNECT_PRINTER.
            activity.runOnUiThread(() -> activity.startActivityForResult(new Intent(activity, BluetoothActivity.class),
                    REQUEST_CONNECT_PRINTER));
        }

        /** Marks the last user logged off (no auto login) and goes to the login screen. */
        @JavascriptInterface
        public void logout() {
            activity.runOnUiThread(() -> {
                SystemUserModel.logOffLastUser();
                Intent intent = new Intent(activity, LoginPWActivity.class);
                // Clearing the task leaves the login screen as the only activity, so Back cannot
                // return to the page.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            });
        }

        static class PreviewDownloadListener implements Utils_Download.OnDownloadListener {
            final XrmImageData imageData;

            final DownloadDialog downloadDialog;

            final File file;

            PreviewDownloadListener(XrmImageData imageData, DownloadDialog downloadDialog, File file) {
                this.imageData = imageData;
                this.downloadDialog = downloadDialog;
                this.file = file;
            }

            @Override
            public void onProcessChanged(final int progress, final int fileSize, final int cachedSize) {
                Log.e(imageData.activity.TAG, "[onProgressChanged] " +
                        "\nprogress = " + progress +
                        "\nfileSize = " + fileSize +
                        "\ncachedSize = " + cachedSize);
                // Only the progress value reaches the dialog; the sizes are only logged.
                imageData.activity.runOnUiThread(() -> downloadDialog.setProgress(progress));
            }

            @Override
            public void onComplete(String filePath) {
                Log.e(imageData.activity.TAG, "[onComplete] filePath = " + filePath);
                imageData.activity.runOnUiThread(() -> {
                    downloadDialog.setProgress(100);
                    downloadDialog.dismiss();
                    // The downloaded file opens in PictureSelector's external viewer once the
                    // dialog is gone.
                    PictureSelector.create(imageData.activity).externalPictureVideo(file.getAbsolutePath());
                });
            }

            @Override
            public void onError(final int progress, final int cachedSize, final int fileSize, final String message) {
                Log.e(imageData.activity.TAG, "[onError] " +
                        "\nprogress = " + progress +
                        "\ncachedSize = " + cachedSize +
                        "\nfileSize = " + fileSize +
                        "\nmessage = " + message);
                imageData.activity.runOnUiThread(() -> {
                    downloadDialog.dismiss();
                    // The error message from the download is shown as it is after the dialog
                    // closes.
                    ToastUtils.longToast(imageData.activity.context, message);
                });
            }
        }
    }

    static class PrivacyDialogListener implements FuncPrivacyDialog.OnClickBottomListener {
        final X5WebViewActivity activity;

        final PrivacyEntity entity;

        final PrivacyCancelCallback cancelCallback;

        final PrivacyCallback callback;

        final int type;

        PrivacyDialogListener(X5WebViewActivity activity, int type, PrivacyEntity entity,
                PrivacyCallback callback, PrivacyCancelCallback cancelCallback) {
            this.activity = activity;
            this.type = type;
            this.entity = entity;
            this.callback = callback;
            this.cancelCallback = cancelCallback;
        }

        @Override
        public void onPositiveClick() {
            // The dialog is closed through the activity's field, which holds the one
            // showPrivacyDialog created last.
            activity.privacyDialog.dismiss();
            activity.gotoFunctionPage(type, entity, true, callback);
        }

        @Override
        public void onNegativeClick() {
            activity.privacyDialog.dismiss();
            // cancelCallback may be null; then declining only closes the dialog.
            if (cancelCallback != null) {
                cancelCallback.onCancelCallback();
            }
        }
    }
}
