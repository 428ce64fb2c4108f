/*
 * Holds one process-wide Retrofit instance that init builds with fixed timeouts, the fastjson
 * converter and the RxJava 2 call adapter, and createService builds API proxies from it. init must
 * run before createService because the Retrofit field stays null until then.
 */
package tv.fun.appupgrade.core;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import tv.fun.appupgrade.AppUpgrader;

public class RetrofitClient {

    /**
     * Static and shared by every caller; each init call replaces it.
     */
    private static Retrofit retrofit;
    private static RetrofitClient instance;

    private RetrofitClient() {
    }

    public static RetrofitClient getInstance() {
        if (null == instance) {
            synchronized (RetrofitClient.class) {
                if (null == instance) {
                    instance = new RetrofitClient();
                }
            }
        }
        return instance;
    }

    public void init(AppUpgrader.UpgradeRequest config) {
        // Connect timeout is 10 seconds and read timeout is 5 seconds for every service.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);
        // Services created before a later init keep the Retrofit they were created from.
        retrofit = new Retrofit.Builder()
                .baseUrl("http://www.test.com")
                .client(builder.build())
                .addConverterFactory(EncryptJsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * Throws NullPointerException if init has not run yet.
     */
    public <T> T createService(Class<T> serviceClass) {
        return retrofit.create(serviceClass);
    }

}
