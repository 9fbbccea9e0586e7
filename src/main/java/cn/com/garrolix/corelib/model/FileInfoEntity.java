package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * One attachment file and the state of its upload. Status: 0 pending, 1 uploaded, 2 no upload
 * target, 3 transfer failed, 4 binding failed.
 */
public class FileInfoEntity implements Serializable {
    public String LocalId;
    public String ServerId;
    public String FileName;
    public long FileSize;
    public String MimeType;
    /**
     * Path of the file in the storage, as given by the server's upload target.
     */
    public String CloudFilePath;
    public int Status;
    public String ErrorMsg;
    /**
     * For a video: whether its first-frame image was uploaded, and that image's info.
     */
    public boolean HasFirstFrame;
    public FileInfoEntity FirstFrameInfo;
}
