/*
 * Manages media files for one Context: it reads local images and videos from the app's temp
 * directory and uploads files to the server by multipart post. It also asks the server for signed
 * upload URLs and records files that are already stored in the cloud, getting back server IDs.
 * Most string-returning upload and record methods report failure as text starting with "error:"
 * instead of throwing. queryAttachmentUploadUrl and getServerIds share the global
 * XrmApplication.gSignRequestEntity: the first refills its FileNameList, and the second binds a
 * copy of its FileList. Both run their Retrofit calls synchronously on the calling thread.
 */
package cn.com.garrolix.xrm.attachment;

import android.content.Context;
import android.text.TextUtils;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_QueryMediaUploadResult;
import cn.com.garrolix.corelib.model.Bean_RecordMediaUpload;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.model.BindCallbackEntity;
import cn.com.garrolix.corelib.model.BindRequestEntity;
import cn.com.garrolix.corelib.model.CallBack2H5Entity;
import cn.com.garrolix.corelib.model.FileInfoEntity;
import cn.com.garrolix.corelib.model.SignRequestEntity;
import cn.com.garrolix.corelib.model.UploadFileEntity;
import cn.com.garrolix.corelib.model.VideoEntity;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.rest.RestResponseContainer;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.webservice.ApiUtils;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.app.Environment;
import cn.com.garrolix.xrm.app.XrmApplication;
import cn.com.garrolix.xrm.model.Bean_QueryMediaUploadRequest;
import cn.com.garrolix.xrm.util.Utils;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mabeijianxi.smallvideorecord2.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Instances are reached only through getInstance; the constructor is private, so each Context gets
 * one shared manager with its own temp directory path and lazily built RestClient.
 */
public class AttachmentManager {

    // 静态的Map，存储AttachmentManager的实例，Context为key
    private static final HashMap<Context, AttachmentManager> sAttachmentManagers = new HashMap<>();
    private final String TAG = this.getClass().getSimpleName();
    // 上下文
    private Context mContext;
    // 文件目录
    private String mDirName;
    /**
     * Built on first use by getRestClient and reused afterwards; only queryMediaUploadUrl,
     * recordUploadedMedia and getServerId go through it.
     */
    private RestClient mRestClient;

    // 构造方法，初始化临时文件目录
    private AttachmentManager(Context context) {
        // The temp directory path is fixed when the manager is created; every local file lookup
        // and most uploads resolve names against it.
        mContext = context;
        mDirName = Environment.getTempDirectory(context).getAbsolutePath();
    }

    /**
     * Synchronized so that two threads asking for the same Context cannot both create an instance.
     * A null Context gives null instead of a manager.
     */
    public static synchronized AttachmentManager getInstance(Context context) {

        if (context == null) {
            return null;
        }

        if (sAttachmentManagers.get(context) == null) {
            sAttachmentManagers.put(context, new AttachmentManager(context));
        }

        return sAttachmentManagers.get(context);
    }

    /**
     * The mediaId is resolved to mediaId + ".jpg" inside the temp directory, and the whole file is
     * read into memory before the stream is built, so the stream never holds the file open.
     */
    public InputStream getImageResponse(String mediaId) {

        byte[] imgData = getImageDataFromLocal(mediaId);
        // No stream when the file cannot be read.
        return imgData == null ? null : new ByteArrayInputStream(imgData);
    }

    /**
     * Same as getImageResponse but resolves mediaId + ".mp4"; large videos are fully buffered in
     * memory, and a missing file, an unreadable file or a name outside the temp directory gives
     * null.
     */
    public InputStream getVideoResponse(String mediaId) {

        byte[] videoData = getVideoDataFromLocal(mediaId);
        return videoData == null ? null : new ByteArrayInputStream(videoData);
    }


