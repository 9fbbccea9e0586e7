package cn.com.garrolix.corelib.model;

/**
 * Result of one file of an upload, reported to the page. index is the position of the file in
 * the request's file list; a non-empty imageErrMsg means that file failed.
 */
public class CallBack2H5Entity {
    public int index;
    public String localId;
    public String serverId;
    public String imageErrMsg;
}
