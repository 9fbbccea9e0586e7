// Stand-in for the support library's ExifInterface (android.support.media.ExifInterface, artifact
// com.android.support:exifinterface, which the registry does not serve): Picasso reads the
// orientation of local files and content streams through it. Here it delegates to the
// framework's android.media.ExifInterface.
package android.support.media;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface {
    public static final String TAG_ORIENTATION = "Orientation";
    public static final int ORIENTATION_NORMAL = 1;

    private final android.media.ExifInterface mExif;

    public ExifInterface(String filename) throws IOException {
        mExif = new android.media.ExifInterface(filename);
    }

    public ExifInterface(InputStream inputStream) throws IOException {
        mExif = new android.media.ExifInterface(inputStream);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return mExif.getAttributeInt(tag, defaultValue);
    }
}