    /**
     * Uploads the captured face image to the custom server's face-match endpoint and returns the
     * server's raw reply, or a JSON Bean_Response with error code -1 when the URL or app id is
     * missing or the upload throws.
     */
    public String faceRecognition() {

        // Without a custom server URL there is nowhere to send the request, so an error JSON is
        // returned before any other work.
        if (TextUtils.isEmpty(AppUtils.getCustomServerUrl(mContext))) {
            Bean_Response result = new Bean_Response();
            result.setErrorCode(-1);
            result.setMessage("Custom Base url is NULL");
            return new Gson().toJson(result);
        }

        String tenantCode = CurrentUser.getInstance().getTenantCode();
        String faceAppId = null;
        CurrentUser currentUser = CurrentUser.getInstance();
        // The stored faceAppId is kept encrypted and is decrypted only when present; a missing
        // value is only logged here, and the empty check below turns it into an error reply.
        if (currentUser == null || currentUser.getFaceRecognition() == null ||
                TextUtils.isEmpty(currentUser.getFaceRecognition().faceAppId)) {
            Log.e(TAG, "faceAppId is NULL");
        } else {
            faceAppId = ApiUtils.decrypt(currentUser.getFaceRecognition().faceAppId);
        }

        // 读取人脸认证faceAppId
        if (CorelibApplication.gFaceTest) {
            // In face-test mode the decrypted value is replaced by the global test app id, and the
            // user code below becomes the fixed "test_user".
            faceAppId = CorelibApplication.gFaceAppId;
        }
        if (TextUtils.isEmpty(faceAppId)) {
            Bean_Response result = new Bean_Response();
            result.setErrorCode(-1);
            result.setMessage("FaceAppId is NULL");
            return new Gson().toJson(result);
        }

        // These four values are signed together by ApiUtils.signSHA256 and the result becomes the
        // query string; reqid is a fresh upper-case UUID and timestamp is in milliseconds, so each
        // call produces a different signature.
        Map<String, Object> param = new HashMap<>();
        param.put("tenant", tenantCode);
        param.put("appid", faceAppId);
        param.put("reqid", UUID.randomUUID().toString().toUpperCase());
        param.put("timestamp", System.currentTimeMillis());
        String signStr = ApiUtils.signSHA256(param);

        String url = AppUtils.getCustomServerUrl(mContext) + "open/api/ai/facematch/match?" + signStr;
        // The form fields travel in the multipart body, separate from the signed query parameters.
        Map<String, String> formFields = new HashMap<>();
        formFields.put("tenantCode", tenantCode);//租户id
        if (CorelibApplication.gFaceTest) {
            formFields.put("userCode", "test_user");//用户id
        } else {
            formFields.put("userCode", CurrentUser.getInstance().getName());
        }
        formFields.put("format", "jpg");//文件格式

        // The image must already have been saved as cbs_face.jpg in the temp directory; this
        // method only sends that file and does not create it.
        String sourceFileUri = mDirName + File.separator + "cbs_face.jpg";//文件地址
        Map<String, File> fileField = new HashMap<>();
        fileField.put("file", new File(sourceFileUri));
        String result;
        try {
            // On success the server's body is returned unchanged; any Throwable, including errors
            // thrown by UploadUtils, is caught and turned into an error JSON with the exception
            // message.
            result = UploadUtils.post(url, formFields, fileField);
        } catch (Throwable e) {
            e.printStackTrace();
            Bean_Response response = new Bean_Response();
            response.setErrorCode(-1);
            response.setMessage("图片上传异常：" + e.getMessage());
            result = new Gson().toJson(response);
            Log.e(TAG, "人脸识别图片上传异常：" + e.getMessage());
        }

        return result;
    }

