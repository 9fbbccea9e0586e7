package cn.com.garrolix.xrm.model;

import java.io.Serializable;

public class PrivacyEntity implements Serializable {


    public int clientType;
    public String cdnUrl;
    public int category;
    public String versionCode;
    public int type;

    public String userInfo;


    /**
     * Two entities are equal when their category matches, and all other fields are ignored. Any
     * other type falls back to identity. hashCode follows the category to match.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof PrivacyEntity) {
            PrivacyEntity other = (PrivacyEntity) obj;
            return other.category == category;
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return category;
    }
}
