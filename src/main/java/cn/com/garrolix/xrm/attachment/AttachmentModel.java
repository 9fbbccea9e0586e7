/*
 * Carries one attachment between screens and upload threads: the owning object's type and id, and
 * separate file records for image, video and voice. The upload threads write their results into
 * these records.
 */
package cn.com.garrolix.xrm.attachment;

import cn.com.garrolix.corelib.model.FileInfoEntity;

import java.io.Serializable;

public class AttachmentModel implements Serializable {
    public String key;
    /**
     * 对象类型名称
     */
    public String objectTypeName;
    /**
     * 对象编号
     */
    public String objectId;
    /**
     * 图像附件
     */
    public FileInfoEntity imgInfo;
    /**
     * 视频附件
     */
    public FileInfoEntity videoInfo;
    /**
     * 录音附件
     */
    public FileInfoEntity voiceInfo;
    //本地编号
    public String localId;
    //模块名称
    public String moduleType;
    //上传的附件是否为视频
    public boolean uploadVideo;
}
