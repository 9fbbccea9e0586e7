/*
 * Retrofit service interface for the app's HTTP calls. It covers SMS code sending and checking,
 * exchanging a code for an access token, password reset and fetching the API base address. It also
 * covers attachment upload, upload addresses, file binding, a streamed download, privacy-log
 * saving and an address lookup. Most calls return the server's Bean_Response wrapper around a
 * typed payload. The download and privacy-log calls return the raw ResponseBody, and the address
 * lookup returns a GoogleMapLocation directly. Relative paths resolve against the base URL of the
 * Retrofit instance that builds this interface.
 */
package cn.com.garrolix.xrm.app;

import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.model.BindCallbackEntity;
import cn.com.garrolix.corelib.model.BindRequestEntity;
import cn.com.garrolix.corelib.model.SignRequestEntity;
import cn.com.garrolix.corelib.model.UploadFileEntity;
import cn.com.garrolix.xrm.authentication.AccessTokenModel;
import cn.com.garrolix.xrm.model.BaseUrl;
import cn.com.garrolix.xrm.model.BooleanEntity;
import cn.com.garrolix.xrm.model.GoogleMapLocation;
import cn.com.garrolix.xrm.model.Privacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface Api {

    /**
     * The SMS and token calls take every query parameter from the map, so the caller chooses the
     * parameter names and values; Retrofit adds one query pair per entry.
     */
    @GET("api/sms/SendRestCodeMessage")
    Call<Bean_Response<Object>> sendRestCodeMessage(@QueryMap Map<String,Object> map);
    @GET("api/sms/SendMessage")
    Call<Bean_Response<Object>> sendMessage(@QueryMap Map<String,Object> map);
    @GET("api/sms/VerificationSupportsSMSLogin")
    Call<Bean_Response<Object>> supportMsgLogin(@QueryMap Map<String,Object> map);
    @GET("api/sms/VerifyRestCode")
    Call<Bean_Response<BooleanEntity>> checkPhoneCode(@QueryMap Map<String,Object> map);
    @GET("api/sms/GetTokenByCode")
    Call<Bean_Response<AccessTokenModel>> getTokenByCode(@QueryMap Map<String, Object> map);
    @GET("api/sms/ResetPassword")
    Call<Bean_Response<BooleanEntity>> resetPassword(@QueryMap Map<String,Object> map);
    /// 获取接口地址
    @GET("api/v2/appurl")
    Call<Bean_Response<BaseUrl>> getBaseUrl(@QueryMap Map<String,Object> map);

    //上传文件
    @POST("api/attachment/upload")
    Call<Bean_Response<List<String>>> uploadFile(@Body MultipartBody requestBody, @HeaderMap Map<String, String> headers);

    @POST
    Call<Bean_Response<List<String>>> uploadFile(@Body MultipartBody requestBody, @HeaderMap Map<String, String> headers, @Url String url);

    //获取文件上传地址
    @POST("api/attachment/GetUploadUrls")
    Call<Bean_Response<ArrayList<UploadFileEntity>>> getUploadUrls(@Body SignRequestEntity args, @HeaderMap Map<String, String> header);

    //用于文件下载的接口
    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String url);

    //请求server进行文件绑定
    @POST("api/attachment/SaveFilesToAnnotations")
    Call<Bean_Response<ArrayList<BindCallbackEntity>>> getFileServerIds(@Body BindRequestEntity requestEntity, @HeaderMap Map<String, String> header);

    /*隐私协议详情保存的接口*/
    @POST("api/PrivacyAgreement/SavePrivacyLog")
    Call<ResponseBody> savePrivacyLog(@Body Privacy privacy, @HeaderMap Map<String, String> header);

    // 获取地址信息
    @GET
    Call<GoogleMapLocation> getAddressByGoogleMap(@Url String url);

}
