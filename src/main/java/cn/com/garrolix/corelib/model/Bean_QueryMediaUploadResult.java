package cn.com.garrolix.corelib.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Upload target for one file (api/attachment/GetOssRequest). OssProvider "local" means RequestUrl is
 * a path on the business server to post the file to; a cloud provider (huaweiobs, azureblob, awss3)
 * means RequestUrl is an absolute url to PUT the bytes to, with Headers or the provider's signed
 * header values. ErrorMsg is set by the app when no target could be had.
 */
public class Bean_QueryMediaUploadResult {

    @SerializedName("RequestUrl")
    @JSONField(name = "RequestUrl")
    private String requestUrl;

    @SerializedName("FilePath")
    @JSONField(name = "FilePath")
    private String filePath;

    @SerializedName("OssProvider")
    @JSONField(name = "OssProvider")
    private String ossProvider;

    @SerializedName("Headers")
    @JSONField(name = "Headers")
    private ArrayList<HeadersEntity> headers;

    @SerializedName("Authorization")
    @JSONField(name = "Authorization")
    private String authorization;

    @SerializedName("Host")
    @JSONField(name = "Host")
    private String host;

    @SerializedName("Date")
    @JSONField(name = "Date")
    private String date;

    @SerializedName("x_ms_version")
    @JSONField(name = "x_ms_version")
    private String x_ms_version;

    @SerializedName("x_ms_date")
    @JSONField(name = "x_ms_date")
    private String x_ms_date;

    @SerializedName("x_ms_blob_type")
    @JSONField(name = "x_ms_blob_type")
    private String x_ms_blob_type;

    @SerializedName("x_ms_client_request_id")
    @JSONField(name = "x_ms_client_request_id")
    private String x_ms_client_request_id;

    @SerializedName("x_amz_date")
    @JSONField(name = "x_amz_date")
    private String x_amz_date;

    @SerializedName("ErrorMsg")
    @JSONField(name = "ErrorMsg")
    private String errorMsg;

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getOssProvider() {
        return ossProvider;
    }

    public ArrayList<HeadersEntity> getHeaders() {
        return headers;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getHost() {
        return host;
    }

    public String getDate() {
        return date;
    }

    public String getX_ms_version() {
        return x_ms_version;
    }

    public String getX_ms_date() {
        return x_ms_date;
    }

    public String getX_ms_blob_type() {
        return x_ms_blob_type;
    }

    public String getX_ms_client_request_id() {
        return x_ms_client_request_id;
    }

    public String getX_amz_date() {
        return x_amz_date;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
