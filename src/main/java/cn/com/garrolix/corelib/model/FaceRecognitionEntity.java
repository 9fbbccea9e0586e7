package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * Face recognition settings of the current user. faceAppId arrives encrypted and is decrypted
 * with ApiUtils.decrypt before use.
 */
public class FaceRecognitionEntity implements Serializable {
    public String faceAppId;
}
