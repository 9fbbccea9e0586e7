/*
 * Uploads one recorded video attachment and records the outcome on the attachment model's
 * videoInfo entity instead of returning it. processServerId fills in the file's name, size and
 * MIME type and asks AttachmentManager for an upload descriptor. Depending on the descriptor's
 * provider, it then either posts the file as multipart to the app's own server through a Retrofit
 * call, or PUTs it to cloud storage through UploadUtils.upload2Cloud. Failures put an
 * "error:"-prefixed text in ServerId with Status 2 (no usable descriptor) or 3 (failed upload).
 * The Retrofit call is kept in a field so cancelUpload can stop it.
 */
package cn.com.garrolix.xrm.attachment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_QueryMediaUploadResult;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.model.FileInfoEntity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.app.Environment;

import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class VideoUpload2Cloud extends BaseUpload {
    private final String TAG = getName();

    private Call<Bean_Response<List<String>>> call;

    public VideoUpload2Cloud(Context context, CountDownLatch countDownLatch, AttachmentModel attachmentModel) {
        super(context, countDownLatch, attachmentModel);
    }

    @Override
    protected void processServerId() {
        FileInfoEntity fileEntity = mAttachmentModel.videoInfo;
        // The video is expected in the temp directory as LocalId plus ".mp4"; for example, LocalId
        // "v1" gives "v1.mp4". Name, size and MIME type are taken from that file before the
        // descriptor query, which needs them.
        File uploadFile = new File(Environment.getTempDirectory(mContext), fileEntity.LocalId + ".mp4");// 拼接视频文件路径
        fileEntity.FileName = uploadFile.getName();
        fileEntity.FileSize = FileUtils.calculateFileSize(uploadFile);
        fileEntity.MimeType = FileUtils.getFileMimeType(uploadFile);

        // 1.请求上传文件
        Bean_QueryMediaUploadResult responseQueryMediaUploadUrl = AttachmentManager.getInstance(mContext).queryMediaUploadUrl(this.mAttachmentModel.objectTypeName,
                this.mAttachmentModel.objectId, fileEntity.FileName, fileEntity.MimeType, fileEntity.FileSize);
        LogUtils.d("Upload request url  response:" + JsonUtils.toJSONString(responseQueryMediaUploadUrl));
        // A non-empty error message in the descriptor wins and sets Status 2. A null descriptor
        // falls through with requestUrl still null and ends in the empty-URL branch.
        if (responseQueryMediaUploadUrl != null && !TextUtils.isEmpty(responseQueryMediaUploadUrl.getErrorMsg())) {
            fileEntity.ServerId = "error: " + responseQueryMediaUploadUrl.getErrorMsg();
            fileEntity.Status = 2;
            fileEntity.ErrorMsg = responseQueryMediaUploadUrl.getErrorMsg();
            return;
        }

        String requestUrl = null;
        if (null != responseQueryMediaUploadUrl) {
            requestUrl = responseQueryMediaUploadUrl.getRequestUrl();
        }

        if (!TextUtils.isEmpty(requestUrl)) {
            //设置CloudFilePath
            fileEntity.CloudFilePath = responseQueryMediaUploadUrl.getFilePath();
            //2.上传到中转服务器或直接云端
            String provider = responseQueryMediaUploadUrl.getOssProvider();
            // 判断云平台
            if (TextUtils.isEmpty(provider) || provider.contains("local")) {
                Log.e(TAG, "queryMediaUploadUrl: parse oss provider, provider = " + provider);
                if (TextUtils.isEmpty(provider)) {
                    fileEntity.ServerId = "error: " + "上传失败，上传类型不存在";
                    fileEntity.Status = 2;
                    fileEntity.ErrorMsg = "上传失败，上传类型不存在";
                    return;
                }
                uploadMP4ToServer(fileEntity, uploadFile,responseQueryMediaUploadUrl);
            } else {
                // Passing this lets upload2Cloud register its connection on this upload. Success
                // is exactly 200, which upload2Cloud reports for any 2xx; an exception there comes
                // back as 0, giving the message "错误码:0". On cloud success only ServerId is set,
                // from AttachmentManager, and Status is left unchanged.
                int responseCode = UploadUtils.upload2Cloud(responseQueryMediaUploadUrl, uploadFile,mContext, this);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    fileEntity.ServerId = AttachmentManager.getInstance(mContext).getServerId(mAttachmentModel,true);
                } else {
                    Log.e(TAG, "upload img to cloud fail. ResponseCode:" + responseCode);

                    fileEntity.ServerId = "error: " + "上传失败，错误码:" + responseCode;
                    fileEntity.Status = 3;
                    fileEntity.ErrorMsg = "上传失败，错误码:" + responseCode;

                    return;
                }
            }
        } else {
            Log.e(TAG, "queryMediaUploadUrl: failed to query media upload url");
            fileEntity.ServerId = "error: " + "上传失败，URL为空";
            fileEntity.Status = 2;
            fileEntity.ErrorMsg = "上传失败，URL为空";
        }
    }

    public void uploadMP4ToServer(FileInfoEntity fileEntity, File uploadFile, Bean_QueryMediaUploadResult responseQueryMediaUploadUrl){
        RequestBody requestFile = RequestBody.create(MediaType.parse(fileEntity.MimeType), uploadFile);
        // Fixed form fields, then the file part, which carries the file name and the body built
        // from the MIME type set earlier.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .addFormDataPart("ModuleType", "AppVideo") //模块类型
                .addFormDataPart("ObjectTypeName", "annotation") //对象类型
                .addFormDataPart("FileId", fileEntity.LocalId)//文件ID
                .addFormDataPart("FileName", fileEntity.FileName)//文件名（包含扩展名）
                .addFormDataPart("IsOverwrite", "0")//是否覆盖文件
                .addFormDataPart("UploadFile", fileEntity.FileName, requestFile)//文件数据流
                .build();
        HashMap<String, String> headMaps = new HashMap<>();
        headMaps.put("Authorization", "Bearer " + CurrentUser.getInstance().getToken());
        //拼接请求地址
        String requestUrl = AppUtils.getServerUrl(mContext);
        // The descriptor's URL is treated as a path on the app server and appended to the base URL
        // with no separator added.
        requestUrl = requestUrl + responseQueryMediaUploadUrl.getRequestUrl();
        //获取请求，保存到字段以便取消上传
        // call is kept in a field so cancelUpload can cancel it. execute() is synchronous and
        // blocks the calling thread until a reply arrives or the call is cancelled.
        call = ServiceGenerator.createService(Api.class).uploadFile(multipartBody, headMaps, requestUrl);

        try {
            Response<Bean_Response<List<String>>> response = call.execute();
            // Success needs all three of these: a 2xx HTTP status, error code 0 in the body, and a
            // non-empty data list. The first element of that list becomes ServerId with Status 1.
            if (response.isSuccessful()) {
                Bean_Response<List<String>> responseBody = response.body();
                if (null != responseBody && responseBody.getErrorCode() == 0) {
                    if (null != responseBody.getData() && responseBody.getData().size() > 0) {
                        fileEntity.ServerId = responseBody.getData().get(0);
                        fileEntity.Status = 1;
                    } else {
                        fileEntity.ServerId = "error: " + "上传失败，数据为空";
                        fileEntity.Status = 3;
                        fileEntity.ErrorMsg = "上传失败，数据为空";
                    }
                } else {
                    fileEntity.ServerId = "error:" + (responseBody != null ? responseBody.getMessage() : "上传失败，数据为空");
                    fileEntity.Status = 3;
                    fileEntity.ErrorMsg = responseBody != null ? responseBody.getMessage() : "上传失败，数据为空";
                }
            } else {//请求失败
                fileEntity.ServerId = "error: " + "上传失败";
                fileEntity.Status = 3;
                fileEntity.ErrorMsg = "上传失败";
            }
        } catch (Throwable e) {
            e.printStackTrace();

            fileEntity.ServerId = "error: " + "上传失败";
            fileEntity.Status = 3;
            fileEntity.ErrorMsg = "上传失败";
        }
        // Final guard: an empty ServerId, such as a first data element of "", overrides an earlier
        // Status 1 with Status 3.
        if (TextUtils.isEmpty(fileEntity.ServerId)) {
            fileEntity.ServerId = "error: " + "ServerID为空";
            fileEntity.Status = 3;
            fileEntity.ErrorMsg = "ServerID为空";
        }
    }

    @Override
    public void cancelUpload() {
        // The base class's cancellation runs first, then the pending server call, if any, is
        // cancelled.
        super.cancelUpload();
        // call is null unless uploadMP4ToServer has run, as with cloud uploads.
        if(call!=null){
            call.cancel();
        }
    }
}
