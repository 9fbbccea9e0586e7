/*
 * Helpers for the version-update flow. They read the installed app version, write JSON text to a
 * named file in a directory and read it back, check with Gson that text parses as JSON, and diff
 * two sub-app lists. saveJson and readJson build the same path, path/file + ".json", so text saved
 * under a name and directory is read back with the same two arguments. diffSubApps groups entries
 * into a map whose keys 0 to 3 mean not changed, removed, added and updated.
 */
package cn.com.garrolix.xrm.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import cn.com.garrolix.xrm.model.ZipEntity;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class VersionUtils {
    public static final String TAG="VersionUtils";
    /**
     * 得到当前应用程序的版本
     */
    public static String getAppVersion(Context context) {
        // Returned only if the package lookup throws. Otherwise the installed versionName replaces
        // it.
        String version = "3.6.6.2022060701";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {

        }
        Log.d(TAG, "APP Version: " + version);
        return version;
    }

    /**
     * A null str deletes any existing file and writes nothing, so a later readJson for the same
     * name returns "". Every exception is printed and swallowed, so the caller gets no sign that
     * the write failed.
     */
    public static void saveJson(final String str,String file,String path){
        try{
            File mFile = new File( path,file+".json");
            if(str==null){
                if(mFile.exists()){
                    mFile.delete();
                }
                return;
            }
            // The old file is deleted and created again, so the new text replaces the whole
            // previous content.
            if(mFile.exists()){
                Log.d(TAG,"文件存在");
                mFile.delete();
            }
            mFile.createNewFile();
            BufferedWriter out = new BufferedWriter(new FileWriter(mFile));
            Log.i(TAG, "saveJson:" + str);
            out.write(str);
            out.close();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns "" when the file does not exist and null when any Throwable occurs, so callers must
     * handle both.
     */
    public static String readJson(String file,String path){
        try{
            String data = "";
            File mFile = new File( path,file+".json");
            if(mFile.exists()){
                Log.d(TAG,"文件存在");
                BufferedReader in = new BufferedReader(new FileReader(mFile));
                String read;
                // readLine strips line terminators, so the lines are joined with no separator
                // between them.
                while ((read = in.readLine()) != null) {
                    data = data + read;
                }
                in.close();
            }
            Log.i(TAG, "readJson:" + data);
            return data;
        }catch(Throwable e){
            e.printStackTrace();
            return null;
        }

    }

    public static boolean isGoodJson(String json) {
        // Null or empty text is rejected before parsing. Any parse error also yields false.
        if (TextUtils.isEmpty(json)) return false;
        try {
            new JsonParser().parse(json);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     *
     * @return Hashmap key = 0 为not changed-list key = 1 removed key =2 added key = 3 updated
     */
    public static HashMap<Integer, ArrayList<ZipEntity>> diffSubApps(ArrayList<ZipEntity> oldlist, ArrayList<ZipEntity> newlist) {
        // Each value is a list of ZipEntity. A key is missing when that group was never computed.
        HashMap<Integer, ArrayList<ZipEntity>> map = new HashMap<Integer, ArrayList<ZipEntity>>();

        // With a null or empty old list, only key 3 is filled, and it holds newlist itself, so
        // every new entry counts as updated. get on keys 0, 1 and 2 then returns null.
        map.put(3, newlist);
        if (oldlist == null || oldlist.size() == 0) {
            return map;
        } else {
            ArrayList<ZipEntity> added = new ArrayList<ZipEntity>();
            ArrayList<ZipEntity> removed = new ArrayList<ZipEntity>();
            ArrayList<ZipEntity> not_changed = new ArrayList<ZipEntity>();
            ArrayList<ZipEntity> updated = new ArrayList<ZipEntity>();

            //找到removed的,即在旧的配置中存在,而在新的配置中不出现的app;以及在新的配置中出现且更改过版本的app
            for (ZipEntity mZipEntity : oldlist) {
                // Membership uses ZipEntity.equals. The inner loop then finds the new entry by
                // AppKey and compares Version. Example, if equals matches by AppKey: old [A:1,
                // B:1] and new [A:2, C:1] give updated [A:2, C:1], removed [B:1], added [C:1] and
                // not changed [].
                if (newlist.contains(mZipEntity)) {
                    for (ZipEntity mNewZipEntity : newlist) {
                        if (mZipEntity.AppKey.equals(mNewZipEntity.AppKey)) {
                            if (!mZipEntity.Version.equals(mNewZipEntity.Version)) {
                                updated.add(mNewZipEntity);
                            } else {
                                not_changed.add(mNewZipEntity);
                            }
                            break;
                        }
                    }
                } else {
                    removed.add(mZipEntity);
                }
            }

            //找到added的,即在新的配置中存在,而在旧的配置中不出现的app
            for (ZipEntity mZipEntity : newlist) {
                if (!oldlist.contains(mZipEntity)) {
                    added.add(mZipEntity);
                    // Added entries also go into updated, so key 3 lists everything that needs an
                    // install or an update.
                    updated.add(mZipEntity);
                }
            }

            map.put(0, not_changed);
            map.put(1, removed);
            map.put(2, added);
            // Replaces the newlist placed under key 3 at the start.
            map.put(3, updated);
        }

        return map;
    }





}
