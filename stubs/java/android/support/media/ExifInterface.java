// Stand-in for the support library's ExifInterface (android.support.media.ExifInterface, artifact
// com.android.support:exifinterface, which the registry does not serve): Picasso reads the
// orientation of local files through it. Here it delegates to the framework's
// android.media.ExifInterface.
package android.support.media;

import java.io.IOException;

public class ExifInterface {

    private final android.media.ExifInterface mExif;

    public ExifInterface(String filename) throws IOException {
        mExif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return mExif.getAttributeInt(tag, defaultValue);
    }
}
