// Stand-in for the picture selector library (com.luck.picture.lib.entity.LocalMedia, v2 API): one
// picked or captured media file.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private String realPath;
    private String mimeType;

    public LocalMedia() {
    }

    /** Absolute path of the media file (the app's copy). */
    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    /** e.g. image/jpeg, video/mp4 */
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
