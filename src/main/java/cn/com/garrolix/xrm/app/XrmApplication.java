/*
 * Starts the app's third-party services and keeps process-wide state in static fields for other
 * code to read. onCreate stores the application as applicationContext and instance, then runs
 * initSDK only when AppUtils.getShowPrivacy returns true. initSDK runs its steps in a fixed order:
 * reflection on ActivityThread, the ActiveAndroid database, video capture paths, a notification,
 * JPush, Baidu Map, face detection and crash reporting. Face setup reads a stored quality level
 * and copies its thresholds into the face SDK config, and only then requests the license. A static
 * map collects activities so destroyActivity can finish them together.
 */
package cn.com.garrolix.xrm.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.app.CrashHandler;
import cn.com.garrolix.corelib.model.SignRequestEntity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.model.Privacy;
import cn.com.garrolix.xrm.model.ZipEntity;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.activeandroid.ActiveAndroid;
import com.baidu.idl.face.example.manager.QualityConfigManager;
import com.baidu.idl.face.example.model.QualityConfig;
import com.baidu.idl.face.example.utils.SharedPreferencesUtil;
import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.idl.face.platform.listener.IInitCallback;
import com.baidu.mapapi.SDKInitializer;
import com.blankj.utilcode.util.LogUtils;
import com.mabeijianxi.smallvideorecord2.DeviceUtils;
import com.mabeijianxi.smallvideorecord2.JianXiCamera;
import com.mabeijianxi.smallvideorecord2.utils.Utils_Meeting;
import com.tencent.bugly.crashreport.CrashReport;
import com.vivo.push.PushClient;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XrmApplication extends CorelibApplication {
    public static final String SECRET_ID = "YOUR_SECRET_ID";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String TAG = XrmApplication.class.getSimpleName();

    /**
     * Set in onCreate before initSDK runs, because ActiveAndroid.initialize and the meeting
     * notification calls read it.
     */
    public static Context applicationContext;
    public static SignRequestEntity gSignRequestEntity;

    public static boolean gEnableDelCameraSrc; //是否删除照相机捕获的源文件
    public static boolean gEnableUploadImg2Cloud; //是否上传图片到云平台
    public static Privacy gPrivacy; //隐私协议数据
    public static ArrayList<ZipEntity> gNetZips; //资源包下载列表
    public static int gTrtcSdkAppId;
    public static boolean isQbarSdkPrepared; //二维码SDK是否准备成功
    /**
     * Written only by the face SDK callbacks in initLicense: true on success, false on failure. It
     * keeps its default false when setFaceConfig fails, because the SDK is then never asked to
     * initialize.
     */
    public static boolean mIsInitSuccess;  // 人脸SDK是否初始化成功
    public static String gGoogleKey;
    public static int gVideoTime; //视频时长设置
    public static int gVideoResolution; //视频分辨率设置

    private static XrmApplication instance;  //保存全局的Application；
    /**
     * Keyed by the name passed to addDestroyActivity. Adding under an existing name replaces the
     * earlier activity, and destroyActivity will then not finish that earlier one.
     */
    private static Map<String, Activity> destroyMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = this;
        instance = this;
        // When getShowPrivacy returns false, onCreate starts none of the SDKs. initSDK is public,
        // so it can run them afterwards.
        if (AppUtils.getShowPrivacy(this)){
            initSDK();
        }
    }

    public void initSDK(){
        // Runs before any SDK starts. Below Android P it returns at once, so its reflection only
        // happens on P and later.
        closeDetectedProblemApiDialog();
        ActiveAndroid.initialize(applicationContext);
        // Repeats the ActivityThread field write without a version check; any reflection failure
        // is caught inside.
        closeAndroidPDialog();
        initSmallVideo();
        initMeetingNotification();

        // JPush
        JPushInterface.setDebugMode(false);    // 关闭调试日志
        JPushInterface.init(this);            // 初始化 JPush
        JCollectionAuth.setAuth(this,true); // 通过 JCollectionAuth 类中的setAuth方法改变数据上传权限
        LogUtils.d("registrationID:" + JPushInterface.getRegistrationID(this) + "; VIVO厂商通道:" + PushClient.getInstance(this).isSupport());
        // 百度地图
        SDKInitializer.initialize(this);

        initFaceSdk();
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        CrashHandler.getInstance().init(getApplicationContext());
    }

    //获取全局的Application
    public static XrmApplication getInstance() {
        return instance;
    }

    private void initMeetingNotification() {
        // Builds a meeting notification from a message assembled with "-1" and empty strings, then
        // removes the notification with id 1444.
        Utils_Meeting.INSTANCE.buildMeetingNotification(applicationContext, Utils_Meeting.INSTANCE.assembleCustomMessage("-1","","","-1","","",""),null,0);
        Utils_Meeting.INSTANCE.removeMeetingNotification(applicationContext,1444);
    }

    @Override
    public void onTerminate() {
        //XrmApplication 终止。
        super.onTerminate();
        // Closes the ActiveAndroid database that initSDK opens. It runs whether or not initSDK was
        // ever called.
        ActiveAndroid.dispose();
    }

    @Override
    public void exit() {
        super.exit();
    }

    /**
     * Makes the String constructor of PackageParser$Package accessible, then sets
     * mHiddenApiWarningShown on the current ActivityThread to true. Each step has its own try, so
     * a failure in the first still lets the second run. The first prints its stack trace; the
     * second drops exceptions silently.
     */
    private void closeAndroidPDialog(){
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
        }
    }

    public static void initSmallVideo() {
        // The video cache folder is DCIM plus /mabeijianxi/. On ZTE devices whose DCIM folder
        // doesn't exist, the path is rewritten instead: /sdcard/DCIM becomes
        // /sdcard-ext/DCIM/mabeijianxi/. A path without /sdcard/ is left unchanged by replace.
        File dirFile = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM);
        if ( DeviceUtils.isZte()) {
            if (dirFile.exists()) {
                JianXiCamera.setVideoCachePath(dirFile + "/mabeijianxi/");
            } else {
                JianXiCamera.setVideoCachePath(dirFile.getPath().replace("/sdcard/", "/sdcard-ext/")
                        + "/mabeijianxi/");
            }
        } else {
            JianXiCamera.setVideoCachePath(dirFile + "/mabeijianxi/");
        }
        // 初始化拍摄
        JianXiCamera.initialize(false, null);
    }

    private void closeDetectedProblemApiDialog(){
        // From P onward it does the same two reflective steps as closeAndroidPDialog, but in one
        // try, so a failure at the PackageParser step skips the field write.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.P){
            return;
        }
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
        }
    }

    //将指定activity加入待销毁列表
    public static void addDestroyActivity(Activity activity, String activityName) {
        destroyMap.put(activityName, activity);
    }

    //销毁所有已加入列表的activity
    public static void destroyActivity(String activityName) {
        // Every stored activity is finished, whatever activityName is passed, and the map is then
        // emptied.
        Set<String> keys = destroyMap.keySet();
        for (String key : keys) {
            // Each stored Activity must be non-null, since each is finished without a check; the
            // map is cleared only after the loop ends.
            destroyMap.get(key).finish();
        }
        destroyMap.clear();
    }
    /**
     * isLivenessRandom, isOpenSound, livenessList and qualityLevel are read by setFaceConfig when
     * it builds the SDK config. Changes made later take effect only when initFaceSdk runs again.
     */
    public static boolean isLivenessRandom = true;
    public static boolean isOpenSound = true;
    public static boolean isActionLive = true;
    public static List<LivenessTypeEnum> livenessList = new ArrayList<>();
    public static int qualityLevel = 0;

    /**
     * 初始化人脸识别
     */
    public static void initFaceSdk() {
        // The liveness list has to be filled before initLicense, because setFaceConfig copies it
        // into the SDK config.
        addActionLive();
        initLicense(); // 初始化授权
    }

    private static void addActionLive() {
        // Clearing first keeps repeated initFaceSdk calls from adding Eye and Mouth twice; the
        // list always ends as exactly [Eye, Mouth].
        livenessList.clear();
        livenessList.add(LivenessTypeEnum.Eye);
        livenessList.add(LivenessTypeEnum.Mouth);
    }

    private static void initLicense() {
        if (!setFaceConfig()) {
            Log.e(TAG, "【initLicense error】");
            return;
        }
        FaceSDKManager.getInstance().initialize(getContext(), "YOUR_FACE_LICENSE_ID",
                "idl-license.face-android", new IInitCallback() {
                    @Override
                    public void initSuccess() {
                        LogUtils.d("init face sdk >>>> success.");
                        mIsInitSuccess = true;
                    }

                    @Override
                    public void initFailure(int errCode, String errMsg) {
                        LogUtils.e("init face sdk >>>> failure. error msg: " + errMsg);
                        mIsInitSuccess = false;
                    }
                });
    }

    // 配置信息设置
    private static boolean setFaceConfig() {
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();
        // 质量检测策略相关
        SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(getContext());
        // -1 is the default returned for a missing key. Example: a fresh install without
        // quality_save gets -1, so qualityLevel 0 is used; a stored 2 is passed through as 2.
        Integer quality_save = (Integer) sharedPreferencesUtil.getSharedPreference("quality_save", -1);
        if (quality_save == -1) {
            quality_save = qualityLevel;
        }
        QualityConfigManager qualityConfigManager = QualityConfigManager.getInstance();
        // getConfig returns what this read produced. A null result makes setFaceConfig return
        // false, and initLicense then skips SDK initialization.
        qualityConfigManager.readQualityFile(getContext(), quality_save);
        QualityConfig qualityConfig = qualityConfigManager.getConfig();
        // 未读取到质量配置时返回失败
        if (qualityConfig == null) {
            return false;
        }
        // Each threshold from the quality file is copied onto the SDK's existing FaceConfig.
        // Settings not touched below keep the values the SDK config already held.
        config.setBlurnessValue(qualityConfig.getBlur());
        config.setBrightnessValue(qualityConfig.getMinIllum());
        config.setBrightnessMaxValue(qualityConfig.getMaxIllum());
        config.setOcclusionLeftEyeValue(qualityConfig.getLeftEyeOcclusion());
        config.setOcclusionRightEyeValue(qualityConfig.getRightEyeOcclusion());
        config.setOcclusionNoseValue(qualityConfig.getNoseOcclusion());
        config.setOcclusionMouthValue(qualityConfig.getMouseOcclusion());
        config.setOcclusionLeftContourValue(qualityConfig.getLeftContourOcclusion());
        config.setOcclusionRightContourValue(qualityConfig.getRightContourOcclusion());
        config.setOcclusionChinValue(qualityConfig.getChinOcclusion());
        config.setHeadPitchValue(qualityConfig.getPitch());
        config.setHeadYawValue(qualityConfig.getYaw());
        config.setHeadRollValue(qualityConfig.getRoll());

        // 设置可检测的最小人脸阈值
        config.setMinFaceSize(200);
        config.setNotFaceValue(0.6f); // 未检测到人脸阈值

        config.setEyeClosedValue(0.7f);

        config.setCacheImageNum(3);// 设置抠图的缓存个数
        config.setLivenessTypeList(livenessList);
        config.setLivenessRandom(isLivenessRandom);
        config.setSound(isOpenSound);
        // 设置原始图像缩小比例
        float scale = 1;
        config.setScale(scale);
        // 设置使用的抠图宽高
        config.setCropHeight(640);
        config.setCropWidth(480);
        // 设置抠图人脸框大小
        config.setEnlargeRatio(1.5f);
        config.setTimeDetectModule(15000);
        config.setFaceFarRatio(0.4f);
        config.setFaceClosedRatio(1f);
        FaceSDKManager.getInstance().setFaceConfig(config);
        return true;
    }
}
