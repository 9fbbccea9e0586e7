/*
 * Request body that records a file already in cloud storage as an attachment of an object. Each
 * field is bound to its PascalCase JSON name for both Gson and fastjson, so the bean serialises
 * the same way whichever library is used.
 */
package cn.com.garrolix.corelib.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.SerializedName;

/**
 * Records a file put into cloud storage as an attachment (api/attachment/UploadAttachmentByOSS).
 */
public class Bean_RecordMediaUpload {

    @SerializedName("FileName")
    @JSONField(name = "FileName")
    private String fileName;

    @SerializedName("FilePath")
    @JSONField(name = "FilePath")
    private String filePath;

    /**
     * A long, so files larger than 2 GB serialise without overflow.
     */
    @SerializedName("FileSize")
    @JSONField(name = "FileSize")
    private long fileSize;

    @SerializedName("ModuleType")
    @JSONField(name = "ModuleType")
    private String moduleType;

    @SerializedName("ObjectTypeName")
    @JSONField(name = "ObjectTypeName")
    private String objectTypeName;

    /**
     * Together with ObjectTypeName and ModuleType, this names the object the attachment belongs
     * to.
     */
    @SerializedName("ObjectId")
    @JSONField(name = "ObjectId")
    private String objectId;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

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
}
