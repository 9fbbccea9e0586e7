/*
 * Uploads an attachment's image to the app server as one multipart request and writes the outcome
 * back into the model's imgInfo. processServerId finds the JPEG in the temp directory by LocalId
 * and fills in its name, size and MIME type. It then posts the form with a bearer token and runs
 * the call synchronously on this upload thread. Every failure path sets Status 3, an ErrorMsg and
 * a ServerId starting with "error:"; success stores the first returned id with Status 1.
 */
package cn.com.garrolix.xrm.attachment;

import android.content.Context;
import android.text.TextUtils;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.model.FileInfoEntity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.app.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 图像上传线程
 *
 */
public class ImageUpload extends BaseUpload {
    private final String TAG = getName();
    private Call<Bean_Response<List<String>>> call;
    public ImageUpload(Context context,CountDownLatch countDownLatch, AttachmentModel attachment) {
        super(context,countDownLatch, attachment);
    }
    /**
     * 执行文件上传处理 获取对应的 ServerId
     */
    @Override
    protected void processServerId() {
        FileInfoEntity imageInfo = mAttachmentModel.imgInfo;
        // Example: LocalId abc gives <temp dir>/abc.jpg, so FileName becomes abc.jpg.
        File imgFile = new File(Environment.getTempDirectory(mContext), imageInfo.LocalId + ".jpg");
        imageInfo.FileName = imgFile.getName();
        imageInfo.FileSize = FileUtils.calculateFileSize(imgFile);
        imageInfo.MimeType = FileUtils.getFileMimeType(imgFile);
        RequestBody requestFile = RequestBody.create(MediaType.parse(imageInfo.MimeType), imgFile);
        MultipartBody multipartBody = new MultipartBody.Builder()
                .addFormDataPart("ModuleType", "AppImage")
                .addFormDataPart("ObjectTypeName", "annotation")
                .addFormDataPart("FileId", imageInfo.LocalId)
                .addFormDataPart("FileName", imageInfo.FileName)
                .addFormDataPart("IsOverwrite", "0")
                .addFormDataPart("UploadFile", imageInfo.FileName, requestFile)
                .build();
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + CurrentUser.getInstance().getToken());
        // The base URL is switched to the stored server URL before createService builds the Api
        // service.
        ServiceGenerator.changeApiBaseUrl(AppUtils.getServerUrl(mContext));
        call = ServiceGenerator.createService(Api.class).uploadFile(multipartBody, headers);
        try {
            Response<Bean_Response<List<String>>> response = call.execute();
            if (response.isSuccessful()) {
                Bean_Response<List<String>> responseBody = response.body();
                String dataError = "上传失败，数据为空";
                // Only errorCode 0 counts as success. A non-zero code takes the server's message,
                // and a null body falls back to the empty-data message.
                if (responseBody != null && responseBody.getErrorCode() == 0) {
                    List<String> serverIds = responseBody.getData();
                    if (serverIds != null && serverIds.size() > 0) {
                        imageInfo.ServerId = serverIds.get(0);
                        imageInfo.Status = 1;
                    } else {
                        imageInfo.ServerId = "error: " + dataError;
                        imageInfo.Status = 3;
                        imageInfo.ErrorMsg = dataError;
                    }
                } else {
                    String msg = responseBody != null ? responseBody.getMessage() : dataError;
                    imageInfo.ServerId = "error:" + msg;
                    imageInfo.Status = 3;
                    imageInfo.ErrorMsg = msg;
                }
            } else {
                imageInfo.ServerId = "error: 上传失败";
                imageInfo.Status = 3;
                imageInfo.ErrorMsg = "上传失败";
            }
        } catch (Throwable ex) {
            // Catches Throwable, so the exception from a cancelled call, or any runtime error,
            // becomes an ordinary failed upload.
            ex.printStackTrace();
            imageInfo.ServerId = "error: 上传失败";
            imageInfo.Status = 3;
            imageInfo.ErrorMsg = "上传失败";
        }
        // Last guard: a success whose first id is null or empty becomes a failure here. Example:
        // data [""] leaves ServerId empty, so Status becomes 3.
        if (TextUtils.isEmpty(imageInfo.ServerId)) {
            imageInfo.ServerId = "error:ServerID 为空";
            imageInfo.Status = 3;
            imageInfo.ErrorMsg = "ServerID 为空";
        }
    }
    /**
     * 取消上传请求
     */
    @Override
    public void cancelUpload() {
        // Only has an effect once processServerId has created the call; cancelling before that
        // does nothing.
        if(call != null){
            call.cancel();
        }
    }
}
