/*
 * Checks the server for updates to the APK and the HTML5 bundle. It downloads and unzips the
 * bundle into files/www, and downloads the sub-app zips into files/subapp/<AppKey>. There is one
 * instance per application context. updateHtml5IfNecessary decides which sub-apps to fetch by
 * diffing the server list against the saved "sub_app_version" JSON, then starts downloadZip.
 * downloadZip works through the list one item at a time in a callback chain. downloadZips,
 * sameZips and index are shared by every step of that chain, and the chain saves the merged list
 * when it ends. After starting the chain, the method goes on to update the HTML5 bundle itself.
 */
package cn.com.garrolix.xrm.version;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.app.XrmApplication;
import cn.com.garrolix.xrm.model.ZipEntity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VersionManager {
    static final String TAG = "VersionManager";
    /**
     * Guarded by the synchronized getInstance.
     */
    private static final HashMap<Context, VersionManager> sVersionManagers = new HashMap<Context, VersionManager>();

    Context mContext;

    private String mHtml5Dir;
    private String mSubAppDir;

    private VersionManager(Context context) {
        mContext = context;
        // Both directories are under the app's internal files directory.
        mHtml5Dir = mContext.getFilesDir().getAbsolutePath() + "/www";
        mSubAppDir = mContext.getFilesDir().getAbsolutePath() + "/subapp";
    }

    public static synchronized VersionManager getInstance(Context context) {
        if (context == null) return null;
        // Keyed by and holding the application context, so no activity is kept by the static map.
        context = context.getApplicationContext();
        if (sVersionManagers.get(context) == null) {
            sVersionManagers.put(context, new VersionManager(context));
        }

        return sVersionManagers.get(context);
    }

    public VersionModel checkAppUpdateSync() throws IOException {
        // Client type 1 is the APK, checked against the installed version name.
        return checkUpdateSync(CLIENT_TYPE_APK, AppUtils.getVersionName(mContext));
    }

    public VersionModel checkHtml5UpdateSync() throws IOException {
        return checkUpdateSync(CLIENT_TYPE_HTML, AppUtils.getHtmlVersionCode(mContext));
    }

    public void updateHtml5IfNecessary() throws IOException {
        File dir = new File(mHtml5Dir);
        VersionModel versionModel;
        if (!dir.exists()) {
            versionModel = checkUpdateSync(CLIENT_TYPE_HTML, "0.0.0.0");
        } else {
            versionModel = checkHtml5UpdateSync();
        }
        ArrayList<ZipEntity> subApps = versionModel != null ? versionModel.getSubApps() : null;
        // Sub-apps are handled only when enabled and the server lists at least one. The server
        // list is also published to XrmApplication.gNetZips.
        if (versionModel != null && versionModel.EnableSubApp && subApps != null && subApps.size() > 0) {
            XrmApplication.gNetZips = subApps;
            // Loads the sub-app list saved by the last completed chain.
            String json = VersionUtils.readJson("sub_app_version", mContext.getFilesDir().getAbsolutePath());

            // Resets the results before a new chain starts.
            downloadZips.clear();
            sameZips.clear();
            // When a valid saved list exists, only the sub-apps missing locally are downloaded.
            // Otherwise every server sub-app is downloaded.
            if (!TextUtils.isEmpty(json) && !"[]".equals(json) && VersionUtils.isGoodJson(json)) {
                HashMap<Integer, ArrayList<ZipEntity>> asyncMap = VersionUtils.diffSubApps(new Gson().fromJson(json, new TypeToken<ArrayList<ZipEntity>>() {
                }.getType()), subApps);
                // 3: 本地不存在的子应用，0: 与本地相同的子应用
                ArrayList<ZipEntity> newestList = asyncMap.get(3);
                // May be null if the diff has no key 0; downloadZip checks for this before
                // merging.
                sameZips = asyncMap.get(0);
                // If nothing is new, no chain runs and the saved JSON is not rewritten.
                if (newestList != null && newestList.size() > 0) {
                    // Returns once the first request is queued. The rest of the chain runs
                    // asynchronously while the HTML5 update below continues.
                    downloadZip(newestList);
                }
            } else {
                downloadZip(subApps);
            }
        }
        if (versionModel != null && versionModel.isUpdate()) {
            // An update with no file id is an error.
            if (StringUtils.isNullOrEmpty(versionModel.getFileId())) {
                throw new RuntimeException("待更新的Html5文件不存在！");
            }
            File file;
            if (dir.exists()) {
                com.blankj.utilcode.util.FileUtils.delete(dir);
            }

            String savedPath = mHtml5Dir;
            String url = "";
            // URL choice: an empty DownloadUrl uses the attachment endpoint with the file id. A
            // value containing "http:" or "https:" anywhere is used as is. Any other value, such
            // as "files/h5.zip", is appended to the server URL.
            if (TextUtils.isEmpty(versionModel.DownloadUrl)) {
                url = AppUtils.getServerUrl(mContext) + "api/attachment/download/version/" + versionModel.getFileId();
            } else {
                if (!(versionModel.DownloadUrl.contains("http:") || versionModel.DownloadUrl.contains("https:"))) {
                    url = AppUtils.getServerUrl(mContext) + versionModel.DownloadUrl;
                } else {
                    url = versionModel.DownloadUrl;
                }
            }
            String saveFileName = "HtmlXmobile.zip";
            DownloadUtils downloader = new DownloadUtils();
            downloader.download2SD(url, savedPath, saveFileName);

            try {
                file = new File(savedPath, saveFileName);
                // Unzips into the same directory, then deletes the zip. An unzip IOException is
                // rethrown with a message pointing to Chinese or garbled file names in the
                // package.
                FileUtils.unzipFile(file, savedPath);
                file.delete();
            } catch (IOException e) {
                throw new RuntimeException("解压失败，可能是安装包中存在文件名为中文名或其它乱码的文件.");
            }

            // The new version code is stored only after the unzip succeeds.
            AppUtils.setHtmlVersionCode(mContext, versionModel.getVersionCode());
        }
    }

    /**
     * State shared across a downloadZip chain. index points at the next item, and downloadZips
     * collects the sub-apps that were written successfully.
     */
    ArrayList<ZipEntity> downloadZips = new ArrayList<>();
    int index = 0;
    private ArrayList<ZipEntity> sameZips = new ArrayList<>();

    /**
     * Handles loadZips[index], advances index, and calls itself again either at once on a skip or
     * from the request callback. When index passes the end, it resets index, adds sameZips and
     * saves the list. For example, with two new sub-apps where the first fails and the second
     * succeeds, the saved list is the second one plus sameZips.
     */
    public void downloadZip(final ArrayList<ZipEntity> loadZips) {
        try {
            if (index >= loadZips.size()) {
                index = 0;
                String showPath = mContext.getFilesDir().getAbsolutePath();
                if (sameZips != null) {
                    downloadZips.addAll(sameZips);
                }
                // Saved under the same "sub_app_version" key that updateHtml5IfNecessary reads.
                VersionUtils.saveJson(new Gson().toJson(downloadZips), "sub_app_version", showPath);
                return;
            }
            File dir = new File(mSubAppDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            final ZipEntity entity = loadZips.get(index);
            index++;
            final String path = mSubAppDir + File.separator + entity.AppKey;
            File subAppdir = new File(path);
            // The canonical-path check skips any AppKey that resolves outside subapp, such as one
            // containing "..". Such a sub-app is logged and left out of the saved list.
            if (!isInsideDir(dir, subAppdir)) {
                Log.e(TAG, "index:" + index + ";invalid AppKey:" + entity.AppKey);
                // A skip moves to the next item synchronously, so several skips in a row add
                // recursion depth.
                downloadZip(loadZips);
                return;
            }
            if (!subAppdir.exists()) {
                subAppdir.mkdir();
            }

            final String name = entity.AppKey;
            // A sub-app with no URL is skipped and is not saved in the list.
            if (TextUtils.isEmpty(entity.DownloadUrl)) {
                downloadZip(loadZips);
                return;
            }
            String url = "";
            // Uses the same URL rule as the HTML5 bundle.
            if (!entity.DownloadUrl.contains("http:") && !entity.DownloadUrl.contains("https:")) {
                url = AppUtils.getServerUrl(mContext) + entity.DownloadUrl;
            } else {
                url = entity.DownloadUrl;
            }
            Api downloadService = ServiceGenerator.createService(Api.class);
            Call<ResponseBody> call = downloadService.downloadFile(url);
            LogUtils.d("Request:" + call.request().url());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    LogUtils.d("onResponse:" + call.request().url());
                    if (response.isSuccessful()) {
                        // Streaming and unzipping run on a separate thread, and the next step is
                        // posted back to the UI thread.
                        new Thread(() -> {
                            boolean writtenToDisk = writeResponseBodyToDisk(response.body(), path, name);
                            if (writtenToDisk) {
                                downloadZips.add(entity);
                            }
                            // A failed sub-app is left out of the saved list and the chain goes on.
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadZip(loadZips);
                                }
                            });
                        }).start();
                    } else {
                        // A non-success HTTP status is logged, and the sub-app is left out of the
                        // saved list.
                        Log.e(TAG, "index:" + index + ";response code:" + response.code());
                        downloadZip(loadZips);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "onFailure:" + call.request().url() + "\n msg:" + t.getMessage());
                    downloadZip(loadZips);
                }
            });
        } catch (Exception e) {
            // Any exception thrown in this step is rethrown with the unzip-failure message.
            throw new RuntimeException("解压失败，可能是安装包中存在文件名为中文名或其它乱码的文件.");
        }
    }

    private static boolean isInsideDir(File baseDir, File child) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            // The separator is appended to the base path, so a sibling such as "subapp2" does not
            // match "subapp". A child equal to the base, as with an empty AppKey, is also
            // rejected. A path that cannot be resolved counts as outside.
            return childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams the body to path/name.zip, unzips it into path and deletes the zip. It returns true
     * on success and false on any IOException, including unzip errors. An exception thrown while
     * closing the streams in finally replaces the return value and is caught by the outer handler,
     * so the result is false.
     */
    final boolean writeResponseBodyToDisk(ResponseBody body, String path, String name) {
        try {
            File file = new File(path, name + ".zip");
            // Removes a zip left behind by an earlier attempt.
            if (file.exists()) {
                file.delete();
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                // contentLength may be -1 when unknown. It is only used in the progress log.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();

                outputStream = new FileOutputStream(file);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        // Flushes so that every byte is in the file before the unzip reads it.
                        outputStream.flush();
                        FileUtils.unzipFile(file, path);
                        file.delete();
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                return true;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }


    public String getHtml5Dir() {
        return mHtml5Dir;
    }

    /**
     * Values sent as the clientType query parameter: 1 for the APK and 3 for the HTML5 bundle.
     */
    private static final int CLIENT_TYPE_APK = 1;
    private static final int CLIENT_TYPE_HTML = 3;

    private VersionModel checkUpdateSync(int clientType, String version) throws IOException {
        String url = AppUtils.getServerUrl(mContext) + "api/update/GetUpdateInfo" + "?clientType=" + clientType + "&versionCode=" + version;
        RestClient client = new RestClient(mContext);
        client.setToken(CurrentUser.getInstance().getToken());
        VersionContainerModel container = client.getObjectSync(url, VersionContainerModel.class);
        // A non-zero error code becomes a RuntimeException carrying the server's message. On
        // success the data may still be null, and callers check for that.
        if (container.getErrorCode() != 0) {
            throw new RuntimeException(container.getMessage());
        }
        return container.getData();
    }
}
