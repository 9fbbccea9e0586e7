package cn.com.garrolix.xrm.glide;

import android.content.Context;
import android.widget.ImageView;

import com.luck.picture.lib.engine.ImageEngine;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The image engine given to the picture selector. Images are loaded with Picasso.
 */
public class GlideEngine implements ImageEngine {

    private static GlideEngine sInstance;

    private GlideEngine() {
    }

    public static synchronized GlideEngine createGlideEngine() {
        if (sInstance == null) {
            sInstance = new GlideEngine();
        }
        return sInstance;
    }

    /**
     * url may be an http(s), file:// or content:// url, or a plain file path.
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        if (url.startsWith("/")) {
            Picasso.get().load(new File(url)).into(imageView);
        } else {
            Picasso.get().load(url).into(imageView);
        }
    }
}
