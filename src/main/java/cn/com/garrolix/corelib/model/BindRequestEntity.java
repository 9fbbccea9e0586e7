package cn.com.garrolix.corelib.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Request to bind uploaded files to an object. Built from a SignRequestEntity by a JSON round
 * trip, so its field names match those of SignRequestEntity.
 */
public class BindRequestEntity implements Serializable {
    public String ObjectId;
    public String ObjectTypeName;
    public String ModuleType;
    public ArrayList<FileInfoEntity> FileList;
}
