/*
 * Builds photo watermarks from a photo's EXIF data. It reads EXIF from a URI, converts the date,
 * GPS rationals and orientation into a Bean_ImageExif with the app name and current user, turns
 * the orientation into a rotation, and draws date, custom text, address, region and user name onto
 * the bitmap. The usual path is getAssembledExif, then handleImageOrientation to rotate the
 * pixels, then addWaterMark, which takes the blocks to draw from the current user's
 * WaterMarkEntity; copy supplies a drawable bitmap when the target is immutable. The singleton
 * keeps no mutable state, and writeLog appends timestamped lines to a file on external storage.
 */
package cn.com.garrolix.corelib.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import cn.com.garrolix.corelib.R;
import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_ImageExif;
import cn.com.garrolix.corelib.model.WaterMarkEntity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Description：
 * 1. Photo watermark basic function achievement
 * 2. GPS coordinate correction and address matching
 */
public enum Utils_Image {
    INSTANCE;
    public static final class Constant{
        public static final int WATER_MARK_TEXT_SIZE_IN_DP = 14;
    }
    private final String TAG = this.getClass().getSimpleName();

    Utils_Image() {

    }

    /**
     * Assemble the exif of this image together with the app name and the current user name.
     *
     * @param context
     *
     * @param bitmapUri the source of bitmap
     * @return the exchanged  exif
     */
    public Bean_ImageExif getAssembledExif(Context context, Uri bitmapUri){
        float[] locationInfo = new float[2];
        Bean_ImageExif imageExif = new Bean_ImageExif();

        // With no EXIF, only the product and user names are set and every other field keeps its
        // default.
        ExifInterface exif = this.getExif(context, bitmapUri);
        if (null != exif){
            exif.getLatLong(locationInfo);

            // EXIF DateTime uses colons in its date part, hence this pattern; this one timestamp
            // feeds the date, time and weekday strings.
            long timeStamp = Utils_Date.timeStamp("yyyy:MM:dd HH:mm:ss", exif.getAttribute(ExifInterface.TAG_DATETIME));
            imageExif.setTimeStamp(timeStamp);
            imageExif.setDate(Utils_Date.format("yyyy.MM.dd", timeStamp));
            imageExif.setTime(Utils_Date.format("HH:mm:ss", timeStamp));
            imageExif.setDayOfWeek(Utils_Date.dayOfWeekZh(new Date(timeStamp)));

            // The raw degree/minute/second rationals become decimal degrees through
            // castLatLongFromExif; a missing tag gives 0.
            imageExif.setOriginalLatitude(castLatLongFromExif(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)));
            imageExif.setOriginalLongitude(castLatLongFromExif(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)));

