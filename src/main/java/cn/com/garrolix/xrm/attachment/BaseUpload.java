/*
 * Runs one attachment upload on its own thread and reports back once every upload sharing the same
 * CountDownLatch has finished. run calls the subclass's processServerId, which records its outcome
 * in the shared AttachmentModel. It then counts the latch down, whether or not that call threw,
 * and waits on the latch. After the wait, each listener that was set is posted to the UI thread,
 * so the Context passed in must be an Activity.
 */
package cn.com.garrolix.xrm.attachment;

import android.app.Activity;
import android.content.Context;

import cn.com.garrolix.corelib.model.FileInfoEntity;

import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;

public abstract class BaseUpload extends Thread{
    private final String TAG = getName();

    public interface Upload2CloudListener{
        void onUpload2CloudListener(boolean isVideo, String localImgId, String serverImgId,String localVideoId, String serverVideoId);
    }

    public interface UploadToCloudListener{
        void onUploadToCloudListener(AttachmentModel attachmentModel);
    }

    public interface VoiceUploadListener{
        void onVoiceUploadListener(AttachmentModel attachmentModel);
    }

    /**
     * The latch's count must equal the number of upload threads sharing it. With a larger count,
     * await in run never returns and no listener fires.
     */
    protected CountDownLatch mCountDownLatch;
    protected AttachmentModel mAttachmentModel;
    protected Context mContext;
    private Upload2CloudListener mUpload2CloudListener;
    private UploadToCloudListener mUploadToCloudListener;
    private VoiceUploadListener mVoiceUploadListener;
    protected HttpURLConnection httpURLConnection;
    /**
     * BaseUpload 构造函数
     *
     * @param countDownLatch 计数器
     * @param attachment     附件模型
     */
    public BaseUpload(Context context, CountDownLatch countDownLatch, AttachmentModel attachment) {
        this.mCountDownLatch = countDownLatch;
        this.mAttachmentModel = attachment;
        this.mContext = context;
    }

    /**
     * 设置httpURLConnection请求
     * @param httpURLConnection 请求
     */
    public void setHttpURLConnection(HttpURLConnection httpURLConnection) {
        this.httpURLConnection = httpURLConnection;
    }

    /**
     * 取消上传，断开连接
     */
    public void cancelUpload() {
        // Does nothing when no connection was handed over through setHttpURLConnection;
        // ImageUpload overrides this with a Retrofit cancel.
        if(httpURLConnection != null){
            httpURLConnection.disconnect();
        }
    }

    /**
     * 开始执行线程
     */
    @Override
    public void run() {
        try {
            // 上传文件
            try {
                processServerId();
            } catch (Exception ex) {
                // A throwing upload is reported as failed, like the failures the subclasses record.
                ex.printStackTrace();
                // A VideoUpload2Cloud failure is written to the video record, and any other
                // subclass's to the image record. That record must be non-null, or this throws
                // into the outer catch; the finally still counts down.
                FileInfoEntity info = this instanceof VideoUpload2Cloud ? mAttachmentModel.videoInfo : mAttachmentModel.imgInfo;
                info.ServerId = "error: 上传失败";
                info.Status = 3;
                info.ErrorMsg = "上传失败";
            } finally {
                // 等待其他上传线程完成
                mCountDownLatch.countDown();
            }
            // Await sits outside the try/finally, so the count drops exactly once per thread
            // before it blocks.
            mCountDownLatch.await();

            if(mUpload2CloudListener != null){
                // Copied into locals for the anonymous Runnable. imgInfo must be non-null; a null
                // videoInfo is reported as empty ids.
                FileInfoEntity videoInfo = mAttachmentModel.videoInfo;
                FileInfoEntity imgInfo = mAttachmentModel.imgInfo;
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUpload2CloudListener.onUpload2CloudListener(mAttachmentModel.uploadVideo,imgInfo.LocalId,imgInfo.ServerId,videoInfo != null ? videoInfo.LocalId : "",videoInfo != null ? videoInfo.ServerId : "");
                    }
                });
            }
            if(mUploadToCloudListener != null){
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUploadToCloudListener.onUploadToCloudListener(mAttachmentModel);
                    }
                });
            }
            if(mVoiceUploadListener != null){
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVoiceUploadListener.onVoiceUploadListener(mAttachmentModel);
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 执行文件上传处理 获取对应的 ServerId
     */
    protected abstract void processServerId();

    public void setOnUpload2CloudListener(Upload2CloudListener upload2CloudListener){
        this.mUpload2CloudListener = upload2CloudListener;
    }

    public void setOnUploadToCloudListener(UploadToCloudListener uploadToCloudListener){
        this.mUploadToCloudListener = uploadToCloudListener;
    }

    public void setVoiceUploadListener(VoiceUploadListener voiceUploadListener) {
        this.mVoiceUploadListener = voiceUploadListener;
    }
}
