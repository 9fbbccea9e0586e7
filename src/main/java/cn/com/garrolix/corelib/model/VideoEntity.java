package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * A video the page asks to upload: its local id and the local id of its first-frame image
 * (the latter carries the 7-character "file://" prefix).
 */
public class VideoEntity implements Serializable {
    public String videoLocalId;
    public String firstFrameImgLocalId;
}
