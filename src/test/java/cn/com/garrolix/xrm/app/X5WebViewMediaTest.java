/*
 * Robolectric tests with native graphics, so bitmaps are really decoded and drawn, of how the
 * bridge brings photos, gallery picks and recorded videos into the page. A test calls a bridge
 * method, and pickerRequest builds PictureSelectorActivity from the intent the activity started
 * and returns that picker's request for a system screen. answer delivers the result, and selected
 * parses the JSON array the page then receives. Each result is kept in the temp directory under
 * the local id the page got, and assertServed checks the WebViewClient serves it back with the
 * right type and bytes. Further tests cover denied permissions, cancelled picks, the
 * model-specific system camera and the face recognition check.
 */
package cn.com.garrolix.xrm.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.luck.picture.lib.PictureSelectorActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.Utils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.attachment.AttachmentManager;
import okio.Okio;
import standin.server.StandInServer;

import static cn.com.garrolix.xrm.AppTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class X5WebViewMediaTest extends X5TestBase {
    private PictureSelectorActivity picker;
    /** The page's last call before the system screen answered. */
    private String before;

    @Before
    public void openPage() {
        // This runs after X5TestBase.signIn, so it overrides the privacy value copied from the
        // user info before the page opens.
        XrmApplication.gPrivacy = null;
        openMain();
    }

    /** The system screen the picker stand-in asked for. */
    private Intent pickerRequest() {
        // The picker field is kept so answer sends the result to the picker that asked, not to the
        // activity.
        picker = Robolectric.buildActivity(PictureSelectorActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        return shadowOf(picker).getNextStartedActivityForResult().intent;
    }

    /** The system screen answers the picker stand-in (or, for special models, the activity itself). */
    private void answer(Intent request, int result, Intent data) {
        // Records the page's last call so selected waits for a new call instead of accepting an
        // older one with the same name.
        before = page();
        // picker is still null in a test that never called pickerRequest, and then the activity
        // gets the result itself.
        shadowOf(picker != null ? picker : activity).receiveResult(request, result, data);
    }

    private static File output(Intent capture) {
        // Reads the path of the EXTRA_OUTPUT URI, which suits file URIs.
        return new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    /** The JSON array the page got with its call of function after the answer. */
    private JSONArray selected(String function) throws Exception {
        await(() -> page().startsWith(function) && !page().equals(before));
        // Strips "function(" and the final ")": for "onAppImageSelected([...])" the name is 18
        // characters, so the array starts at index 19.
        return new JSONArray(page().substring(function.length() + 1, page().length() - 1));
    }

    /** The WebViewClient serves the page's "file://id" from the temp directory. */
    private void assertServed(String localId, String mimeType, File file) throws Exception {
        // Only the URL of this request matters here; it is a GET with no headers and not for the
        // main frame.
        WebResourceResponse response = shadowOf(activity.mWebView).getWebViewClient().shouldInterceptRequest(activity.mWebView,
                new WebResourceRequest() {
                    public Uri getUrl() {
                        return Uri.parse(localId);
                    }

                    public boolean isForMainFrame() {
                        return false;
                    }

                    public boolean isRedirect() {
                        return false;
                    }

                    public boolean hasGesture() {
                        return false;
                    }

                    public String getMethod() {
                        return "GET";
                    }

                    public Map<String, String> getRequestHeaders() {
                        return Collections.emptyMap();
                    }
                });
        assertEquals(mimeType, response.getMimeType());
        // The served body must match the kept file byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Okio.buffer(Okio.source(response.getData())).readByteArray());
    }

    @Test
    public void takePhotoKeepsItUprightAndWatermarked() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With this on, the camera's own file must be gone once the photo is handed over.
        XrmApplication.gEnableDelCameraSrc = true;
        bridge().takePhoto();
        Intent capture = pickerRequest();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 960x640 image is written where the camera would write it and tagged as rotated 90
        // degrees, so an upright copy is 640 wide and 960 high.
        File photo = jpg(output(capture).getParentFile(), output(capture).getName(), 960, 640);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        answer(capture, Activity.RESULT_OK, null);

        String id = selected("onAppImageSelected").getString(0);
        File kept = new File(temp(), id.substring("file://".length()) + ".jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(kept.getAbsolutePath());
        assertEquals(640, bitmap.getWidth());
        assertEquals(960, bitmap.getHeight());
        // Every second pixel in the top 300 rows is checked (320 x 150 = 48 000 samples); the
        // source colour has red 30 and green 60, so only drawn watermark text can count as white,
        // and more than 20 samples must.
        int white = 0;
        for (int x = 0; x < 640; x += 2) {
            for (int y = 0; y < 300; y += 2) {
                int pixel = bitmap.getPixel(x, y);
                white += Color.red(pixel) > 200 && Color.green(pixel) > 200 ? 1 : 0;
            }
        }
        assertTrue("watermark text", white > 20);
        assertFalse(photo.exists());
        assertServed(id, "image/jpeg", kept);
    }

    @Test
    public void galleryPicksReachThePage() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a is 64x48 and b is 48x64; the second id's copy being 48 wide shows the order was kept
        // and b was not rotated.
        File a = jpg(temp().getParentFile(), "a.jpg", 64, 48);
        File b = jpg(temp().getParentFile(), "b.jpg", 48, 64);
        bridge().chooseImages(2);
        Intent pick = pickerRequest();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Intent data = new Intent();
        // Several picks come back as ClipData, while the single pick below comes back through
        // setData.
        data.setClipData(ClipData.newRawUri(null, Uri.fromFile(a)));
        data.getClipData().addItem(new ClipData.Item(Uri.fromFile(b)));
        answer(pick, Activity.RESULT_OK, data);
        JSONArray ids = selected("onAppImageSelected");
        assertEquals(2, ids.length());
        assertEquals(48, BitmapFactory.decodeFile(new File(temp(), ids.getString(1).substring(7) + ".jpg").getPath()).getWidth());

        bridge().chooseImage();
        pick = pickerRequest();
        assertFalse(pick.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        ids = selected("onAppImageSelected");
        assertEquals(1, ids.length());
        assertTrue(new File(temp(), ids.getString(0).substring(7) + ".jpg").isFile());
        // Unlike the camera photo, the gallery original is left in place.
        assertTrue(a.exists());
    }

    @Test
    public void recordedVideoAndItsFirstFrameReachThePage() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The value set here must come back as EXTRA_DURATION_LIMIT in the capture request.
        XrmApplication.gVideoTime = 10;
        bridge().takeVueVideo();
        Intent capture = pickerRequest();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(10, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        File video = output(capture);
        // A few bytes stand for the recorded file, and a 32x24 frame at time 1 is registered for
        // its path so first-frame extraction finds it.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        answer(capture, Activity.RESULT_OK, null);

        JSONObject entity = selected("onAppVideoSelected").getJSONObject(0);
        File copy = new File(temp(), entity.getString("videoLocalId") + ".mp4");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));
        File frame = new File(temp(), entity.getString("firstFrameImgLocalId").substring(7) + ".jpg");
        assertEquals(32, BitmapFactory.decodeFile(frame.getPath()).getWidth());
        assertServed("file://" + entity.getString("videoLocalId"), "video/mp4", copy);
    }

    /** The user denies what PermissionUtils asks for on its own screen. */
    private void deny() throws Exception {
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // The permission screen PermissionUtils started is built from its intent and gets
        // PERMISSION_DENIED for every permission it asked for.
        Activity screen = Robolectric.buildActivity(Class.forName(ask.getComponent().getClassName()).asSubclass(Activity.class), ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void deniedPermissionsAndCancelledPicksCancelOnThePage() throws Exception {
        // No permissions are granted in this part, so each bridge call leads to a permission
        // screen.
        bridge().takeVueVideo();
        deny();
        assertEquals("onAppVideoCanceled()", page());
        assertEquals(activity.getString(R.string.storage_privilege), ShadowToast.getTextOfLatestToast());
        bridge().takePhoto();
        deny();
        assertEquals("onAppImageCanceled()", page());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.camera_privilege)));
        // Three toasts in all across the two denials, the camera message among them.
        assertEquals(3, ShadowToast.shownToastCount());

        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge().takeVueVideo();
        // With permissions granted, a cancelled system screen also ends in a cancel call on the
        // page.
        answer(pickerRequest(), Activity.RESULT_CANCELED, null);
        assertEquals("onAppVideoCanceled()", page());
        bridge().chooseImage();
        answer(pickerRequest(), Activity.RESULT_CANCELED, null);
        assertEquals("onAppImageCanceled()", page());
    }

    @Test
    public void specialModelsUseTheSystemCamera() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With Build.MODEL set to "MI 9" the activity starts the system capture itself, with no
        // picker, so the result goes to the activity.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "MI 9");
        bridge().takePhoto();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = jpg(temp().getParentFile(), "mi9.jpg", 1600, 1200);
        // The photo is written through the content resolver to the output URI, as the capture
        // intent gives a URI here.
        try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        answer(capture, Activity.RESULT_OK, null);
        String id = selected("onAppImageSelected").getString(0);
        // The 1600x1200 photo reaches the page 800 wide, half its width.
        assertEquals(800, BitmapFactory.decodeFile(new File(temp(), id.substring(7) + ".jpg").getPath()).getWidth());

        bridge().takeVueVideo();
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        answer(capture, Activity.RESULT_CANCELED, null);
        assertEquals("onAppVideoCanceled()", page());
    }

    @Test
    public void faceRecognitionStopsAtTheLicenceCheck() throws Exception {
        byte[] photo = Files.readAllBytes(jpg(temp().getParentFile(), "face.jpg", 64, 64).toPath());
        String base64 = java.util.Base64.getEncoder().encodeToString(photo);
        // Called through the bridge, the check fails with ErrorCode -1 before any facematch
        // request reaches the server.
        bridge().faceRecognition(base64);
        assertEquals(-1, new JSONObject(page().substring("onAppFaceResult(".length(), page().length() - 1)).getInt("ErrorCode"));
        assertFalse(server.requests().toString().contains("facematch"));

        // behind the check: the photo is matched with the registered one on the custom server
        server.setFacePhoto(StandInServer.USER, photo);
        // base64ToImg stores the photo, and the registered face on the server matches it.
        assertTrue(Utils.base64ToImg(activity, base64));
        AttachmentManager faces = AttachmentManager.getInstance(activity);
        JSONObject match = new JSONObject(faces.faceRecognition());
        assertEquals(0, match.getInt("ErrorCode"));
        assertTrue(match.getJSONObject("Data").getBoolean("IsMatch"));
        CurrentUser.getInstance().setFaceRecognition(null);
        // With face recognition cleared, the call reports the missing FaceAppId.
        assertEquals("FaceAppId is NULL", new JSONObject(faces.faceRecognition()).getString("Message"));
        AppUtils.setCustomServerUrl(activity, "");
        // Both conditions hold for this call, yet it reports the empty custom server URL, so that
        // check comes before the FaceAppId check.
        assertEquals("Custom Base url is NULL", new JSONObject(faces.faceRecognition()).getString("Message"));
    }
}
