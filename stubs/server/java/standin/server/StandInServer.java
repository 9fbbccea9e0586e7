// Stand-in for the app's servers (business, SMS, custom/face and the enterprise-code lookup hosts):
// see the class comment.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's servers: the business server, the SMS server and the custom (face)
 * server on one free loopback port (plain HTTP, under the bases {@link #baseUrl()},
 * {@link #smsUrl()}, {@link #customUrl()}), and the enterprise-code lookup hosts
 * {@code https://api.example:82/} and {@code https://baseurl.example:82/} over TLS on
 * 127.0.0.1:82. Every answer is computed from the request and the state kept here (users,
 * enterprise codes, tokens, SMS codes, versions, stored files, privacy logs), which tests read and
 * change through the public methods.
 *
 * <pre>
 * StandInServer server = StandInServer.start();   // writes target/standin/{hosts,*.p12} if missing
 * ... server.smsCode(StandInServer.USER_PHONE) ...
 * server.stop();
 * </pre>
 * The app's JVM needs -Djdk.net.hosts.file=&lt;dir&gt;/hosts -Djavax.net.ssl.trustStore=&lt;dir&gt;/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 (see {@link StandInFiles}).
 */
public final class StandInServer {

    /** Enterprise code known by default (all three base urls). */
    public static final String ENTERPRISE_CODE = "demo";
    /** Tenant of the default users. */
    public static final String TENANT = "demo";
    /** Default user that may log in to the app. */
    public static final String USER = "zhangsan";
    public static final String PASSWORD = "Abc123!";
    public static final String USER_PHONE = "13800138000";
    /** Default user whose CanLoginApp is false. */
    public static final String NO_APP_USER = "lisi";
    public static final String NO_APP_PASSWORD = "Abc123!";
    public static final String NO_APP_PHONE = "13800138001";
    /** Face app id (sent encrypted in the user info). */
    public static final String FACE_APP_ID = "standin-face-app";
    public static final int TRTC_SDK_APP_ID = 1400000001;
    public static final int LOOKUP_PORT = 82;
    /** The app's own version (BuildConfig): the apk on offer by default is the same, so no app update. */
    public static final String APP_VERSION = "1.0.3.2022102001";
    public static final String HTML5_VERSION = "1.0.0.1";

    /** The stand-in last started by this class (one per class loader), stopped by the next start. */
    private static StandInServer sRunning;

    /** A user account. */
    public static final class User {
        public final String id;
        public final String name;
        public volatile String password;
        public final String phone;
        public final boolean canLoginApp;
        public final String tenant;

        User(String name, String password, String phone, boolean canLoginApp, String tenant) {
            this.id = UUID.nameUUIDFromBytes(("user:" + name).getBytes(StandardCharsets.UTF_8)).toString();
            this.name = name;
            this.password = password;
            this.phone = phone;
            this.canLoginApp = canLoginApp;
            this.tenant = tenant;
        }
    }

    /** A file stored by an upload or by binding a cloud object; numbered from 1 in arrival order. */
    public static final class StoredFile {
        public final int number;
        public final String serverId;
        public final String fileName;
        public final String contentType;
        public final byte[] data;
        /** "upload" (multipart), "oss" (UploadAttachmentByOSS) or "bind" (SaveFilesToAnnotations) */
        public final String via;
        /** form fields / record fields sent with it (ModuleType, ObjectTypeName, ObjectId, FileId, LocalId, FilePath...) */
        public final Map<String, String> fields;

        StoredFile(int number, String fileName, String contentType, byte[] data, String via, Map<String, String> fields) {
            this.number = number;
            this.serverId = String.format(Locale.ROOT, "%08d-0000-4000-8000-%012d", number, number);
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
            this.via = via;
            this.fields = fields;
        }
    }

    /** A cloud object handed out by GetOssRequest / GetUploadUrls; data is set by the PUT. */
    public static final class CloudObject {
        public final int number;
        public final String path;
        public final String fileName;
        public final String contentType;
        final String authorization;
        public volatile byte[] data;

        CloudObject(int number, String path, String fileName, String contentType, String authorization) {
            this.number = number;
            this.path = path;
            this.fileName = fileName;
            this.contentType = contentType;
            this.authorization = authorization;
        }
    }

    private static final class SmsCode {
        final String code;
        final int type;

        SmsCode(String code, int type) {
            this.code = code;
            this.type = type;
        }
    }

    private static final class SubApp {
        final String appKey;
        final String name;
        final String version;
        final String fileId;

        SubApp(String appKey, String name, String version) {
            this.appKey = appKey;
            this.name = name;
            this.version = version;
            this.fileId = "subapp-" + appKey + "-" + version;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final File mDir;
    private final File mWwwDir;
    private final SecureRandom mRandom = new SecureRandom();
    private final String mSecret = UUID.randomUUID().toString();
    private HttpServer mPlain;
    private HttpsServer mLookup;
    private ExecutorService mExecutor;
    private String mBaseUrl;
    private int mPort;
    private final Object mLifecycle = new Object();

    // state, guarded by this
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Boolean> mEnterprises = new LinkedHashMap<>();
    private final Map<String, String> mAccessTokens = new LinkedHashMap<>();
    private final Map<String, SmsCode> mSmsCodes = new LinkedHashMap<>();
    private final List<String> mSmsLog = new ArrayList<>();
    private boolean mSmsLoginSupported = true;
    private String mHtml5Version = HTML5_VERSION;
    private String mAppVersion = APP_VERSION;
    private boolean mAppForceUpdate;
    private String mAppUpdateComment = "";
    private final List<SubApp> mSubApps = new ArrayList<>();
    private final Map<String, byte[]> mDownloads = new LinkedHashMap<>();
    private String mOssProvider = "awss3";
    private final List<Map<String, Object>> mPrivacyEntries = new ArrayList<>();
    private int mNumber;
    private final List<StoredFile> mFiles = new ArrayList<>();
    private final Map<String, CloudObject> mCloud = new LinkedHashMap<>();
    private final List<String> mPrivacyLogs = new ArrayList<>();
    private final Map<String, byte[]> mFaces = new LinkedHashMap<>();
    private final List<String> mRequests = new ArrayList<>();

    private StandInServer(File dir, File wwwDir) {
        mDir = dir;
        mWwwDir = wwwDir;
        addUser(USER, PASSWORD, USER_PHONE, true);
        addUser(NO_APP_USER, NO_APP_PASSWORD, NO_APP_PHONE, false);
        addEnterprise(ENTERPRISE_CODE, true);
        addPrivacy(20, 1, "选择图片");
        addPrivacy(23, 2, "拍照");
        addPrivacy(50, 3, "录像");
    }

    /**
     * Starts the stand-in with the files of {@link StandInFiles#defaultDir()} (made if missing) and
     * the page of {@code stubs/server/www}. A stand-in still running from an earlier start is
     * stopped first.
     */
    public static StandInServer start() throws IOException {
        synchronized (StandInServer.class) {
            if (sRunning != null) {
                sRunning.stop();
                sRunning = null;
            }
            File dir = StandInFiles.defaultDir();
            StandInFiles.prepare(dir);
            StandInServer server = new StandInServer(dir, new File("stubs/server/www"));
            server.open(LOOKUP_PORT);
            sRunning = server;
            return server;
        }
    }

    private void open(int lookupPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        mPlain = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mPlain.createContext("/", exchange -> serve(exchange, false));
        mPlain.setExecutor(mExecutor);
        try {
            mLookup = HttpsServer.create(new InetSocketAddress(loopback, lookupPort), 0);
        } catch (BindException e) {
            mPlain.stop(0);
            mExecutor.shutdownNow();
            throw new IOException("cannot bind 127.0.0.1:" + lookupPort + " (in use, or not allowed for this user): " + e.getMessage(), e);
        }
        try {
            mLookup.setHttpsConfigurator(new HttpsConfigurator(StandInFiles.serverContext(mDir)));
        } catch (Exception e) {
            mPlain.stop(0);
            mLookup.stop(0);
            mExecutor.shutdownNow();
            throw new IOException("cannot load " + new File(mDir, StandInFiles.KEY_STORE), e);
        }
        mLookup.createContext("/", exchange -> serve(exchange, true));
        mLookup.setExecutor(mExecutor);
        mPort = mPlain.getAddress().getPort();
        mBaseUrl = "http://127.0.0.1:" + mPort + "/";
        synchronized (this) {
            rebuildHtml5();
            mDownloads.put(appFileId(), StandInFiles.zip(Collections.singletonMap("version.txt",
                    mAppVersion.getBytes(StandardCharsets.UTF_8))));
        }
        mPlain.start();
        mLookup.start();
    }

    /** Stops both servers (safe to call twice). */
    public void stop() {
        synchronized (mLifecycle) {
            if (mPlain != null) {
                mPlain.stop(0);
                mLookup.stop(0);
                mExecutor.shutdownNow();
                try {
                    mExecutor.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mPlain = null;
            }
        }
    }

    // ------------------------------------------------------------------ addresses

    /** The business server: {@code http://127.0.0.1:<port>/}. */
    public String baseUrl() {
        return mBaseUrl;
    }

    /** The SMS server: {@code http://127.0.0.1:<port>/sms/}. */
    public String smsUrl() {
        return mBaseUrl + "sms/";
    }

    /** The custom (face) server: {@code http://127.0.0.1:<port>/custom/}. */
    public String customUrl() {
        return mBaseUrl + "custom/";
    }

    public int port() {
        return mPort;
    }

    // ------------------------------------------------------------------ state for tests

    /** Adds or replaces a user of tenant {@link #TENANT}; phone may be null. */
    public synchronized void addUser(String name, String password, String phone, boolean canLoginApp) {
        mUsers.put(name.toLowerCase(Locale.ROOT), new User(name, password, phone, canLoginApp, TENANT));
    }

    public synchronized User user(String name) {
        return mUsers.get(name.toLowerCase(Locale.ROOT));
    }

    /** The current password of a user (changed by ChangePassword / ResetPassword), or null. */
    public synchronized String password(String name) {
        User user = user(name);
        return user == null ? null : user.password;
    }

    /** Adds an enterprise code; withSms false answers an empty SMS server url for it. */
    public synchronized void addEnterprise(String code, boolean withSms) {
        mEnterprises.put(code.trim().toLowerCase(Locale.ROOT), withSms);
    }

    /** What VerificationSupportsSMSLogin answers (default true). */
    public synchronized void setSmsLoginSupported(boolean supported) {
        mSmsLoginSupported = supported;
    }

    /** The last SMS code sent to that phone number (login or reset), or null if none was sent. */
    public synchronized String smsCode(String phone) {
        SmsCode code = mSmsCodes.get(phone);
        return code == null ? null : code.code;
    }

    /** Every SMS sent, as "phone type code" (type 0 login, 1 password reset). */
    public synchronized List<String> smsLog() {
        return new ArrayList<>(mSmsLog);
    }

    /** The version of the H5 package on offer (default {@link #HTML5_VERSION}). */
    public synchronized void setHtml5Version(String version) throws IOException {
        mHtml5Version = version;
        rebuildHtml5();
    }

    /** The apk on offer (default {@link #APP_VERSION}: no update). */
    public synchronized void setAppVersion(String version, boolean force, String comment) throws IOException {
        mAppVersion = version;
        mAppForceUpdate = force;
        mAppUpdateComment = comment == null ? "" : comment;
        mDownloads.put(appFileId(), StandInFiles.zip(Collections.singletonMap("version.txt",
                version.getBytes(StandardCharsets.UTF_8))));
    }

    /** Offers a sub-app package (a zip with an index.html) with the H5 update info. */
    public synchronized void addSubApp(String appKey, String name, String version) throws IOException {
        for (int i = mSubApps.size() - 1; i >= 0; i--) {
            if (mSubApps.get(i).appKey.equals(appKey)) {
                mSubApps.remove(i);
            }
        }
        SubApp app = new SubApp(appKey, name, version);
        mSubApps.add(app);
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>"
                + "<body><h1>" + name + "</h1><p>" + appKey + " " + version + "</p></body></html>\n";
        mDownloads.put(app.fileId, StandInFiles.zip(Collections.singletonMap("index.html",
                page.getBytes(StandardCharsets.UTF_8))));
    }

    public synchronized String html5FileId() {
        return "h5-" + mHtml5Version;
    }

    /** Provider GetOssRequest answers: "awss3" (default), "azureblob", "huaweiobs" or "local". */
    public synchronized void setOssProvider(String provider) {
        mOssProvider = provider;
    }

    /** Adds a PrivacyEntity (function type, category) to the user info's Privacy list. */
    public synchronized void addPrivacy(int type, int category, String title) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("type", type);
        entry.put("category", category);
        entry.put("clientType", 1);
        entry.put("cdnUrl", "");
        entry.put("versionCode", "1.0");
        entry.put("userInfo", title);
        mPrivacyEntries.add(entry);
    }

    /** Every stored file (multipart uploads and bound cloud objects), in number order. */
    public synchronized List<StoredFile> files() {
        return new ArrayList<>(mFiles);
    }

    /** The bodies of SavePrivacyLog, as received. */
    public synchronized List<String> privacyLogs() {
        return new ArrayList<>(mPrivacyLogs);
    }

    /** The registered face photo of a user code, against which face match compares the upload. */
    public synchronized void setFacePhoto(String userCode, byte[] jpg) {
        mFaces.put(userCode, jpg);
    }

    /** Every request served, as "METHOD scheme://host/path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Request {
        String method;
        String path;
        Map<String, String> query;
        byte[] body;
        HttpExchange exchange;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        Multipart multipart() {
            return new Multipart(header("Content-Type"), body);
        }
    }

    private void serve(HttpExchange exchange, boolean lookup) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.exchange = exchange;
            request.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            request.path = exchange.getRequestURI().getPath();
            request.query = parseForm(exchange.getRequestURI().getRawQuery());
            request.body = StandInFiles.readAll(exchange.getRequestBody());
            String host = exchange.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                mRequests.add(request.method + " " + (lookup ? "https://" : "http://") + host + exchange.getRequestURI());
                reply = lookup ? routeLookup(request) : route(request);
            }
        } catch (RuntimeException e) {
            reply = json(400, envelope(400, "请求无效: " + e.getMessage(), null));
        } catch (Exception e) {
            reply = json(500, envelope(500, "服务器错误: " + e, null));
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply routeLookup(Request r) {
        if (r.path.equals("/api/v2/appurl") && r.method.equals("GET")) {
            return appUrl(r);
        }
        return notFound(r);
    }

    private Reply route(Request r) {
        String p = r.path;
        if (p.startsWith("/sms/")) {
            return routeSms(r, p.substring("/sms".length()));
        }
        if (p.startsWith("/custom/")) {
            if (p.equals("/custom/open/api/ai/facematch/match") && r.method.equals("POST")) {
                return faceMatch(r);
            }
            return notFound(r);
        }
        if (p.startsWith("/cloud/") && r.method.equals("PUT")) {
            return cloudPut(r, p.substring("/cloud/".length()));
        }
        if (p.equals("/token") && r.method.equals("POST")) {
            return token(r);
        }
        if (p.equals("/api/update/GetUpdateInfo") && r.method.equals("GET")) {
            return updateInfo(r);
        }
        if (p.startsWith("/api/attachment/download/") && r.method.equals("GET")) {
            return serveDownload(p.substring("/api/attachment/download/".length()));
        }
        if (p.startsWith("/api/")) {
            User user = bearer(r);
            if (user == null) {
                return json(401, envelope(401, "Authorization has been denied for this request.", null));
            }
            switch (r.method + " " + p) {
                case "GET /api/user/GetCurrentUserInfo":
                    return ok(userInfo(user));
                case "GET /api/trtc/GetUserSig":
                    return ok(userSig(user));
                case "POST /api/user/ChangePassword":
                    return changePassword(r, user);
                case "POST /api/attachment/upload":
                    return upload(r);
                case "POST /api/attachment/GetOssRequest":
                    return ossRequest(r);
                case "POST /api/attachment/UploadAttachmentByOSS":
                    return recordOss(r);
                case "POST /api/attachment/GetUploadUrls":
                    return uploadUrls(r);
                case "POST /api/attachment/SaveFilesToAnnotations":
                    return bind(r);
                case "POST /api/PrivacyAgreement/SavePrivacyLog":
                    return privacyLog(r);
                default:
                    break;
            }
        }
        return notFound(r);
    }

    private Reply routeSms(Request r, String p) {
        if (!r.method.equals("GET") || !p.startsWith("/api/sms/")) {
            return notFound(r);
        }
        String action = p.substring("/api/sms/".length());
        if (!action.matches("SendMessage|SendRestCodeMessage|VerificationSupportsSMSLogin|VerifyRestCode|GetTokenByCode|ResetPassword")) {
            return notFound(r);
        }
        if (!Signatures.md5Valid(r.query)) {
            return ok(1001, "签名验证失败", null);
        }
        switch (action) {
            case "VerificationSupportsSMSLogin":
                return ok(obj("SupportsSMSLogin", mSmsLoginSupported));
            case "SendMessage":
                return sendSms(r, 0);
            case "SendRestCodeMessage":
                return sendSms(r, 1);
            case "VerifyRestCode": {
                String error = checkSmsCode(r, 1, false);
                return error != null ? ok(1, error, obj("isSuccess", false)) : ok(obj("isSuccess", true));
            }
            case "ResetPassword": {
                String error = checkSmsCode(r, 1, true);
                if (error != null) {
                    return ok(1, error, obj("isSuccess", false));
                }
                userByPhone(r.query.get("phoneNumber")).password = r.query.get("password");
                return ok(obj("isSuccess", true));
            }
            default: { // GetTokenByCode
                String error = checkSmsCode(r, 0, true);
                if (error != null) {
                    return ok(1, error, null);
                }
                return ok(newToken(userByPhone(r.query.get("phoneNumber"))));
            }
        }
    }

    // ------------------------------------------------------------------ lookup and auth

    private Reply appUrl(Request r) {
        String code = r.query.get("code");
        String type = r.query.get("type");
        if (code == null || code.trim().isEmpty() || type == null || type.trim().isEmpty()) {
            return ok(1, "参数 code 和 type 不能为空", null);
        }
        Boolean withSms = mEnterprises.get(code.trim().toLowerCase(Locale.ROOT));
        if (withSms == null) {
            return ok(2, "企业编号 " + code.trim() + " 不存在", null);
        }
        Map<String, Object> urls = new LinkedHashMap<>();
        urls.put("ServiceOne_SalesAPP", baseUrl());
        urls.put("ServiceOne_fssmsapi", withSms ? smsUrl() : "");
        urls.put("OneMars_url", customUrl());
        return ok(urls);
    }

    private Reply token(Request r) {
        // The form's grant_type and any client credentials are never read here. Any body with a
        // known user name or phone number (through findUser) and its current password gets a
        // token. An OAuth 2.0 token endpoint, by contrast, requires grant_type=password for this
        // flow. A grant_type=refresh_token request carries no username, so it fails here with
        // invalid_grant.
        Map<String, String> form = parseForm(new String(r.body, StandardCharsets.UTF_8));
        User user = findUser(form.get("username"));
        if (user == null || !user.password.equals(form.get("password"))) {
            return json(400, obj("error", "invalid_grant", "error_description", "用户名或密码不正确"));
        }
        return json(200, newToken(user));
    }

    /**
     * The response holds only access_token and refresh_token. OAuth 2.0 requires token_type and
     * normally adds expires_in. The refresh token is random and stored nowhere, so it cannot be
     * redeemed. The access token never expires: it stays valid in mAccessTokens until this server
     * object is dropped.
     */
    private Map<String, Object> newToken(User user) {
        String access = randomHex(24);
        mAccessTokens.put(access, user.name);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", access);
        token.put("refresh_token", randomHex(24));
        return token;
    }

    private User bearer(Request r) {
        String header = r.header("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String name = mAccessTokens.get(header.substring(7).trim());
        return name == null ? null : user(name);
    }

    /** By user name (case-insensitive) or phone number. */
    private User findUser(String nameOrPhone) {
        if (nameOrPhone == null) {
            return null;
        }
        User user = user(nameOrPhone.trim());
        return user != null ? user : userByPhone(nameOrPhone.trim());
    }

    private User userByPhone(String phone) {
        for (User user : mUsers.values()) {
            if (user.phone != null && user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> userInfo(User user) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("UserId", user.id);
        info.put("UserName", user.name);
        info.put("AvatarUrl", "");
        info.put("TenantCode", user.tenant);
        info.put("NotificationSignalRUrl", "");
        info.put("UserRole", 1);
        info.put("CanLoginApp", user.canLoginApp);
        info.put("TrtcSdkAppId", TRTC_SDK_APP_ID);
        info.put("EnableUploadImg2Cloud", false);
        info.put("EnableDelCameraSrc", false);
        info.put("VideoResolution", 720);
        info.put("VideoTime", 15);
        info.put("GoogleKey", "");
        info.put("Privacy", obj("privacyList", new ArrayList<>(mPrivacyEntries)));
        info.put("WaterMark", obj("IsNeedDateTime", true, "IsNeedUser", true, "IsNeedAddress", false,
                "WaterMarkText", user.tenant));
        info.put("FaceRecognition", obj("faceAppId", Signatures.encrypt(FACE_APP_ID)));
        return info;
    }

    /** A user signature for the meeting service: HMAC of app id, user id and expiry, base64. */
    private String userSig(User user) {
        long expire = System.currentTimeMillis() / 1000 + 7 * 86400;
        String plain = TRTC_SDK_APP_ID + ":" + user.id.replace("-", "") + ":" + expire;
        return java.util.Base64.getEncoder().encodeToString(
                (plain + ":" + Signatures.hmacHex(mSecret, plain)).getBytes(StandardCharsets.UTF_8));
    }

    private Reply changePassword(Request r, User user) {
        JsonObject body = r.json();
        if (!user.password.equals(str(body, "OldPwd"))) {
            return ok(1, "原密码不正确", false);
        }
        user.password = str(body, "NewPwd");
        return ok(true);
    }

    // ------------------------------------------------------------------ SMS

    private Reply sendSms(Request r, int type) {
        String phone = r.query.get("phoneNumber");
        if (userByPhone(phone) == null) {
            return ok(1, "该手机号未注册", obj("isSuccess", false));
        }
        String code = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
        mSmsCodes.put(phone, new SmsCode(code, type));
        mSmsLog.add(phone + " " + type + " " + code);
        System.out.println("[stand-in] SMS " + (type == 0 ? "login" : "reset") + " code for " + phone + ": " + code);
        return ok(obj("isSuccess", true));
    }

    /** null when phoneNumber/code match the code of that type sent last (consumed if asked), else the error. */
    private String checkSmsCode(Request r, int type, boolean consume) {
        String phone = r.query.get("phoneNumber");
        String code = r.query.get("code");
        if (userByPhone(phone) == null) {
            return "该手机号未注册";
        }
        SmsCode sent = mSmsCodes.get(phone);
        if (sent == null || sent.type != type || !sent.code.equals(code)) {
            return "验证码不正确";
        }
        if (consume) {
            mSmsCodes.remove(phone);
        }
        return null;
    }

    // ------------------------------------------------------------------ versions

    private String appFileId() {
        return "apk-" + mAppVersion;
    }

    private void rebuildHtml5() throws IOException {
        File index = new File(mWwwDir, "index.html");
        if (!index.isFile()) {
            throw new IOException("H5 page missing: " + index.getAbsolutePath());
        }
        String page = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8)
                .replace("__STANDIN_SERVER__", mBaseUrl)
                .replace("__STANDIN_VERSION__", mHtml5Version);
        mDownloads.put(html5FileId(), StandInFiles.zip(Collections.singletonMap("index.html",
                page.getBytes(StandardCharsets.UTF_8))));
    }

    private Reply updateInfo(Request r) {
        String clientType = r.query.get("clientType");
        String version = r.query.get("versionCode");
        if (version == null || version.isEmpty()) {
            return ok(1, "versionCode 不能为空", null);
        }
        Map<String, Object> model = new LinkedHashMap<>();
        if ("1".equals(clientType)) {
            model.put("VersionCode", mAppVersion);
            model.put("FileId", appFileId());
            model.put("IsForceUpdate", mAppForceUpdate);
            model.put("UpdateComment", mAppUpdateComment);
            model.put("IsUpdate", compareVersions(mAppVersion, version) > 0);
            model.put("DownloadUrl", "");
            model.put("EnableSubApp", false);
            model.put("SubApps", new ArrayList<>());
        } else if ("3".equals(clientType)) {
            model.put("VersionCode", mHtml5Version);
            model.put("FileId", html5FileId());
            model.put("IsForceUpdate", false);
            model.put("UpdateComment", "");
            model.put("IsUpdate", compareVersions(mHtml5Version, version) > 0);
            model.put("DownloadUrl", "");
            model.put("EnableSubApp", !mSubApps.isEmpty());
            List<Object> apps = new ArrayList<>();
            for (SubApp app : mSubApps) {
                Map<String, Object> zip = new LinkedHashMap<>();
                zip.put("Version", app.version);
                zip.put("FileId", app.fileId);
                zip.put("name", app.name);
                zip.put("AppKey", app.appKey);
                zip.put("DownloadUrl", "api/attachment/download/version/" + app.fileId);
                zip.put("pageName", "index.html");
                zip.put("query", "");
                apps.add(zip);
            }
            model.put("SubApps", apps);
        } else {
            return ok(1, "clientType 不正确: " + clientType, null);
        }
        return ok(model);
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            if (p.matches("\\d+") && q.matches("\\d+")) {
                c = new java.math.BigInteger(p).compareTo(new java.math.BigInteger(q));
            } else {
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private Reply serveDownload(String rest) {
        byte[] data = null;
        String type = null;
        if (rest.startsWith("version/")) {
            String name = rest.substring("version/".length());
            data = mDownloads.get(name);
            type = name.startsWith("apk-") ? "application/vnd.android.package-archive" : "application/zip";
        } else if (rest.startsWith("file/")) {
            StoredFile file = fileById(rest.substring("file/".length()));
            data = file == null ? null : file.data;
            type = file == null ? null : file.contentType;
        }
        if (data == null) {
            return json(404, envelope(404, "文件不存在", null));
        }
        return new Reply(200, type, data);
    }

    // ------------------------------------------------------------------ attachments

    private StoredFile store(String fileName, String contentType, byte[] data, String via, Map<String, String> fields) {
        StoredFile file = new StoredFile(++mNumber, fileName, contentType, data, via, fields);
        mFiles.add(file);
        return file;
    }

    private StoredFile fileById(String serverId) {
        for (StoredFile file : mFiles) {
            if (file.serverId.equals(serverId)) {
                return file;
            }
        }
        return null;
    }

    private Reply upload(Request r) {
        Multipart body = r.multipart();
        Multipart.Part part = body.part("UploadFile");
        if (part.data.length == 0) {
            return ok(1, "上传的文件为空", null);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (Multipart.Part p : body.parts) {
            if (p.fileName == null && p.name != null) {
                fields.put(p.name, p.text());
            }
        }
        String type = part.contentType == null ? "application/octet-stream" : part.contentType.split(";")[0].trim();
        StoredFile file = store(fields.get("FileName"), type, part.data, "upload", fields);
        return ok(Collections.singletonList(file.serverId));
    }

    /** Hands out a cloud object path with its PUT authorization. */
    private CloudObject newCloudObject(String objectId, String fileName, String contentType) {
        int number = ++mNumber;
        String safeName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "annotation/" + (objectId == null || objectId.isEmpty() ? "none" : objectId.replaceAll("[^A-Za-z0-9_-]", "_"))
                + "/" + number + "-" + safeName;
        String authorization = "StandIn " + Signatures.hmacHex(mSecret, "PUT\n" + path);
        CloudObject object = new CloudObject(number, path, fileName, contentType, authorization);
        mCloud.put(path, object);
        return object;
    }

    private Reply ossRequest(Request r) {
        JsonObject body = r.json();
        String fileName = str(body, "FileName");
        Map<String, Object> result = new LinkedHashMap<>();
        if ("local".equals(mOssProvider)) {
            result.put("RequestUrl", "api/attachment/upload");
            result.put("FilePath", "");
            result.put("OssProvider", "local");
            result.put("Headers", new ArrayList<>());
            return ok(result);
        }
        String contentType = str(body, "ContentType");
        CloudObject object = newCloudObject(str(body, "ObjectId"), fileName, contentType);
        String date = httpDate();
        result.put("RequestUrl", baseUrl() + "cloud/" + object.path);
        result.put("FilePath", object.path);
        result.put("OssProvider", mOssProvider);
        result.put("Headers", new ArrayList<>());
        result.put("Authorization", object.authorization);
        result.put("Host", "127.0.0.1:" + port());
        result.put("Date", date);
        result.put("x_ms_version", "2020-04-08");
        result.put("x_ms_date", date);
        result.put("x_ms_blob_type", "BlockBlob");
        result.put("x_ms_client_request_id", UUID.randomUUID().toString());
        result.put("x_amz_date", utcDate("yyyyMMdd'T'HHmmss'Z'"));
        return ok(result);
    }

    private Reply cloudPut(Request r, String path) {
        CloudObject object = mCloud.get(path);
        // The only check on a cloud PUT is an exact match of the Authorization header against the
        // string handed out with the path: an HMAC of "PUT\n" plus the path, under a secret made
        // fresh for each server. The Date, x_amz_date and x_ms_* values that ossRequest returns
        // are never read. S3 and Azure Blob requests are different: they sign the date and other
        // request headers too, and they reject a stale or unsigned date.
        if (!object.authorization.equals(r.header("Authorization"))) {
            return new Reply(403, "text/plain", "SignatureDoesNotMatch".getBytes(StandardCharsets.UTF_8));
        }
        if (r.body.length == 0) {
            return new Reply(400, "text/plain", "EmptyBody".getBytes(StandardCharsets.UTF_8));
        }
        object.data = r.body;
        return new Reply(200, null, new byte[0]);
    }

    private Reply recordOss(Request r) {
        JsonObject body = r.json();
        CloudObject object = mCloud.get(String.valueOf(str(body, "FilePath")));
        if (object == null || object.data == null) {
            return ok(1, "文件未上传: " + str(body, "FilePath"), null);
        }
        Map<String, String> fields = fields(body, "FileName", "FilePath", "FileSize", "ModuleType", "ObjectTypeName", "ObjectId");
        String name = str(body, "FileName") == null ? object.fileName : str(body, "FileName");
        StoredFile file = store(name, object.contentType, object.data, "oss", fields);
        return ok(Collections.singletonList(file.serverId));
    }

    private Reply uploadUrls(Request r) {
        JsonObject body = r.json();
        JsonArray list = body.has("FileNameList") && body.get("FileNameList").isJsonArray()
                ? body.getAsJsonArray("FileNameList") : null;
        if (list == null || list.size() == 0) {
            return ok(1, "FileNameList 不能为空", null);
        }
        String objectId = str(body, "ObjectId");
        List<Object> answer = new ArrayList<>();
        for (JsonElement element : list) {
            JsonObject entry = element.getAsJsonObject();
            String fileName = str(entry, "fileName");
            String contentType = str(entry, "contentType");
            CloudObject object = newCloudObject(objectId, fileName, contentType);
            List<Object> headers = new ArrayList<>();
            headers.add(obj("name", "Content-Type", "value", contentType == null ? "application/octet-stream" : contentType));
            headers.add(obj("name", "Authorization", "value", object.authorization));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("localId", str(entry, "localId"));
            out.put("fileName", fileName);
            out.put("contentLength", entry.has("contentLength") ? entry.get("contentLength").getAsLong() : 0L);
            out.put("contentType", contentType);
            out.put("requestUrl", baseUrl() + "cloud/" + object.path);
            out.put("filePath", object.path);
            out.put("Headers", GSON.toJson(headers));
            answer.add(out);
        }
        return ok(answer);
    }

    private Reply bind(Request r) {
        JsonObject body = r.json();
        List<Object> answer = new ArrayList<>();
        for (JsonElement element : body.getAsJsonArray("FileList")) {
            JsonObject info = element.getAsJsonObject();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("LocalId", str(info, "LocalId"));
            StoredFile file = bindOne(body, info);
            out.put("ServerId", file == null ? null : file.serverId);
            JsonElement frame = info.get("FirstFrameInfo");
            if (Boolean.TRUE.equals(bool(info, "HasFirstFrame")) && frame != null && frame.isJsonObject()) {
                StoredFile frameFile = bindOne(body, frame.getAsJsonObject());
                out.put("FirstFrameServerId", frameFile == null ? null : frameFile.serverId);
            }
            answer.add(out);
        }
        return ok(answer);
    }

    /** Stores the cloud object a FileInfoEntity names (CloudFilePath), or null if it was never PUT. */
    private StoredFile bindOne(JsonObject request, JsonObject info) {
        CloudObject object = mCloud.get(String.valueOf(str(info, "CloudFilePath")));
        if (object == null || object.data == null) {
            return null;
        }
        Map<String, String> fields = fields(info, "LocalId", "FileName", "FileSize", "MimeType", "CloudFilePath");
        fields.putAll(fields(request, "ObjectId", "ObjectTypeName", "ModuleType"));
        String name = str(info, "FileName") == null ? object.fileName : str(info, "FileName");
        String type = str(info, "MimeType") == null ? object.contentType : str(info, "MimeType");
        return store(name, type, object.data, "bind", fields);
    }

    private Reply privacyLog(Request r) {
        mPrivacyLogs.add(r.json().toString());
        return ok(true);
    }

    // ------------------------------------------------------------------ face

    private Reply faceMatch(Request r) {
        if (!Signatures.sha256Valid(r.query)) {
            return ok(1001, "签名验证失败", null);
        }
        if (!FACE_APP_ID.equals(r.query.get("appid"))) {
            return ok(1002, "appid 无效", null);
        }
        Multipart body = r.multipart();
        String userCode = body.field("userCode");
        BufferedImage uploaded = decode(body.part("file").data);
        if (uploaded == null) {
            return ok(3, "照片无法识别", null);
        }
        byte[] registered = mFaces.get(userCode);
        if (registered == null) {
            return ok(2, "用户 " + userCode + " 未注册人脸", null);
        }
        double score = similarity(uploaded, decode(registered));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("UserCode", userCode);
        data.put("TenantCode", body.field("tenantCode"));
        data.put("Score", Math.round(score * 10) / 10.0);
        data.put("IsMatch", score >= 80);
        return ok(data);
    }

    private static BufferedImage decode(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** 0..100: one minus the mean grey difference of both images scaled to 32x32. */
    private static double similarity(BufferedImage a, BufferedImage b) {
        int n = 32;
        double sum = 0;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                sum += Math.abs(grey(a, x, y, n) - grey(b, x, y, n));
            }
        }
        return 100.0 * (1 - sum / (n * n * 255.0));
    }

    private static double grey(BufferedImage image, int x, int y, int n) {
        int rgb = image.getRGB(x * image.getWidth() / n, y * image.getHeight() / n);
        return 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
    }

    // ------------------------------------------------------------------ helpers

    private Reply notFound(Request r) {
        return json(404, envelope(404, "No HTTP resource was found that matches the request URI " + r.path, null));
    }

    private static Map<String, Object> envelope(int errorCode, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ErrorCode", errorCode);
        map.put("Message", message);
        map.put("Data", data);
        return map;
    }

    private static Reply ok(Object data) {
        return ok(0, "", data);
    }

    private static Reply ok(int errorCode, String message, Object data) {
        return json(200, envelope(errorCode, message, data));
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** A string member (case-insensitive name), or null. */
    private static String str(JsonObject object, String name) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isJsonNull()) {
                JsonElement value = entry.getValue();
                return value.isJsonPrimitive() ? value.getAsString() : value.toString();
            }
        }
        return null;
    }

    private static Boolean bool(JsonObject object, String name) {
        String value = str(object, name);
        return value == null ? null : Boolean.valueOf(value);
    }

    private static Map<String, String> fields(JsonObject object, String... names) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : names) {
            String value = str(object, name);
            if (value != null) {
                fields.put(name, value);
            }
        }
        return fields;
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return s.toString();
    }

    private static String httpDate() {
        return utcDate("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
    }

    private static String utcDate(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
