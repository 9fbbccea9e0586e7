// Stand-in for the picture selector library (com.luck.picture.lib, v2 API): the image loader the
// selector is given. The app supplies one (GlideEngine); the stand-in only needs it to show a
// picture from a url or file path in an ImageView.
package com.luck.picture.lib.engine;

import android.content.Context;
import android.widget.ImageView;

public interface ImageEngine {

    /**
     * Shows the image at url (http(s) url, file:// url or plain file path) in imageView.
     */
    void loadImage(Context context, String url, ImageView imageView);
}