    /**
     * 调用接口上传文件 根据模块名称和对象类型来决定文件存放的云端目录
     * @param uploadModel
     * @return 返回文件的服务器ID，失败时返回以"error:"开头的信息
     */
    public String uploadFile(AttachmentModel uploadModel, boolean isVideoFile) {
        // The chosen FileInfoEntity is updated in place with Status and ErrorMsg, so the caller
        // reads the outcome from uploadModel as well as from the returned string.
        Log.d(TAG, "[uploadImage] \nparams = " + new Gson().toJson(uploadModel));
        String url = AppUtils.getServerUrl(mContext) + "api/attachment/upload";
        String mediaId = "";
        FileInfoEntity fileInfo;
        if (isVideoFile) {
            fileInfo = uploadModel.videoInfo;
        } else {
            fileInfo = uploadModel.imgInfo;
        }
        // The local file name is the LocalId plus an extension chosen by isVideoFile; for example,
        // LocalId "a1" with isVideoFile true uploads tempDir/a1.mp4 under the file name "a1.mp4".
        String fileName = fileInfo.LocalId + (isVideoFile ? ".mp4" : ".jpg");
        Map<String, String> params = new HashMap<>();
        // ModuleType and ObjectTypeName are fixed here, and unlike uploadImage no ObjectId is
        // sent.
        params.put("ModuleType", "AppImage");
        params.put("ObjectTypeName", "annotation");
        params.put("FileId", fileInfo.LocalId);
        params.put("FileName", fileName);
        params.put("IsOverwrite", "0");

        Map<String, File> fileMap = new HashMap<>();
        String localFileUri = mDirName + File.separator + fileName;
        fileMap.put("UploadFile", new File(localFileUri));

        // 把文件上传到服务器，获得文件的ID
        try {
            // The raw reply is appended to the daily log file before parsing, so the server's
            // answer is kept even if Gson fails on it and the generic catch below takes over.
            String result = UploadUtils.post(url, params, fileMap);
            Utils.writeTxtToFile("[uploadFile] 上传结果: " + result + "\r\n" + Utils.getCurrentTime(), Utils
                    .getLogcatPath(mContext), Utils.getCurrentDay());
            Bean_Response<List<String>> resultEntity = new Gson().fromJson(result, new
                    TypeToken<Bean_Response<List<String>>>() {
                    }.getType());
            // Error code 0 with a non-empty data list means success, and the first id in the list
            // is taken as the server ID; every other outcome sets Status to 3 with a matching
            // ErrorMsg.
            if (resultEntity.getErrorCode() == 0) {
                List<String> fileIds = resultEntity.getData();
                if (fileIds != null && fileIds.size() > 0) {
                    mediaId = fileIds.get(0);
                    fileInfo.Status = 1;
                } else {
                    mediaId = "error: Data = null";
                    fileInfo.Status = 3;
                    fileInfo.ErrorMsg = "Data = null || Data size = 0";
                }
            } else {
                mediaId = "error:" + resultEntity.getMessage();
                fileInfo.Status = 3;
                fileInfo.ErrorMsg = resultEntity.getMessage();
            }
        } catch (SocketTimeoutException e) {
            // Each network failure type maps to its own user-facing message. The generic Exception
            // clause must stay last, because placing it before the specific ones would make them
            // unreachable and the code would not compile.
            logUploadEnd();
            fileInfo.Status = 3;
            fileInfo.ErrorMsg = "网络出现异常，请尝试重新上传";
            return "error:网络出现异常，请尝试重新上传";
        } catch (SocketException e) {
            logUploadEnd();
            fileInfo.Status = 3;
            fileInfo.ErrorMsg = "请求错误，请尝试重新上传";
            return "error:请求错误，请尝试重新上传";
        } catch (UnknownHostException e) {
            logUploadEnd();
            fileInfo.Status = 3;
            fileInfo.ErrorMsg = "未知错误，请尝试重新上传";
            return "error:未知错误，请尝试重新上传";
        } catch (Exception e) {
            logUploadEnd();
            e.printStackTrace();
            fileInfo.Status = 3;
            fileInfo.ErrorMsg = e.toString();
            return "error:" + e.toString();
        }
        // The end marker is logged on the success path too, so every call writes exactly one end
        // entry whichever branch it takes.
        logUploadEnd();
        // This catches a server that answers with an empty string as the first id, which would
        // otherwise pass as a valid server ID.
        if (TextUtils.isEmpty(mediaId)) {
            fileInfo.Status = 3;
            fileInfo.ErrorMsg = "ServerID 为空";
            return "error:ServerID 为空";
        }
        return mediaId;
    }

    /**
     * 调用接口上传图片。根据模块名称和对象类型来决定文件存放的云端目录
     *
     * @param fileName
     * @return
     */
    public String uploadImage(String objectId, String fileName, boolean isImage) {
        Log.d(TAG, "[uploadImage] \nobjectId = " + objectId + "\nlocalFileId = " + fileName);
        String url = AppUtils.getServerUrl(mContext) + "api/attachment/upload";
        // mediaID starts as the local file name with its extension, for example "p1" with isImage
        // true gives "p1.jpg"; after a successful upload it is replaced by the server ID.
        String mediaID = fileName + (isImage ? ".jpg" : ".mp4");
        // When no ObjectId is given, a random UUID is used so the request still carries one.
        if (StringUtils.isNullOrEmpty(objectId)) {
            objectId = UUID.randomUUID().toString();
        }
        Map<String, String> params = new HashMap<>();
        params.put("ModuleType", "AppImage");
        params.put("ObjectTypeName", "annotation");
        params.put("ObjectId", objectId);
        params.put("FileId", fileName);
        params.put("FileName", mediaID);
        params.put("IsOverwrite", "0");

        Map<String, File> fileMap = new HashMap<>();
        // 获取图片文件上传的目录
        String localFileUri = mDirName + File.separator + mediaID;
        fileMap.put("UploadFile", new File(localFileUri));

        // 把文件上传到服务器，获得文件的ID
        try {
            // Same parsing rules as uploadFile, but nothing outside this method is updated; the
            // result is known only from the returned string.
            String result = UploadUtils.post(url, params, fileMap);
            Utils.writeTxtToFile("[传图片结果] " + result + "\r\n" + Utils.getCurrentTime(), Utils.getLogcatPath(mContext),
                    Utils.getCurrentDay());
            Bean_Response<List<String>> resultEntity = new Gson().fromJson(result, new
                    TypeToken<Bean_Response<List<String>>>() {
                    }.getType());
            if (resultEntity.getErrorCode() == 0) {
                List<String> fileIds = resultEntity.getData();
                if (fileIds != null && fileIds.size() > 0) {
                    mediaID = fileIds.get(0);
                } else {
                    mediaID = "error: Data = null";
                }
            } else {
                mediaID = "error:" + resultEntity.getMessage();
            }
        } catch (SocketTimeoutException e) {
            logUploadEnd();
            return "error:网络出现异常，请尝试重新上传";
        } catch (SocketException e) {
            logUploadEnd();
            return "error:请求错误，请尝试重新上传";
        } catch (UnknownHostException e) {
            logUploadEnd();
            return "error:未知错误，请尝试重新上传";
        } catch (Exception e) {
            logUploadEnd();
            e.printStackTrace();
            return "error:" + e.toString();
        }
        // Reached only when no exception was thrown; an empty server ID is reported as an error
        // rather than returned.
        logUploadEnd();
        if (TextUtils.isEmpty(mediaID)) {
            return "error:ServerID 为空";
        }
        return mediaID;
    }

