package cn.com.garrolix.xrm.version;

import cn.com.garrolix.corelib.model.Bean_Response;

/**
 * Envelope of api/update/GetUpdateInfo: {"ErrorCode":0,"Message":"","Data":VersionModel}.
 */
public class VersionContainerModel extends Bean_Response<VersionModel> {
}
