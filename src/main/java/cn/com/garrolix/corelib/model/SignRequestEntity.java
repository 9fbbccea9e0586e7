package cn.com.garrolix.corelib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A signed upload request from the page. LocalIDList (images, with the "file://" prefix) or
 * VideoList name the files; FileNameList is filled before asking for upload urls, FileList with
 * the uploaded files before binding them to the object.
 */
public class SignRequestEntity implements Serializable {
    public String ObjectId;
    public String ObjectTypeName;
    public String ModuleType;
    public List<String> LocalIDList;
    public List<VideoEntity> VideoList;
    public ArrayList<UploadFileEntity> FileNameList;
    public ArrayList<FileInfoEntity> FileList;
}