    /**
     * Appends an upload-end line with the current time to the per-day log file under the app's log
     * path.
     */
    private void logUploadEnd() {
        Utils.writeTxtToFile("[上传图片结束]\r\n" + Utils.getCurrentTime()
                , Utils.getLogcatPath(mContext), Utils.getCurrentDay());
    }

    /**
     * The file is read from the caller's saveDir instead of the temp directory, and the caller
     * supplies ObjectTypeName; FileId is sent empty.
     */
    public String uploadVideo(String saveDir, String fileName, String objectId, String objectName) {
        // The extension is added here, so callers pass the bare name; for example, "clip" uploads
        // saveDir/clip.mp4.
        fileName = fileName + ".mp4";
        String url = AppUtils.getServerUrl(mContext) + "api/attachment/upload";
        if (TextUtils.isEmpty(objectId)) {
            objectId = UUID.randomUUID().toString();
        }
        String mediaId = "";
        HashMap<String, String> params = new HashMap<>();
        params.put("ModuleType", "AppImage");
        params.put("ObjectTypeName", objectName);
        params.put("ObjectId", objectId);
        params.put("FileId", "");
        params.put("FileName", fileName);
        params.put("IsOverwrite", "0");

        HashMap<String, File> fileMap = new HashMap<>();
        fileMap.put("UploadFile", new File(saveDir, fileName));
        try {
            String result = UploadUtils.post(url, params, fileMap);
            // Parsed with JsonUtils into RestResponseContainer rather than with Gson into
            // Bean_Response, and the reply's error code is not checked; success is judged only by
            // the data list.
            RestResponseContainer<List<String>> resultContainer = (RestResponseContainer<List<String>>)
                    JsonUtils.parseObject(result, new RestResponseContainer<List<String>>().getClass());
            List<String> fileIds = resultContainer.getData();
            if (fileIds != null && !fileIds.isEmpty()) {
                mediaId = fileIds.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "error:" + e.toString();
        }
        // When the data list is null or empty this returns an empty string rather than an "error:"
        // text, so callers must treat "" as a failure too.
        return mediaId;
    }

    /**
     * 读取本地图片文件
     *
     * @param fileName
     * @return
     */
    public byte[] getImageDataFromLocal(String fileName) {
        // The id becomes id + ".jpg" inside the temp directory, and the canonical path check
        // rejects names that resolve elsewhere; for example, "../x" returns null without opening
        // anything.
        File file = getFile(fileName);
        byte[] data = null;
        if (!isInTempDirectory(file)) {
            return data;
        }
        // The file is copied in 1 KB chunks into memory; an IOException leaves data null, so a
        // read failure looks the same to callers as a missing file.
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            data = baos.toByteArray();
            baos.close();
            fis.close();
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * 读取本地视频文件
     *
     * @param videoName
     * @return
     */
    public byte[] getVideoDataFromLocal(String videoName) {
        // Mirrors getImageDataFromLocal with the ".mp4" extension; both the directory check and
        // the swallowed IOException give null.
        File video = getVideoFile(videoName);
        byte[] data = null;
        if (!isInTempDirectory(video)) {
            return data;
        }
        try {
            FileInputStream fis = new FileInputStream(video);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            data = baos.toByteArray();
            baos.close();
            fis.close();
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * Images are always looked up by id plus ".jpg" directly inside the temp directory.
     */
    private File getFile(String id) {
        return new File(mDirName, id + ".jpg");
    }

    /**
     * Compares canonical paths, which resolves "..", symbolic links and relative parts, and treats
     * any resolution error as outside.
     */
    private boolean isInTempDirectory(File file) {
        try {
            // The trailing separator stops a sibling directory from matching; for example, with
            // base "/data/tmp/", the file "/data/tmp2/a.jpg" is rejected even though its path
            // starts with "/data/tmp".
            String base = new File(mDirName).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取视频下载到的本地文件
     *
     * @param mediaId
     * @return
     */
    private File getVideoFile(String mediaId) {

        // Videos are looked up as mediaId + ".mp4" in the same temp directory as the images.
        return new File(mDirName, mediaId + ".mp4");
    }

    /**
     * 获取一个http请求客户端
     */
    private RestClient getRestClient() {

        // The client is created once per manager and kept for later calls.
        if (mRestClient == null) {
            mRestClient = new RestClient(mContext);
        }

        // 设置令牌
        if (!StringUtils.isNullOrEmpty(CurrentUser.getInstance().getToken())) {
            // The token is copied from CurrentUser on every call, so a token that changed after
            // login is picked up; an empty token leaves the previously set one in place.
            mRestClient.setToken(CurrentUser.getInstance().getToken());
        }

        return mRestClient;
    }

    /**
     * 请求服务器获得上传的url地址
     *
     * @param contentLength
     * @return
     */
    public Bean_QueryMediaUploadResult queryMediaUploadUrl(String objectType, String objectId, String fileName,
                                                           String contentType, long contentLength) {
        // Asks the server for the signed storage request that the file will be uploaded with. On
        // failure it returns a fresh result object carrying only an error message, so callers
        // check ErrorMsg instead of catching.
        String url = AppUtils.getServerUrl(mContext) + "api/attachment/GetOssRequest";
        Bean_QueryMediaUploadResult queryResult;
        Bean_QueryMediaUploadRequest uploadRequest = new Bean_QueryMediaUploadRequest();
        uploadRequest.setContentType(contentType);
        uploadRequest.setFileName(fileName);
        uploadRequest.setObjectId(objectId);
        uploadRequest.setContentLength(contentLength);
        uploadRequest.setObjectTypeName(objectType);
        // 发送请求
        try {
            // postSync blocks until the reply arrives, so this method must not run on the main
            // thread.
            String result = getRestClient().postSync(url, uploadRequest);
            // An empty body is handled before parsing, because Gson would return null for it and
            // the error code check would then fail.
            if (TextUtils.isEmpty(result)) {
                queryResult = new Bean_QueryMediaUploadResult();
                Log.e(TAG, "queryMediaUploadUrl: 签名接口错误");
                queryResult.setErrorMsg("上传失败，签名接口错误");
            } else {
                Bean_Response<Bean_QueryMediaUploadResult> resultEntity = new Gson().fromJson(result, new
                        TypeToken<Bean_Response<Bean_QueryMediaUploadResult>>() {
                        }.getType());
                if (resultEntity.getErrorCode() == 0) {
                    // With error code 0 the result is whatever the server put in data, which may
                    // be null if data is absent.
                    queryResult = resultEntity.getData();
                } else {
                    queryResult = new Bean_QueryMediaUploadResult();
                    Log.e(TAG, "queryMediaUploadUrl:" + resultEntity.getMessage());
                    queryResult.setErrorMsg(resultEntity.getMessage());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("queryMediaUploadUrl:" + url + "\n Throwable:" + e.getMessage());
            // Any Throwable, including a parse failure, is reported with the same generic message
            // as an empty reply.
            queryResult = new Bean_QueryMediaUploadResult();
            queryResult.setErrorMsg("上传失败，签名接口错误");
        }
        // The final result is logged to the daily file together with the content type, whichever
        // branch produced it.
        Utils.writeTxtToFile("[queryMediaUploadUrl] " + contentType + " end: " + new Gson().toJson(queryResult) + "\r\n" + Utils
                .getCurrentTime(), Utils.getLogcatPath(mContext), Utils.getCurrentDay());
        return queryResult;
    }

    /**
     * 上传完成后记录文件到数据库，返回文件ID
     */
    public String recordUploadedMedia(String moduleType, String fileName, String objectId,
                                      String objectTypeName, String filePath, long fileSize) {
        // Registers an already stored cloud file with the server and returns the first id it gives
        // back; failures come back as text starting with "error: ", with a space, which still
        // matches a check for the "error:" prefix.
        String url = AppUtils.getServerUrl(mContext) + "api/attachment/UploadAttachmentByOSS";
        Bean_RecordMediaUpload recordMediaUpload = new Bean_RecordMediaUpload();
        recordMediaUpload.setFileName(fileName);
        recordMediaUpload.setObjectTypeName(objectTypeName);
        recordMediaUpload.setFilePath(filePath);
        recordMediaUpload.setFileSize(fileSize);
        recordMediaUpload.setModuleType(moduleType);
        recordMediaUpload.setObjectId(objectId);
        String videoServerId;
        try {
            // The request goes through the shared RestClient and so carries the current user's
            // token.
            String result = getRestClient().postSync(url, recordMediaUpload);
            Bean_Response<List<String>> resultEntity = new Gson().fromJson(result, new
                    TypeToken<Bean_Response<List<String>>>() {
                    }.getType());
            if (resultEntity.getErrorCode() == 0) {
                List<String> fileIds = resultEntity.getData();
                if (fileIds != null && fileIds.size() > 0) {
                    videoServerId = fileIds.get(0);
                } else {
                    // An empty id list is not treated as an error yet; the empty check after the
                    // try block turns it into "error: ServerID 为空".
                    videoServerId = "";
                }
            } else {
                Log.e(TAG, "recordUploadedMedia:" + resultEntity.getMessage());
                videoServerId = "error: recordUploadedMedia:" + resultEntity.getMessage();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("recordUploadedMedia:" + url + "\n Throwable:" + e.getMessage());
            videoServerId = "error: recordUploadedMedia:" + e.getMessage();
        }
        // After this check the result is either a non-empty server ID or an error text, never an
        // empty string.
        if (TextUtils.isEmpty(videoServerId)) {
            videoServerId = "error: ServerID 为空";
        }
        Utils.writeTxtToFile("[绑定结束] videoServerId: " + videoServerId + "    " + Utils.getCurrentTime() + "\r\n " +
                "---------------------------------------------------------------------------", Utils
                .getLogcatPath(mContext), Utils.getCurrentDay());
        return videoServerId;
    }

    /**
     * 上传完成后记录文件到数据库，返回文件ID
     */
    public String getServerId(AttachmentModel uploadModel, boolean isVideoFile) {
        // Posts to the same endpoint as recordUploadedMedia, but takes the file data from the
        // model and records the outcome on it: Status 1 on success, Status 4 with an ErrorMsg on
        // every failure path.
        LogUtils.d(new Gson().toJson(uploadModel));
        String url = AppUtils.getServerUrl(mContext) + "api/attachment/UploadAttachmentByOSS";
        Bean_RecordMediaUpload recordMediaUpload = new Bean_RecordMediaUpload();
        FileInfoEntity fileInfo;
        String serverId;
        // isVideoFile chooses which of the model's two file entries is registered; the object
        // type, module type and object id always come from the model itself.
        if (isVideoFile) {
            fileInfo = uploadModel.videoInfo;
        } else {
            fileInfo = uploadModel.imgInfo;
        }

        recordMediaUpload.setFileName(fileInfo.FileName);
        recordMediaUpload.setObjectTypeName(uploadModel.objectTypeName);
        recordMediaUpload.setFilePath(fileInfo.CloudFilePath);
        recordMediaUpload.setFileSize(fileInfo.FileSize);
        recordMediaUpload.setModuleType(uploadModel.moduleType);
        recordMediaUpload.setObjectId(uploadModel.objectId);

        Utils.writeTxtToFile("[绑定开始]  " + fileInfo.MimeType + "  " + Utils.getCurrentTime(),
                Utils.getLogcatPath(mContext), Utils.getCurrentDay());
        try {
            // Blocking call; an empty body is reported separately from a server error, so the two
            // failures can be told apart in ErrorMsg.
            String result = getRestClient().postSync(url, recordMediaUpload);
            if (TextUtils.isEmpty(result)) {
                serverId = "error: 上传失败，绑定接口数据为空";
                fileInfo.Status = 4;
                fileInfo.ErrorMsg = "上传失败，绑定接口数据为空";
            } else {
                Bean_Response<List<String>> resultEntity = new Gson().fromJson(result, new
                        TypeToken<Bean_Response<List<String>>>() {
                        }.getType());
                if (resultEntity.getErrorCode() == 0) {
                    List<String> fileIds = resultEntity.getData();
                    if (fileIds != null && fileIds.size() > 0) {
                        // Status is set to 1 only when the list holds at least one id; an empty
                        // first id is still caught by the check below.
                        fileInfo.Status = 1;
                        serverId = fileIds.get(0);
                    } else {
                        serverId = "error: 上传失败，ids数据为空";
                        fileInfo.Status = 4;
                        fileInfo.ErrorMsg = "上传失败，ids数据为空";
                    }
                } else {
                    Log.e(TAG, "getServerId:" + resultEntity.getMessage());
                    serverId = "error: 上传失败，" + resultEntity.getMessage();
                    fileInfo.Status = 4;
                    fileInfo.ErrorMsg = "上传失败，" + resultEntity.getMessage();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("getServerId:" + url + "\n Throwable:" + e.getMessage());
            fileInfo.Status = 4;
            fileInfo.ErrorMsg = "上传失败，绑定接口错误";
            serverId = "error: 上传失败，绑定接口错误";
        }
        // Guards against an empty first id from the server, which would otherwise leave Status at
        // 1 with no usable ID.
        if (TextUtils.isEmpty(serverId)) {
            fileInfo.Status = 4;
            fileInfo.ErrorMsg = "ServerID 为空";
            serverId = "error: ServerID 为空";
        }
        Utils.writeTxtToFile("[绑定结束]  " + fileInfo.MimeType + "  serverId: " + serverId + "    " + Utils.getCurrentTime(), Utils
                .getLogcatPath(mContext), Utils.getCurrentDay());
        return serverId;
    }

    /**
     * Builds the list of files that need signed upload URLs from the global sign request and sends
     * it in one synchronous Retrofit call. It returns the Retrofit response, which may hold an
     * HTTP error, or null when the list is missing or the call throws.
     */
    public Response<Bean_Response<ArrayList<UploadFileEntity>>> queryAttachmentUploadUrl(boolean isVideoFile) {
        // This is the shared global object, not a copy, so the FileNameList built below stays on
        // it for later readers such as getServerIds.
        SignRequestEntity requestEntity = XrmApplication.gSignRequestEntity;
        // FileNameList is replaced on every call even when the method then returns null, so
        // entries from an earlier call never carry over.
        requestEntity.FileNameList = new ArrayList<>();
        if (isVideoFile) {
            if (requestEntity.VideoList == null) {
                return null;
            }
            UploadFileEntity mediaListEntity = null;
            for (VideoEntity videoEntity : requestEntity.VideoList) {
                // Each video adds two entries in a fixed order, the .mp4 and then its first-frame
                // .jpg; for example, two videos give four entries [v0, f0, v1, f1].
                mediaListEntity = new UploadFileEntity();
                mediaListEntity.localId = videoEntity.videoLocalId;
                File videoFile = new File(Environment.getTempDirectory(mContext), mediaListEntity.localId + ".mp4");
                mediaListEntity.fileName = videoFile.getName();
                mediaListEntity.contentLength = FileUtils.calculateFileSize(videoFile);
                mediaListEntity.contentType = FileUtils.getFileMimeType(videoFile);
                requestEntity.FileNameList.add(mediaListEntity);

                mediaListEntity = new UploadFileEntity();
                // The first-frame id drops its first seven characters before use, while
                // videoLocalId above is used unchanged.
                mediaListEntity.localId = videoEntity.firstFrameImgLocalId.substring(7);
                File imgFile = new File(Environment.getTempDirectory(mContext), mediaListEntity.localId + ".jpg");
                mediaListEntity.fileName = imgFile.getName();
                mediaListEntity.contentLength = FileUtils.calculateFileSize(imgFile);
                mediaListEntity.contentType = FileUtils.getFileMimeType(imgFile);
                requestEntity.FileNameList.add(mediaListEntity);
            }
        } else {
            // Images use the same seven-character cut on each LocalIDList entry, and the file is
            // found as that id plus ".jpg" in the temp directory.
            if (requestEntity.LocalIDList == null) {
                return null;
            }
            String localId;
            UploadFileEntity mediaListEntity = null;
            for (String s : requestEntity.LocalIDList) {
                localId = s.substring(7);
                mediaListEntity = new UploadFileEntity();
                File localFile = new File(Environment.getTempDirectory(mContext), localId + ".jpg");
                mediaListEntity.fileName = localFile.getName();
                mediaListEntity.contentLength = FileUtils.calculateFileSize(localFile);
                mediaListEntity.contentType = FileUtils.getFileMimeType(localFile);
                mediaListEntity.localId = localId;
                requestEntity.FileNameList.add(mediaListEntity);
            }

        }
        // The base URL of ServiceGenerator is changed before the service is created, so the call
        // goes to the current server URL.
        ServiceGenerator.changeApiBaseUrl(AppUtils.getServerUrl(mContext));
        Api api = ServiceGenerator.createService(Api.class);
        String token = CurrentUser.getInstance().getToken();
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Authorization", "Bearer " + token);
        // Headers are passed per call and the bearer token is read from CurrentUser at this
        // moment.
        Call<Bean_Response<ArrayList<UploadFileEntity>>> call = api.getUploadUrls(requestEntity, headerMap);
        LogUtils.d("Request Url:" + call.request().url());
        Response<Bean_Response<ArrayList<UploadFileEntity>>> response = null;
        try {
            // execute() is synchronous and blocks the calling thread; a thrown error is only
            // logged, leaving response null.
            response = call.execute();

        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("queryAttachmentUploadUrl:" + call.request().url() + "\n Throwable:" + e.getMessage());
        }
        return response;
    }

    /**
     * Binds the uploaded files to the server and returns its server IDs. resultList names failed
     * entries by their index in FileList, and in video mode imgList supplies the first-frame error
     * messages.
     */
    public Response<Bean_Response<ArrayList<BindCallbackEntity>>> getServerIds(ArrayList<CallBack2H5Entity> resultList,
                                                                               boolean isVideoFile,
                                                                               ArrayList<CallBack2H5Entity> imgList) {
        // A missing global request returns null before any copy or network work.
        SignRequestEntity uploadEntity = XrmApplication.gSignRequestEntity;
        if (uploadEntity == null) {
            Log.e("AttachmentManager", "Do not Bind, Object is NULL");
            return null;
        }

        // The global entity is turned into JSON and parsed back as a BindRequestEntity, so the
        // removals below change only this copy and not XrmApplication.gSignRequestEntity.
        BindRequestEntity requestEntity = JsonUtils.parseObject(new Gson().toJson(uploadEntity), BindRequestEntity.class);
        // The entries are looked up first and then removed, so earlier removals cannot shift the
        // indexes of later ones.
        List<FileInfoEntity> excluded = new ArrayList<>();
        for (CallBack2H5Entity backEntity : resultList) {
            // Each backEntity.index must be a valid position in the unfiltered FileList.
            excluded.add(requestEntity.FileList.get(backEntity.index));
        }
        requestEntity.FileList.removeAll(excluded);

        // Video mode expects the filtered FileList to still alternate video and first-frame image,
        // as built in queryAttachmentUploadUrl; a failure that removed only one half of a pair
        // would break this pairing.
        if (isVideoFile) {
            int listSize = requestEntity.FileList.size();
            // The step of two visits each pair once; for example, with [v0, f0, v1, f1] and size
            // 4, i is 0 and then 2.
            for (int i = 0; i < listSize; i += 2) {
                FileInfoEntity videoFileInfo = requestEntity.FileList.get(i);
                FileInfoEntity imgInfo = requestEntity.FileList.get(i + 1);
                // imgList is read at the image's position in the filtered list; a non-empty
                // imageErrMsg marks the video as having no first frame, otherwise the image entry
                // is attached to the video.
                if (!TextUtils.isEmpty(imgList.get(i + 1).imageErrMsg)) {
                    videoFileInfo.HasFirstFrame = false;
                } else {
                    videoFileInfo.HasFirstFrame = true;
                    videoFileInfo.FirstFrameInfo = imgInfo;
                }
            }

            // Removes the image entries from the end backwards so that lower indexes do not shift;
            // with size 4, i is 3 and then 1, leaving [v0, v1].
            for (int i = listSize - 1; i > 0; i -= 2) {
                requestEntity.FileList.remove(i);
            }
        }

        LogUtils.d(new Gson().toJson(requestEntity));
        // As in queryAttachmentUploadUrl, the base URL is reset and a service is created before
        // the bind call.
        ServiceGenerator.changeApiBaseUrl(AppUtils.getServerUrl(mContext));
        Api api = ServiceGenerator.createService(Api.class);
        String token = CurrentUser.getInstance().getToken();
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Authorization", "Bearer " + token);
        Call<Bean_Response<ArrayList<BindCallbackEntity>>> call = api.getFileServerIds(requestEntity, headerMap);
        LogUtils.d("Request Url:" + call.request().url());
        Response<Bean_Response<ArrayList<BindCallbackEntity>>> response = null;
        try {
            // Blocking call whose errors are only logged, so null here means the request threw and
            // a non-null response may still carry an HTTP error.
            response = call.execute();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("queryAttachmentUploadUrl:" + call.request().url() + "\n Throwable:" + e.getMessage());
        }
        return response;
    }
}
