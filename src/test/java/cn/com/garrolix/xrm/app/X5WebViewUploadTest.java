/*
 * Exercises the page bridge's uploadFiles and signUpload, and AttachmentManager called directly,
 * then checks both what the page is told and what the server kept. Each bridge test passes a JSON
 * string and waits through answer for the page callback onAppUploadResult or onAppBindResult. It
 * then parses that callback's argument and hands every returned server id to assertStored.
 * assertStored matches the stored bytes against the file written in openPage and checks the route
 * the file arrived by. Tests that set XrmApplication.gEnableUploadImg2Cloud or the server's OSS
 * provider do so mid-test, so only the calls after that point take the other route.
 */
package cn.com.garrolix.xrm.app;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.com.garrolix.corelib.model.BindCallbackEntity;
import cn.com.garrolix.corelib.model.CallBack2H5Entity;
import cn.com.garrolix.corelib.model.SignRequestEntity;
import cn.com.garrolix.xrm.attachment.AttachmentManager;

import standin.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class X5WebViewUploadTest extends X5TestBase {

    @Before
    public void openPage() throws Exception {
        // After openMain, writes four files into temp() whose bytes spell their own name, so any
        // stored upload can be traced back to its source file.
        openMain();
        for (String name : new String[]{"a.jpg", "b.jpg", "v.mp4", "f.jpg"}) {
            Files.write(new File(temp(), name).toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
        }
        // Left at zero bytes on purpose: the failure tests expect this file to be rejected.
        new File(temp(), "empty.jpg").createNewFile();
    }

    /** The JSON argument of the page's next call of function. */
    private String answer(String function) throws Exception {
        // awaitPage yields the whole recorded call, such as onAppBindResult({...}). For that
        // 15-character name the substring starts at index 16, past the name and the opening
        // parenthesis, and stops one short of the end to drop the closing parenthesis.
        String call = awaitPage(function);
        activity.mWebView.evaluateJavascript("", null);
        return call.substring(function.length() + 1, call.length() - 1);
    }

    private static String model(String image, String video) {
        return "{\"objectId\":\"o1\",\"objectTypeName\":\"annotation\",\"uploadVideo\":" + (video != null)
                + ",\"imgInfo\":{\"LocalId\":\"file://" + image + "\"}"
                + (video == null ? "" : ",\"videoInfo\":{\"LocalId\":\"file://" + video + "\"}") + "}";
    }

    /** Asserts the stand-in keeps the file under serverId, as sent (via "upload", "oss" or "bind"). */
    private void assertStored(String serverId, String name, String via) throws Exception {
        // Stops at the first file whose serverId matches, so only that entry's route and bytes are
        // compared; no match fails with the id in the message.
        for (StandInServer.StoredFile file : server.files()) {
            if (file.serverId.equals(serverId)) {
                assertEquals(via, file.via);
                assertArrayEquals(Files.readAllBytes(new File(temp(), name).toPath()), file.data);
                return;
            }
        }
        throw new AssertionError("not stored: " + serverId);
    }

    @Test
    public void uploadFilesSendsImagesToTheServerOrTheCloud() throws Exception {
        bridge().uploadFiles("[" + model("a", null) + "," + model("b", null) + "]");
        JSONArray result = new JSONArray(answer("onAppUploadResult"));
        assertEquals(2, result.length());
        for (int i = 0; i < 2; i++) {
            JSONObject image = result.getJSONObject(i).getJSONObject("imgInfo");
            // Status 1 is what a successful upload reports here; the failure tests expect 3.
            assertEquals(1, image.getInt("Status"));
            assertStored(image.getString("ServerId"), image.getString("LocalId") + ".jpg", "upload");
        }

        // With the static flag on, later image uploads are expected by the oss route instead of
        // upload.
        XrmApplication.gEnableUploadImg2Cloud = true;
        bridge().uploadFiles("[" + model("b", null) + "]");
        JSONObject image = new JSONArray(answer("onAppUploadResult")).getJSONObject(0).getJSONObject("imgInfo");
        assertStored(image.getString("ServerId"), "b.jpg", "oss");
    }

    @Test
    public void uploadFilesSendsAVideoWithItsFirstFrame() throws Exception {
        // With the local provider the video goes by upload, with huaweiobs by oss; its first frame
        // goes by upload either way.
        for (String provider : new String[]{"local", "huaweiobs"}) {
            server.setOssProvider(provider);
            // f names the first-frame image f.jpg and v the video v.mp4.
            bridge().uploadFiles("[" + model("f", "v") + "]");
            JSONObject result = new JSONArray(answer("onAppUploadResult")).getJSONObject(0);
            assertStored(result.getJSONObject("videoInfo").getString("ServerId"), "v.mp4", provider.equals("local") ? "upload" : "oss");
            assertStored(result.getJSONObject("imgInfo").getString("ServerId"), "f.jpg", "upload");
        }

        // a first frame without an id fails on its own; the video is still uploaded and reported
        bridge().uploadFiles("[{\"uploadVideo\":true,\"imgInfo\":{},\"videoInfo\":{\"LocalId\":\"file://v\"}}]");
        JSONObject result = new JSONArray(answer("onAppUploadResult")).getJSONObject(0);
        // The provider is still huaweiobs from the last loop pass, hence oss.
        assertStored(result.getJSONObject("videoInfo").getString("ServerId"), "v.mp4", "oss");
    }

    @Test
    public void uploadFilesReportsWhatFailed() throws Exception {
        bridge().uploadFiles("[" + model("empty", null) + "]");
        JSONObject image = new JSONArray(answer("onAppUploadResult")).getJSONObject(0).getJSONObject("imgInfo");
        assertEquals(3, image.getInt("Status"));
        assertEquals("上传的文件为空", image.getString("ErrorMsg"));

        XrmApplication.gEnableUploadImg2Cloud = true;
        // With cloud upload on, the ftp provider makes the image fail, and the expected message
        // carries error code 0.
        server.setOssProvider("ftp");
        bridge().uploadFiles("[" + model("a", null) + "]");
        image = new JSONArray(answer("onAppUploadResult")).getJSONObject(0).getJSONObject("imgInfo");
        assertEquals(3, image.getInt("Status"));
        assertEquals("上传失败，错误码:0", image.getString("ErrorMsg"));

        // Input that is not JSON still produces a callback, with an empty array, and stores
        // nothing.
        bridge().uploadFiles("no json");
        assertEquals("[]", answer("onAppUploadResult"));
        assertTrue(server.files().isEmpty());
    }

    @Test
    public void uploadAfterAMissingFileStillStores() throws Exception {
        // A missing file fails with Status 3, and the next upload in the same test must still
        // succeed.
        bridge().uploadFiles("[" + model("missing", null) + "]");
        assertEquals(3, new JSONArray(answer("onAppUploadResult")).getJSONObject(0).getJSONObject("imgInfo").getInt("Status"));
        bridge().uploadFiles("[" + model("a", null) + "]");
        JSONObject image = new JSONArray(answer("onAppUploadResult")).getJSONObject(0).getJSONObject("imgInfo");
        assertEquals(1, image.getInt("Status"));
        assertStored(image.getString("ServerId"), "a.jpg", "upload");
    }

    @Test
    public void attachmentManagerKeepsToWhatItIsGiven() throws Exception {
        AttachmentManager manager = AttachmentManager.getInstance(activity);
        // Ids the manager has not seen return null for both images and videos.
        assertNull(manager.getImageResponse("missing"));
        assertNull(manager.getVideoResponse("missing"));

        // uploadImage returns the server id directly, and its first argument reaches the server as
        // the ObjectId form field.
        assertStored(manager.uploadImage("o7", "a", true), "a.jpg", "upload");
        // Index 0 is the only stored file, since nothing was uploaded earlier in this test.
        assertEquals("o7", server.files().get(0).fields.get("ObjectId"));

        // the binding leaves out the files at index 0 and 1
        XrmApplication.gSignRequestEntity = new Gson().fromJson("{\"FileList\":[{\"LocalId\":\"x\"},{\"LocalId\":\"y\"},{\"LocalId\":\"z\"}]}",
                SignRequestEntity.class);
        ArrayList<CallBack2H5Entity> leftOut = new Gson().fromJson("[{\"index\":0},{\"index\":1}]",
                new TypeToken<ArrayList<CallBack2H5Entity>>() {}.getType());
        List<BindCallbackEntity> bound = manager.getServerIds(leftOut, false, new ArrayList<>()).body().getData();
        // Three files minus the two left-out indexes leaves one, z, the entry at index 2.
        assertEquals(1, bound.size());
        assertEquals("z", bound.get(0).LocalId);
    }

    @Test
    public void signUploadBindsImages() throws Exception {
        // Each LocalId should be stored by the bind route and tied to ObjectId o2.
        bridge().signUpload("{\"ObjectId\":\"o2\",\"ObjectTypeName\":\"annotation\",\"ModuleType\":\"AppImage\","
                + "\"LocalIDList\":[\"file://a\",\"file://b\"]}");
        JSONObject answer = new JSONObject(answer("onAppBindResult"));
        assertEquals(0, answer.getInt("ErrorCode"));
        JSONArray files = answer.getJSONArray("Data");
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            assertEquals(i, files.getJSONObject(i).getInt("index"));
            assertEquals("file://" + "ab".charAt(i), files.getJSONObject(i).getString("localId"));
            assertStored(files.getJSONObject(i).getString("serverId"), "ab".charAt(i) + ".jpg", "bind");
        }
        assertEquals("o2", server.files().get(0).fields.get("ObjectId"));
    }

    @Test
    public void signUploadBindsAVideoWithItsFirstFrame() throws Exception {
        // One VideoList entry carries a video and its first-frame image; Data is expected to list
        // the video first, then the frame.
        bridge().signUpload("{\"ObjectId\":\"o3\",\"VideoList\":[{\"videoLocalId\":\"v\",\"firstFrameImgLocalId\":\"file://f\"}]}");
        JSONObject answer = new JSONObject(answer("onAppBindResult"));
        assertEquals(0, answer.getInt("ErrorCode"));
        JSONArray files = answer.getJSONArray("Data");
        assertEquals("v", files.getJSONObject(0).getString("localId"));
        assertStored(files.getJSONObject(0).getString("serverId"), "v.mp4", "bind");
        assertEquals("file://f", files.getJSONObject(1).getString("localId"));
        assertStored(files.getJSONObject(1).getString("serverId"), "f.jpg", "bind");
    }

    @Test
    public void signUploadLeavesFailedFilesOut() throws Exception {
        // empty.jpg fails and a.jpg succeeds in one request; ErrorCode 0 is expected while at
        // least one file succeeds, and -1 below once every file fails.
        bridge().signUpload("{\"ObjectId\":\"o4\",\"LocalIDList\":[\"file://empty\",\"file://a\"]}");
        JSONObject answer = new JSONObject(answer("onAppBindResult"));
        assertEquals(0, answer.getInt("ErrorCode"));
        JSONObject failed = answer.getJSONArray("Data").getJSONObject(0);
        assertEquals("UploadToCloud ReponseCode: 400", failed.getString("imageErrMsg"));
        // A failed file keeps its entry in Data but gets no serverId.
        assertFalse(failed.has("serverId"));
        assertStored(answer.getJSONArray("Data").getJSONObject(1).getString("serverId"), "a.jpg", "bind");
        assertEquals(1, server.files().size());

        bridge().signUpload("{\"ObjectId\":\"o5\",\"LocalIDList\":[\"file://empty\"]}");
        answer = new JSONObject(answer("onAppBindResult"));
        assertEquals(-1, answer.getInt("ErrorCode"));
        assertEquals("上传失败", answer.getString("Message"));

        // A request with no file list is also answered with -1, and the stored count stays at the
        // one file from before.
        bridge().signUpload("{\"ObjectId\":\"o6\"}");
        assertEquals(-1, new JSONObject(answer("onAppBindResult")).getInt("ErrorCode"));
        assertEquals(1, server.files().size());
    }
}
