package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * One file of a signed upload. The app sends localId, fileName, contentLength and contentType;
 * the server answers with the same entry plus requestUrl (the PUT target), filePath (the path
 * in the storage) and Headers, a JSON array text of {"name","value"} objects to send with the PUT.
 */
public class UploadFileEntity implements Serializable {
    public String localId;
    public String fileName;
    public long contentLength;
    public String contentType;
    public String requestUrl;
    public String filePath;
    public String Headers;
}
