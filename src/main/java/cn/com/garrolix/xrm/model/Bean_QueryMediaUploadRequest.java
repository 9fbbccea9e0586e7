/*
 * Request body asking the server where one file should be uploaded: which object the file belongs
 * to, plus its name, content type and size. Each field carries the same key for both Gson and
 * fastjson, so either library writes the same PascalCase keys.
 */
package cn.com.garrolix.xrm.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.SerializedName;

/**
 * Asks the server for the upload target of one file (api/attachment/GetOssRequest).
 */
public class Bean_QueryMediaUploadRequest {

    @SerializedName("ObjectTypeName")
    @JSONField(name = "ObjectTypeName")
    private String objectTypeName;

    @SerializedName("ObjectId")
    @JSONField(name = "ObjectId")
    private String objectId;

    @SerializedName("FileName")
    @JSONField(name = "FileName")
    private String fileName;

    @SerializedName("ContentType")
    @JSONField(name = "ContentType")
    private String contentType;

    /**
     * Size of the file. It stays 0 unless set, because a long field cannot be null.
     */
    @SerializedName("ContentLength")
    @JSONField(name = "ContentLength")
    private long contentLength;

    public String getObjectTypeName() {
        return objectTypeName;
    }

    public void setObjectTypeName(String objectTypeName) {
        this.objectTypeName = objectTypeName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }
}
