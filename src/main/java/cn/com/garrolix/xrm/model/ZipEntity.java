/*
 * Plain record of public fields describing a download; equals compares only AppKey.
 */
package cn.com.garrolix.xrm.model;

import android.text.TextUtils;

public class ZipEntity {
    public String Version;
    public String FileId;
    public String name;
    public String AppKey;
    public String DownloadUrl;
    public String pageName;
    public String query;


    @Override
    public boolean equals(Object obj) {

        if (obj instanceof ZipEntity) {
            ZipEntity other = (ZipEntity) obj;
            // A null or empty AppKey on the other side makes the result false, even when an entity
            // is compared with itself.
            if (!TextUtils.isEmpty(other.AppKey))
                return other.AppKey.equals(AppKey);
            return false;
        }

        return super.equals(obj);
    }
}
