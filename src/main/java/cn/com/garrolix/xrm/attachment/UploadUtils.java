/*
 * Sends local files over HTTP with HttpURLConnection in two styles: hand-built multipart/form-data
 * POSTs, and raw-body PUTs to an upload URL issued beforehand. The multipart methods write each
 * part as a boundary line, part headers, a blank line and the content, then a closing boundary,
 * and return the response text. post also adds a bearer token from CurrentUser and turns a non-2xx
 * reply into a JSON error body. The PUT methods send the file bytes as the whole request body,
 * take their headers from an upload descriptor, and fold any 2xx status into 200. Every method is
 * static and blocks the calling thread until the reply arrives.
 */
package cn.com.garrolix.xrm.attachment;

import android.content.Context;
import android.util.Log;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_QueryMediaUploadResult;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.model.HeadersEntity;
import cn.com.garrolix.corelib.model.UploadFileEntity;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.Utils;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UploadUtils {
    /**
     * Ten seconds, in milliseconds; uploadFile uses it for both connect and read, post only for
     * read, and the two PUT methods use 60000 instead.
     */
    private static final int TIME_OUT = 10 * 1000; //超时时间
    private static final String CHARSET = "utf-8"; //设置编码
    private static final String TAG = "UploadUtils";

    /**
     * 上传文件到服务
     * @throws IOException
     */
    public static String uploadFile(String RequestURL,File uploadFile)
            throws IOException {
        String result = null;
        // A random UUID serves as the multipart delimiter; the same value must appear in the
        // Content-Type header and in every delimiter line of the body.
        String BOUNDARY = UUID.randomUUID().toString();  //随机生成边界符

        try {
            URL url = new URL(RequestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setDoInput(true);  //允许输入流
            conn.setDoOutput(true); //允许输出流
            conn.setUseCaches(false);  //不允许使用缓存
            conn.setRequestMethod("POST");  //请求方式
            conn.setRequestProperty("Charset", CHARSET);  //设置编码
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            // With a null file no body is written and no request is made, so the method returns
            // null.
            if(uploadFile != null) {
                DataOutputStream dos = new DataOutputStream(
                        conn.getOutputStream());
                StringBuffer sb = new StringBuffer();
                // Part header block: "--boundary", the disposition naming the field "uploadfile"
                // and the file name, then the content type, each ending in CRLF, and an empty CRLF
                // line that separates these headers from the raw bytes.
                sb.append("--").append(BOUNDARY).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"uploadfile\"; filename=\""
                                + uploadFile.getName() + "\""
                                + "\r\n").append(
                        "Content-Type: application/octet-stream; charset=" + CHARSET + "\r\n").append("\r\n");
                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(uploadFile);
                BufferedInputStream bis = new BufferedInputStream(is);
                // 8 KB chunks; only len bytes of each read are written, so a short final read
                // sends no stale bytes from the previous chunk.
                byte[] bytes = new byte[1024 * 8];
                int len = 0;
                try {
                    while ((len = bis.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                } finally {
                    bis.close();
                    is.close();
                }
                // The CRLF ends the file content, and the "--boundary--" line that follows ends
                // the multipart body.
                dos.write("\r\n".getBytes());
                dos.write(("--" + BOUNDARY + "--" + "\r\n").getBytes());
                dos.flush();

                // getResponseCode sends any buffered body and waits for the status line.
                int code = conn.getResponseCode();
                Log.e(TAG,"response code:"+code);
                Log.e(TAG,"request success");
                // For an error status (400 and above) getInputStream throws, so the catch below
                // runs and the method returns null.
                InputStream input = conn.getInputStream();
                StringBuffer sb1 = new StringBuffer();

                BufferedReader br = new BufferedReader(
                        new InputStreamReader(input));
                String line;
                // readLine drops line breaks, so a multi-line reply is joined into a single string
                // with no separators.
                while ((line = br.readLine()) != null) {
                    sb1.append(line);
                }
                result = sb1.toString();
                br.close();
                dos.close();
                conn.disconnect();
                Log.e(TAG, "result : " + result);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * post 请求，可带参数和文件，服务可以接受
     * 说明：有 token 时带 Authorization 头，open/api/ai/facematch/match 接口不带
     * @param requestURL  请求地址
     * @param params  map格式入参，比如：<String，String>
     * @param files   map格式文件，比如：<String，File>
     * @throws IOException
     */
    public static String post(String requestURL, Map<String, String> params, Map<String, File> files) throws IOException {
        String END = "\r\n";
        String PREFIX = "--";
        // Local constant that hides the class field of the same name inside post.
        String CHARSET = "UTF-8";
        String boundary = UUID.randomUUID().toString();
        URL url = new URL(requestURL);
        HttpURLConnection request = (HttpURLConnection) url.openConnection();
        request.setReadTimeout(TIME_OUT);
        request.setDoInput(true);
        request.setDoOutput(true);
        request.setUseCaches(false);
        request.setRequestMethod("POST");
        if(!StringUtils.isNullOrEmpty(CurrentUser.getInstance().getToken())
        && !requestURL.contains("open/api/ai/facematch/match")){
            request.setRequestProperty("Authorization", "Bearer "+CurrentUser.getInstance().getToken());
        }
        request.setRequestProperty("connection", "keep-alive");
        request.setRequestProperty("Charsert", CHARSET);
        request.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        //params
        StringBuilder sbLogParams = new StringBuilder();
        // params must not be null, because entrySet is called on it directly. Each entry becomes a
        // text part, and all of them are built in memory, logged, and then written in one go.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            StringBuilder postParams = new StringBuilder();
            postParams.append(PREFIX).append(boundary).append(END);
            postParams.append("Content-Disposition: form-data; name=\"" +
                    entry.getKey() + "\"" + END);
            postParams.append("Content-Type: text/plain; charset=" + CHARSET + END);
            postParams.append("Content-Transfer-Encoding: 8bit").append(END);
            postParams.append(END);
            // The value goes through string concatenation, so a null value is sent as the text
            // "null".
            postParams.append(entry.getValue());
            postParams.append(END);
            sbLogParams.append(postParams);
        }
        Log.i(TAG, "Params info: \n" + sbLogParams.toString());
        // getOutputStream starts the request, so every request property has to be set before this
        // line.
        BufferedOutputStream dataOutputStream = new BufferedOutputStream(request.getOutputStream());
        dataOutputStream.write(sbLogParams.toString().getBytes());

        //file
        if (files != null) {
            // Parts are written in the map's iteration order; a key mapped to null fails at
            // getName with a NullPointerException.
            List<String> fileKeys = new ArrayList<>(files.keySet());
            for (String key : fileKeys) {
                File file = files.get(key);
                StringBuilder sbLogFiles = new StringBuilder();
                sbLogFiles.append(PREFIX)
                        .append(boundary)
                        .append(END);
                sbLogFiles.append("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName() + "\"" + END);
                sbLogFiles.append("Content-Type: application/octet-stream; charset=" + CHARSET + END);
                sbLogFiles.append(END);

                dataOutputStream.write(sbLogFiles.toString().getBytes());
                Log.i(TAG, "Files info: \n" + sbLogFiles.toString());

                InputStream inputStream = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                byte[] bytes = new byte[1024 * 8];
                int len = 0;
                try {
                    while ((len = bis.read(bytes)) != -1) {
                        dataOutputStream.write(bytes, 0, len);
                    }
                } finally {
                    bis.close();
                    inputStream.close();
                }
                // CRLF after each file's bytes, before the next delimiter or the closing one.
                dataOutputStream.write(END.getBytes());
            }
        }
        // Closing delimiter "--boundary--" followed by CRLF.
        dataOutputStream.write((PREFIX + boundary + PREFIX + END).getBytes());
        dataOutputStream.flush();
        int resultCode = request.getResponseCode();
        StringBuilder sbResult = new StringBuilder();
        // Any 2xx status returns the body lines joined together. Any other status returns a
        // serialized Bean_Response with error code -1 and a fixed message, so callers always parse
        // a response of the same shape.
        if (resultCode >= 200 && resultCode < 300) {
            InputStream input = request.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(input));
            String line;
            while ((line = bReader.readLine()) != null) {
                sbResult.append(line);
            }
        } else {
            Bean_Response<String> responseData = new Bean_Response<String>();
            responseData.setErrorCode(-1);
            responseData.setMessage("图片上传失败,请重试");
            Gson gson = new Gson();
            sbResult.append(gson.toJson(responseData));
        }
        dataOutputStream.close();
        request.disconnect();
        Log.e(TAG, "upload file url = " + requestURL);
        // params is serialized with Gson only for this log line.
        Log.e(TAG, "upload file params = " + new Gson().toJson(params));
        Log.e(TAG, "upload file result code = " + resultCode);
        Log.e(TAG, "upload file result message = " + sbResult.toString());
        return sbResult.toString();
    }

    /**
     * 0：上传失败
     * 200：上传成功
     * @param upload2Cloud 可以为空
     */
    public static int upload2Cloud(Bean_QueryMediaUploadResult uploadResult, File uploadFile, Context context,BaseUpload upload2Cloud){
        //中转服务器上传云
        int ret = 0;
        // Declared outside the try so the catch can disconnect it.
        HttpURLConnection conn = null;
        try {
            Log.e(TAG,"[upload2Cloud] uploadResult = \n" + JsonUtils.toJSONString(uploadResult));

            // Appends a start marker with the MIME type and time to the day's log file under the
            // context's log path; the end markers below go to the same file.
            Utils.writeTxtToFile("[上传文件开始]"+" "+FileUtils.getFileMimeType(uploadFile)+" "+Utils.getCurrentTime(), Utils.getLogcatPath(context),Utils.getCurrentDay());

            URL url = new URL(uploadResult.getRequestUrl());
            conn = (HttpURLConnection) url.openConnection();
            // Hands the open connection to the given upload object; passing null skips this step.
            if(upload2Cloud != null){
                upload2Cloud.setHttpURLConnection(conn);
            }
            // The read timeout is raised to 60 s for large bodies, and no connect timeout is set.
            conn.setReadTimeout(60000);  //上传文件读取时间延长
            conn.setDoInput(true);  //允许输入流
            conn.setDoOutput(true); //允许输出流
            conn.setUseCaches(false);  //不允许使用缓存
            conn.setRequestMethod("PUT");  //请求方式
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Charset", "UTF-8");
            ArrayList<HeadersEntity> headers = uploadResult.getHeaders();
            // When the descriptor carries a header list, those headers are applied as they are and
            // none of the per-field headers below are set; otherwise the headers are built from
            // the descriptor's fields.
            if(headers!=null && headers.size()>0) {
                for (HeadersEntity entity : headers) {
                    conn.setRequestProperty(entity.name, entity.value);
                }
            } else {
                conn.setRequestProperty("Content-Type", FileUtils.getFileMimeType(uploadFile));
                conn.setRequestProperty("Content-Length", String.valueOf(FileUtils.calculateFileSize(uploadFile)));
                conn.setRequestProperty("Authorization",uploadResult.getAuthorization());
                // The provider string picks which extra signing headers to send. An unrecognized
                // value writes an end marker and returns 0 before any body is sent.
                String ossProvider = uploadResult.getOssProvider();
                if ("huaweiobs".equals(ossProvider)) {
                    conn.setRequestProperty("Host", uploadResult.getHost());
                    conn.setRequestProperty("Date", uploadResult.getDate());
                } else if ("azureblob".equals(ossProvider)) {
                    conn.setRequestProperty("x-ms-version", uploadResult.getX_ms_version());
                    conn.setRequestProperty("x-ms-date", uploadResult.getX_ms_date());
                    conn.setRequestProperty("x-ms-blob-type", uploadResult.getX_ms_blob_type());
                    conn.setRequestProperty("x-ms-client-request-id", uploadResult.getX_ms_client_request_id());
                } else if ("awss3".equals(ossProvider)) {
                    conn.setRequestProperty("Host", uploadResult.getHost());
                    conn.setRequestProperty("x-amz-date", uploadResult.getX_amz_date());
                } else {
                    Utils.writeTxtToFile("[上传文件结束] "+" "+FileUtils.getFileMimeType(uploadFile)+"   ossProvider 类型不存在  "+Utils.getCurrentTime(), Utils.getLogcatPath(context),Utils.getCurrentDay());
                    return ret;
                }
            }

            // Opening the output stream commits the headers above.
            BufferedOutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
            FileInputStream inputStream = new FileInputStream(uploadFile);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            byte[] bytes = new byte[1024 * 8];
            int len = 0;
            try {
                while ((len = bis.read(bytes)) != -1) {
                    LogUtils.d("length:"+len);
                    outputStream.write(bytes, 0, len);
                }
            } finally {
                // Only the file stream is closed here; the response is read only when the whole
                // copy succeeded.
                inputStream.close();
            }
            outputStream.flush();

            // Any 2xx status is folded into 200 so callers can compare it with HTTP_OK; for
            // example, 201 becomes 200.
            int code = conn.getResponseCode();
            if(code >=200 && code < 300) {
                code = 200;
            }
            outputStream.close();
            conn.disconnect();
            ret = code;
            Utils.writeTxtToFile("[上传文件结束] "+" "+FileUtils.getFileMimeType(uploadFile)+" "+" responseCode:"+code + " "+Utils.getCurrentTime(), Utils.getLogcatPath(context),Utils.getCurrentDay());
        } catch (Throwable e) {
            ret = 0;
            if (conn != null) {
                conn.disconnect();
            }
            Utils.writeTxtToFile("[上传文件结束] "+" "+FileUtils.getFileMimeType(uploadFile)+"   Throwable: "+e.getMessage() + " "+Utils.getCurrentTime(), Utils.getLogcatPath(context),Utils.getCurrentDay());
        }
        return ret;
    }

    /**
     * Returns the text "200" on any 2xx status, "UploadToCloud ReponseCode: N" for any other
     * status, the exception's message (possibly null) when something throws, or a fixed message
     * when the entity or its header list is null.
     */
    public static String uploadToCloud(UploadFileEntity fileEntity, File uploadFile) {
        String responseStr = null;
        Log.e(TAG,"[uploadToCloud] fileEntity = \n" + JsonUtils.toJSONString(fileEntity));
        if(fileEntity==null) return "Upload file entity is NULL";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(fileEntity.requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(60000);  //上传文件读取时间延长
            conn.setDoInput(true);  //允许输入流
            conn.setDoOutput(true); //允许输出流
            conn.setUseCaches(false);  //不允许使用缓存
            conn.setRequestMethod("PUT");  //请求方式
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Charset", "UTF-8");
            ArrayList<HeadersEntity> headers = null;
            Gson gson = new Gson();
            // Headers holds JSON text; the TypeToken keeps the generic element type so Gson builds
            // HeadersEntity objects. Gson yields null for null or empty input, which hits the
            // early return before any request is sent.
            headers = gson.fromJson(fileEntity.Headers,  new TypeToken<ArrayList<HeadersEntity>>() {
            }.getType());
            if(headers==null) {
                return "HeadersEntities is Null";
            }
            // There is no fallback here; the parsed header list is the only source of request
            // headers.
            for (HeadersEntity entity : headers) {
                conn.setRequestProperty(entity.name, entity.value);
            }

            BufferedOutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
            FileInputStream inputStream = new FileInputStream(uploadFile);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            byte[] bytes = new byte[1024 * 8];
            int len = 0;
            try {
                while ((len = bis.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, len);
                }
            } finally {
                inputStream.close();
            }
            outputStream.flush();

            // Statuses 200 to 299 all map to the string "200", and anything else embeds the actual
            // code.
            int code = conn.getResponseCode();
            if(code >=200 && code < 300) {
                responseStr = "200";
            } else {
                responseStr = "UploadToCloud ReponseCode: " + code;
            }
            outputStream.close();
            conn.disconnect();
            Log.d(TAG,"uploadToCloud: responseStr:"+responseStr);

        } catch (Throwable e) {
            Log.e(TAG,"Throwable error:"+e.getMessage());
            if (conn != null) {
                conn.disconnect();
            }
            responseStr = e.getMessage();
        }
        return responseStr;
    }
}
