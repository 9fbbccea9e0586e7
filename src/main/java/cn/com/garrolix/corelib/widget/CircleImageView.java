/*
 * Draws the ImageView's drawable as a center-cropped circle: onDraw turns the current drawable
 * into a bitmap and caches it, then paints it through a BitmapShader whose matrix scales and
 * centers it in the padded area. The cache is keyed on the drawable instance, so a newly set
 * drawable is converted again on the next draw.
 */
package cn.com.garrolix.corelib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image center-cropped into a circle (the largest circle that fits
 * inside the padding).
 */
public class CircleImageView extends ImageView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    /**
     * The drawable that mDrawnBitmap was made from, compared by reference to tell when the image
     * changed.
     */
    private Drawable mDrawnDrawable;
    private Bitmap mDrawnBitmap;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        Drawable drawable = getDrawable();
        if (drawable != mDrawnDrawable || mDrawnBitmap == null) {
            mDrawnBitmap = toBitmap(drawable, width, height);
            mDrawnDrawable = drawable;
        }
        Bitmap bitmap = mDrawnBitmap;
        // With no drawable or a zero-sized content area the view stays blank.
        if (bitmap == null) {
            return;
        }
        // Example: a 100x100 area with a 200x100 bitmap gives scale max(0.5, 1) = 1, so the bitmap
        // stays 200x100 and is shifted by 100 and 50 onto the circle's center, cropping its sides.
        float size = Math.min(width, height);
        // center-crop: scale so the bitmap covers the square, then center it
        float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        // CLAMP repeats edge pixels, which only show where the scaled bitmap does not cover the
        // circle.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mShaderMatrix);
        mPaint.setShader(shader);
        canvas.drawCircle(cx, cy, size / 2f, mPaint);
    }

    /**
     * The drawable as a bitmap; drawables without pixels of their own (shapes, vectors) are
     * drawn at their intrinsic size, or at the view's size when they have none.
     */
    private static Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable == null || width <= 0 || height <= 0) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is shared with the ImageView, so its bounds are restored after drawing it
        // at the bitmap's size.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return bitmap;
    }
}