            // Defaults to UNDEFINED when the tag is absent, which getImageDegrees maps to 0.
            imageExif.setOrientation(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));

            LogUtils.e(JsonUtils.toJSONString(imageExif));
        }

        imageExif.setProductName(AppUtils.getAppName(context));
        imageExif.setUserName(CurrentUser.getInstance().getName());
        return imageExif;
    }



    /**
     * get exif
     *
     * @param context
     * @param bitmapUri the URI of this bitmap
     * @return the Exif of this image, null if an exception occurs
     */
    public ExifInterface getExif(Context context, Uri bitmapUri) {
        ExifInterface exif = null;
        try {
            // From Android Q on, a content URI is opened with MediaStore.setRequireOriginal, which
            // asks for the unredacted original, so GPS tags are not stripped. This needs the
            // media-location permission. Any other URI is opened as the file it names.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                Uri uri = ContentResolver.SCHEME_CONTENT.equals(bitmapUri.getScheme())
                        ? MediaStore.setRequireOriginal(bitmapUri) : Uri.fromFile(parseUri(context, bitmapUri));
                ContentResolver resolver = context.getContentResolver();
                // An IOException from opening the stream, such as FileNotFoundException, reaches
                // the catch below and leaves the result null.
                InputStream in = resolver.openInputStream(uri);
                if (null != in){
                    try {
                        exif = new ExifInterface(in);
                    } finally {
                        in.close();
                    }
                }
            } else {
                // Before Q, the file path resolved from the media store is read directly.
                exif = new ExifInterface(parseUri(context, bitmapUri).getAbsolutePath());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return exif;
    }

    /**
     * Resolves a URI to a file through the media store DATA column. A null cursor falls back to
     * the URI's own path, and a missing column or an empty cursor gives a File with an empty path.
     */
    private File parseUri(Context context, Uri bitmapUri) {
        String result = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(bitmapUri, proj, null, null, null);
        if (null == cursor) {
            result = bitmapUri.getPath();
        } else {
            int column_index = -1;
            try {
                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty cursor (the media row is gone) leaves the path empty.
                if (cursor.moveToFirst()) {
                    result = cursor.getString(column_index);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return new File(result);
    }



    /**
     * Converts an EXIF rational triple to decimal degrees by dividing part i by 60 to the power i.
     * Example: 30/1,15/1,3000/100 gives 30 + 15/60 + 30/3600 = 30.258333. Null, empty or
     * comma-free input yields 0.
     */
    public float castLatLongFromExif(String location){
        float result = 0.000000000f;
        if (!TextUtils.isEmpty(location) && location.contains(",")){
            String[] parts = location.split(",");
            for (int i = 0, len = parts.length; i < len; i++) {
                String part = parts[i];
                if (!TextUtils.isEmpty(part) && part.contains("/")) {
                    String[] ratio = part.split("/");
                    try {
                        float numerator = Float.parseFloat(ratio[0]);
                        float denominator = Float.parseFloat(ratio[1]);
                        // A zero denominator skips that part instead of adding infinity.
                        if (0.0 != denominator) {
                            result += numerator / denominator / Math.pow(60.0, i);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        result = 0.0f;
                    }
                }
            }
        }
        Log.d(TAG, "original location information: " + location + ", casted location information: " + result);
        return result;
    }

    /**
     * Write the log information to the text file text
     *
     * @param data Data to be written
     */
    public void writeLog(String data) {
        // Nothing is written when external storage is unavailable.
        if (FileUtils.isSDCardEnabled()) {
            String path = Environment.getExternalStorageDirectory() + "/image/location/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            try {
                // The final true appends, so each call adds a line prefixed with a Shanghai-time
                // timestamp to records.txt.
                FileUtils.writeFile(path+"records.txt", "\n" + getStringDate() + " " + data + "\n ",true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The zone is fixed, so the timestamp does not follow the device's time zone setting.
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return formatter.format(currentTime);
    }


    /**
     * get the rotation angle of this image
     *
     * @param context
     * @param bitmapUri the source of bitmap
     * @return the rotation angle
     */
    public int getImageDegrees(Context context, Uri bitmapUri){
        // Reads and assembles the full EXIF only to get the orientation from it.
        return getImageDegrees(getAssembledExif(context, bitmapUri));
    }

    /**
     * get the rotation angle of this image
     *
     * @param imageExif the exchanged exif
     * @return the rotation angle
     */
    public int getImageDegrees(Bean_ImageExif imageExif){
        return getImageDegrees(imageExif.getOrientation());
    }

    /**
     * get the rotation angle of this image
     *
     * @param orientation the orientation attribute of this exif
     * @return the corresponding rotation angle for android phone not for image file except the image file is taken from android device
     */
    public int getImageDegrees(int orientation){
        int degrees = 0;
        // Only the four plain rotation values are mapped; mirrored and transposed orientations
        // fall through to 0, so no rotation is applied for them.
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                degrees = 0;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                degrees = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
        }
        return degrees;
    }
    /**
     * add watermark for bitmap
     *
     * @param activity
     * @param target the target Bitmap for adding watermark
     * @param imageExif the assemble EXIF
     * @param additionalOption not used
     * @param isFirstTemplate whether to offset the time text
     * @return the Bitmap with watermark, or the bitmap as far as it got if an exception occurs
     */
    public Bitmap addWaterMark(Activity activity, Bitmap target, Bean_ImageExif imageExif, List<Integer> additionalOption, boolean isFirstTemplate) {
        LogUtils.e(JsonUtils.toJSONString(imageExif));
        WaterMarkEntity config = CurrentUser.getInstance().getWaterMarkEntity();
        try {
            if (null != target) {
                int width = target.getWidth(), height = target.getHeight();
                // Scales 14dp on screen to the bitmap's width. For a 3000-pixel-wide bitmap, a
                // 1080-pixel screen and 42 pixels for 14dp, this gives 3000 * 42 / 1080 = 116
                // after integer division.
                int textSize = (width * SizeUtils.dp2px(Constant.WATER_MARK_TEXT_SIZE_IN_DP) / ScreenUtils.getScreenWidth());
                // Canvas needs a mutable bitmap. copy recycles the original, so the returned
                // bitmap replaces the caller's and the old one must not be used again.
                if(!target.isMutable()){
                    target = copy(activity,target);
                }
                Canvas canvas = new Canvas(target);
                // Saved so that restore undoes the translate used for the time block before the
                // lower blocks are drawn.
                canvas.save();

                //first paint the time water mark
                int timeStrWidth = width - textSize * 3;
                // Builds the lines as date, then time and weekday, then the configured text; a
                // zero timestamp, meaning no EXIF date, uses the default time string instead.
                String timeStr = "";
                if (config.IsNeedDateTime){
                    if(0L != imageExif.getTimeStamp()){
                        timeStr = imageExif.getDate() + "\n" + imageExif.getTime()
                                + " " + imageExif.getDayOfWeek();
                    }else{
                        timeStr = activity.getString(R.string.string_image_water_mask_time_default);
                    }
                }
                if (!TextUtils.isEmpty(config.WaterMarkText)){
                    // A newline is added only when date text is already present.
                    timeStr += TextUtils.isEmpty(timeStr)?"" + config.WaterMarkText:"\n" + config.WaterMarkText ;
                }
                if (!TextUtils.isEmpty(timeStr)){
                    TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                    tp.setTextSize(textSize);
                    tp.setTypeface(Typeface.DEFAULT);
                    tp.setColor(Color.WHITE);
                    tp.setShadowLayer(textSize / 2, 5, 5, Color.BLACK);

                    // measure the text and lay it out
                    Rect textBounds = new Rect();
                    // The height of a sample string approximates one line's height and is
                    // subtracted from the wrap width.
                    tp.getTextBounds("hello world!", 0, 12, textBounds);
                    int txtWidth = timeStrWidth - textBounds.height();
                    float txtLeft;
                    StaticLayout myStaticLayout = new StaticLayout(timeStr, tp, txtWidth,
                            Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, true);
                    if (isFirstTemplate) {
                        // The first template moves the text half a text size further right.
                        txtLeft = textSize + tp.getTextSize() / 2;
                    }else {
                        txtLeft = textSize ;
                    }
                    // The bar edges sit 5dp and 7dp left of the text, scaled like textSize. With
                    // the numbers above at density 3, leftAdd is 15 * 3000 / 1080 = 41 and
                    // rightAdd is 58, so the bar is 17 pixels wide and top = (58 - 41) * 2 = 34
                    // insets it from the text block's top and bottom.
                    int leftAdd = SizeUtils.dp2px(5) * width / ScreenUtils.getScreenWidth();
                    int rightAdd = SizeUtils.dp2px(7) * width / ScreenUtils.getScreenWidth();
                    int top = (rightAdd - leftAdd) * 2;
                    tp.setStyle(Paint.Style.FILL);
                    // Draws the vertical bar just left of the text. It ends before the text's x
                    // offset, txtLeft.
                    canvas.drawRect(txtLeft - rightAdd, textSize + top, txtLeft - leftAdd, textSize + myStaticLayout.getHeight() -top, tp);
                    canvas.translate(txtLeft, textSize);
                    myStaticLayout.draw(canvas);
                }



                canvas.restore();
                if(config.IsNeedUser || config.IsNeedAddress){
                    // The icon side is 15dp, scaled the same way as textSize.
                    int iconSize = width * SizeUtils.dp2px(15)/ScreenUtils.getScreenWidth();
                    TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                    //white color
                    tp.setTextSize(textSize);
                    tp.setTypeface(Typeface.DEFAULT);
                    tp.setColor(Color.WHITE);
                    tp.setShadowLayer(textSize / 2.0f, 5, 5, Color.BLACK);


                    // Right limit for the text, leaving 3.3 text sizes at the right edge for the
                    // icon.
                    int txtWidth = (int) (width - textSize - tp.getTextSize() * 2.3f);
                    int txtHeight;
                    // align the text to the right
                    float drawableRightOffset = iconSize / 4.0f;
                    //draw icon
                    float addressPosition = iconSize / 7.0f;

                    //draw unit
                    RectF left = new RectF();
                    // The icon starts a quarter icon right of the text limit. Its top is measured
                    // from the canvas origin in effect when it is drawn, so it sits iconSize / 7
                    // below the top of the block it accompanies.
                    left.left = txtWidth+drawableRightOffset;
                    left.right = txtWidth+drawableRightOffset+iconSize;
                    left.top = addressPosition;
                    left.bottom = left.top + iconSize;
                    // Every block's text ends at its icon, whether or not the address is drawn.
                    txtWidth = (int) (left.right);
                    StaticLayout addressStaticLayout = null;
                    StaticLayout locationStaticLayout = null;
                    if (config.IsNeedAddress) {
                        canvas.save();
                        boolean bEmptyLocation = false;
                        String addressStr = "";
                        // Both coordinates being 0 means the EXIF had no GPS, so the default
                        // location text is used.
                        if( 0.0 == imageExif.getOriginalLongitude()
                                && 0.0 == imageExif.getOriginalLatitude() ){
                            addressStr = activity.getString(R.string.string_image_water_mask_location_default);
                        }else {
                            addressStr = imageExif.getAddress();
                        }
                        // Without Google Maps, a default address is not drawn as its own line; the
                        // default shows in the region line below instead.
                        if(activity.getString(R.string.string_image_water_mask_location_default).equals(addressStr)
                                && !CorelibApplication.gLocationByGoogleMap){
                            bEmptyLocation = true;
                        }
                        if (!bEmptyLocation) {
                            // lay out the address text
                            txtWidth = (int) (left.right);
                            // ALIGN_OPPOSITE with width left.right puts the right end of each line
                            // at the icon's right edge.
                            addressStaticLayout = new StaticLayout(addressStr, tp, txtWidth,
                                    Layout.Alignment.ALIGN_OPPOSITE, 1.2f, 0f, true);
                            // Translates so that the bottom of the address block sits textSize
                            // above the bottom of the bitmap.
                            txtHeight = height - textSize - addressStaticLayout.getHeight();
                            canvas.translate(0, txtHeight);
                            addressStaticLayout.draw(canvas);
                        }
                         canvas.restore();

                        if (!CorelibApplication.gLocationByGoogleMap) {
                            // Positioning information
                            canvas.save();
                            String locationStr = "";
                            if( 0.0 == imageExif.getOriginalLongitude()
                                    && 0.0 == imageExif.getOriginalLatitude() ){
                                locationStr = activity.getString(R.string.string_image_water_mask_location_default);

                            }else {
                                locationStr = imageExif.getProvinceName() +
                                        imageExif.getCityName() + imageExif.getDistrictName();
                            }
                            // One icon narrower, so the region text ends where the icon begins;
                            // the block is stacked directly above the address.
                            locationStaticLayout = new StaticLayout(locationStr, tp, (txtWidth - iconSize),
                                    Layout.Alignment.ALIGN_OPPOSITE, 1.2f, 0f, true);
                            txtHeight = height - textSize - (locationStaticLayout.getHeight() +
                                    (null!=addressStaticLayout?addressStaticLayout.getHeight():0));
                            canvas.translate(0, txtHeight);
                            locationStaticLayout.draw(canvas);

                            // draw icon
                            left.top = addressPosition;
                            left.bottom = left.top + iconSize;
                            Resources res = activity.getResources();
                            Drawable addressDrawable = res.getDrawable(R.drawable.location_icon);
                            // Drawn while the canvas is still translated, so the icon sits at the
                            // top of the region block.
                            canvas.drawBitmap(((BitmapDrawable)addressDrawable).getBitmap(), null, left, null);
                            canvas.restore();
                        }
                    }


                    //Name description
                    if (config.IsNeedUser) {
                        // lay out the user name text
                        StaticLayout nameStaticLayout = new StaticLayout(imageExif.getUserName(), tp, txtWidth- iconSize,
                                Layout.Alignment.ALIGN_OPPOSITE, 1.2f, 0f, true);
                        // The name block sits above the address and region blocks, with a 20-pixel
                        // gap when either of them was drawn.
                        int addressHeight = (null!=addressStaticLayout?addressStaticLayout.getHeight():0);
                        int locationHeight = (null!=locationStaticLayout?locationStaticLayout.getHeight():0);
                        int linesHeight = (addressHeight==0&&locationHeight==0)?0:20;
                        txtHeight = height - textSize - nameStaticLayout.getHeight() - addressHeight -
                                locationHeight - linesHeight;
                        // The canvas was restored after the address blocks, so this translate
                        // starts from the bitmap origin; nothing is drawn after it.
                        canvas.translate(0, txtHeight);
                        nameStaticLayout.draw(canvas);

                        // draw unit
                        left.top = addressPosition;
                        left.bottom = left.top + iconSize;
                        Resources res = activity.getResources();
                        Drawable userDrawable = res.getDrawable(R.drawable.user_icon);
                        canvas.drawBitmap(((BitmapDrawable)userDrawable).getBitmap(), null, left, null);
                        
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops drawing, and the bitmap is returned with whatever was drawn up
            // to that point.
            e.printStackTrace();
        }
        return target;
    }

    public Bitmap makeTintBitmap(Bitmap source, int tintColor) {
        if (null == source){
            return null;
        }
        // A new bitmap of the same size and config; the source is left unchanged.
        Bitmap tintedBitmap = Bitmap.createBitmap(source.getWidth(),source.getHeight(),source.getConfig());
        Canvas c = new Canvas(tintedBitmap);
        Paint p = new Paint();
        // SRC_IN keeps the source's alpha and replaces its color: an opaque pixel becomes
        // tintColor, a half-transparent one becomes tintColor at half alpha, and a transparent one
        // stays transparent.
        p.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        c.drawBitmap(source, 0,0,p);
        return tintedBitmap;
    }

    /**
     * handle path of image
     *
     * @param path the path of image
     * @param imageExif the exif of image
     * @return bitmap after handle
     */
    public Bitmap handleImageOrientation(String  path, Bean_ImageExif imageExif) {

        // decodeFile ignores EXIF orientation, so the rotation is applied here from imageExif.
        return handleImageOrientation(BitmapFactory.decodeFile(path), imageExif);
    }

    /**
     * handle path of image
     *
     * @param bitmap the bitmap of image which will be processed
     * @param imageExif the exif of image
     * @return bitmap after handle
     */
    public Bitmap handleImageOrientation(Bitmap bitmap, Bean_ImageExif imageExif) {
        Matrix matrix = new Matrix();
        int iImageDegrees = getImageDegrees( imageExif) ;
        // With no rotation the same instance is returned; otherwise a new bitmap is created and
        // the input is left as it is.
        if (iImageDegrees == 0){
            return bitmap;
        }

        matrix.postRotate( iImageDegrees);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // For 90 or 270 degrees the result's width and height are swapped; filter true smooths the
        // resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,true);
    }

    /**
     * copy the mutable image
     *
     * @param context
     * @param srcBitmap the immutable image to copy
     * @return the mutable image if success, srcBitmap if failed
     */
    public static Bitmap copy(Context context, Bitmap srcBitmap) {
        RandomAccessFile ras = null;
        try {
            File f = new File(cn.com.garrolix.corelib.app.Environment.getTempDirectory(context), "tmp.txt");
            // Starts from an empty file; mapping it below grows the file to dataLength.
            if(f.exists()) {
                f.delete();
            }
            f.getParentFile().mkdirs();
            ras = new RandomAccessFile(f, "rw");
            // Assumes 4 bytes per pixel, as in ARGB_8888, the config of the new bitmap.
            int dataLength = srcBitmap.getWidth() * srcBitmap.getHeight() * 4;
            int width = srcBitmap.getWidth(), height = srcBitmap.getHeight();
            FileChannel fc = ras.getChannel();
            // While the source is recycled and the new bitmap allocated, the pixels are held in a
            // memory-mapped temp file instead of a Java array.
            MappedByteBuffer buff = fc.map(FileChannel.MapMode.READ_WRITE, 0, dataLength);

            srcBitmap.copyPixelsToBuffer(buff);
            // Freed before the new bitmap is allocated, so both pixel sets never occupy memory at
            // once; after this the caller's source bitmap cannot be drawn.
            srcBitmap.recycle();
            Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            ((Buffer) buff).position(0);
            // copyPixelsToBuffer advanced the buffer position, and the rewind just before this
            // line makes the copy back start at the first pixel.
            mutableBitmap.copyPixelsFromBuffer(buff);
            fc.close();
            ras.close();
            f.delete();
            return mutableBitmap;
        } catch (Exception e1) {
            e1.printStackTrace();
            return srcBitmap;
        } finally {
            try {
                // Closing the file also closes its channel; a second close does nothing.
                if (null != ras) {
                    ras.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
