/*
 * Uploads an attachment's image straight to cloud storage through an upload URL that the server
 * hands out, then records the server-side id. processServerId fills in the image's name, size and
 * MIME type and asks AttachmentManager for the upload URL. It only uploads when a storage provider
 * is named. Status 2 marks a failure before any bytes are sent, and Status 3 a failed transfer.
 */
package cn.com.garrolix.xrm.attachment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.garrolix.corelib.model.Bean_QueryMediaUploadResult;
import cn.com.garrolix.corelib.model.FileInfoEntity;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.xrm.app.Environment;

import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;

public class ImageUpload2Cloud extends BaseUpload {
    private final String TAG = getName();
    /**
     * ImageUpload2Cloud 构造函数
     *
     * @param countDownLatch 计数器
     * @param attachment     图片模型
     */
    public ImageUpload2Cloud(Context context,CountDownLatch countDownLatch, AttachmentModel attachment) {
        super(context, countDownLatch, attachment);
    }

    /**
     * 执行文件上传处理 获取对应的 ServerId
     */
    @Override
    protected void processServerId() {
        FileInfoEntity imageInfo = mAttachmentModel.imgInfo;
        File imgFile = new File(Environment.getTempDirectory(mContext), imageInfo.LocalId + ".jpg");
        imageInfo.FileName = imgFile.getName();
        imageInfo.FileSize = FileUtils.calculateFileSize(imgFile);
        imageInfo.MimeType = FileUtils.getFileMimeType(imgFile);
        // 调用接口queryMediaUploadUrl
        Bean_QueryMediaUploadResult uploadResult = AttachmentManager.getInstance(mContext).queryMediaUploadUrl(mAttachmentModel.objectTypeName, mAttachmentModel.objectId, imageInfo.FileName, imageInfo.MimeType, imageInfo.FileSize);
        LogUtils.d("Upload request url  response:" + JsonUtils.toJSONString(uploadResult));
        // An error message is checked before the URL, so it wins even when a URL came back as
        // well.
        if (uploadResult != null && !TextUtils.isEmpty(uploadResult.getErrorMsg())) {
            imageInfo.ServerId = "error: " + uploadResult.getErrorMsg();
            imageInfo.Status = 2;
            imageInfo.ErrorMsg = uploadResult.getErrorMsg();
        } else if (uploadResult != null && !TextUtils.isEmpty(uploadResult.getRequestUrl())) {
            imageInfo.CloudFilePath = uploadResult.getFilePath();
            String provider = uploadResult.getOssProvider();
            // 解析服务商类型
            if (!TextUtils.isEmpty(provider) && !provider.contains("local")) {
                // This thread is passed along with the file. BaseUpload.cancelUpload can only
                // disconnect a connection that has been given to setHttpURLConnection.
                int responseCode = UploadUtils.upload2Cloud(uploadResult, imgFile, mContext, this);
                // 通过响应码判断上传文件状态
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // On HTTP 200 the id comes from AttachmentManager.getServerId, with false as
                    // its second argument.
                    imageInfo.ServerId  = AttachmentManager.getInstance(mContext).getServerId(mAttachmentModel, false);
                } else {
                    Log.e(TAG, "upload img to cloud fail. ResponseCode:" + responseCode);
                    imageInfo.ServerId = "error: 上传失败，错误码:" + responseCode;
                    imageInfo.Status = 3;
                    imageInfo.ErrorMsg = "上传失败，错误码:" + responseCode;
                }
            } else {
                Log.e(TAG, "queryMediaUploadUrl: failed to parse oss provider, provider = " + provider);
                imageInfo.ServerId = "error: 上传失败，上传类型不存在";
                imageInfo.Status = 2;
                imageInfo.ErrorMsg = "上传失败，上传类型不存在";
            }
        } else {
            // Reached when the result is null or carries neither an error message nor a URL.
            Log.e(TAG, "queryMediaUploadUrl: failed to query media upload url");
            imageInfo.ServerId = "error: 上传失败，URL为空";
            imageInfo.Status = 2;
            imageInfo.ErrorMsg = "上传失败，URL为空";
        }
    }

}
