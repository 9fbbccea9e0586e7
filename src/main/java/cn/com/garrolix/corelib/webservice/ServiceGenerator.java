package cn.com.garrolix.corelib.webservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates Retrofit services (gson converter) for the current base URL. The base URL is shared:
 * callers switch it with changeApiBaseUrl right before createService.
 */
public class ServiceGenerator {
    private static final OkHttpClient sHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Until a base URL is set, services can only be used with absolute @Url paths.
     */
    private static String sApiBaseUrl = "http://localhost/";
    private static Retrofit sRetrofit;

    private ServiceGenerator() {
    }

    /**
     * The app's one HTTP client (shared connection and thread pools); callers that need other
     * timeouts derive theirs with newBuilder().
     */
    public static OkHttpClient getHttpClient() {
        return sHttpClient;
    }

    /**
     * @param baseUrl the new base URL; a "/" is added when it does not end with one
     */
    public static synchronized void changeApiBaseUrl(String baseUrl) {
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        if (!baseUrl.equals(sApiBaseUrl)) {
            sApiBaseUrl = baseUrl;
            sRetrofit = null;
        }
    }

    /**
     * @throws IllegalArgumentException when the current base URL is not a valid http(s) URL
     */
    public static synchronized <S> S createService(Class<S> serviceClass) {
        if (sRetrofit == null) {
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(sApiBaseUrl)
                    .client(sHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    // callbacks run on the main thread, as on a device
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build();
        }
        return sRetrofit.create(serviceClass);
    }
}
