/*
 * Holds one video component's data for JSON mapping: a local ID, a server ID, a server URL, a
 * data-source type and a play mode, each bound by fastjson's @JSONField to a key of the same name.
 * The constants give the values for type ("1" for a recorded clip, "2" for a remote URL) and for
 * isAutoPlay (1 auto, 0 manual), but the setters store any value unchecked.
 */
package cn.com.garrolix.xrm.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 视频组件数据模型
 */
public class Bean_PreviewVideo {

    public static final String DATA_SOURCE_TYPE_LOCAL = "1"; //拍摄小视频
    public static final String DATA_SOURCE_TYPE_REMOTE = "2"; //远程URL
    public static final int PLAY_AUTO = 1;  // 自动播放
    public static final int PLAY_MANUALLY = 0; //手动播放

    /**
     * 视频本地ID
     */
    @JSONField(name = "videoLocalId")
    private String videoLocalId;
    /**
     * 服务器ID
     */
    @JSONField(name = "videoServerId")
    private String  videoServerId;

    /**
     * 视频服务器地址
     */
    @JSONField(name = "videoOssUrl")
    private String videoOssUrl;

    /**
     * 数据源类型
     */
    @JSONField(name = "type")
    private String type;
    /**
     * 播放方式
     */
    @JSONField(name = "isAutoPlay")
    private Integer isAutoPlay;

    public String getVideoLocalId() {
        return videoLocalId;
    }

    public void setVideoLocalId(String videoLocalId) {
        this.videoLocalId = videoLocalId;
    }

    public String getVideoServerId() {
        return videoServerId;
    }

    public void setVideoServerId(String videoServerId) {
        this.videoServerId = videoServerId;
    }


    public String getVideoOssUrl() {
        return videoOssUrl;
    }

    public void setVideoOssUrl(String videoOssUrl) {
        this.videoOssUrl = videoOssUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * isAutoPlay is a boxed Integer, so it stays null until set and must be null-checked before it
     * is unboxed for a comparison with PLAY_AUTO.
     */
    public Integer getIsAutoPlay() {
        return isAutoPlay;
    }

    public void setIsAutoPlay(Integer isAutoPlay) {
        this.isAutoPlay = isAutoPlay;
    }

}
