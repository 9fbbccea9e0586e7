// Stand-in for the picture selector library (com.luck.picture.lib.config.PictureMimeType, v2 API):
// the kinds of media the selector picks, and the video check of a mime type.
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private PictureMimeType() {
    }

    public static int ofImage() {
        return 1;
    }

    public static int ofVideo() {
        return 2;
    }

    public static boolean isHasVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video");
    }
}
