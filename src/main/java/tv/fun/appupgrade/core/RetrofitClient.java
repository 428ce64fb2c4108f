package tv.fun.appupgrade.core;

import java.util.concurrent.TimeUnit;

import okhttp3.w;

import retrofit2.m;

import tv.fun.appupgrade.AppUpgrader;

public class RetrofitClient {

    private static m retrofit;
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
        w.a builder = new w().y();
        builder.a(10, TimeUnit.SECONDS);
        builder.b(5, TimeUnit.SECONDS);
        retrofit = new m.a()
                .a("http://www.test.com")
                .a(builder.a())
                .a(EncryptJsonConverterFactory.create())
                .a(retrofit2.adapter.rxjava2.g.a())
                .a();
    }

    public <T> T createService(Class<T> serviceClass) {
        return retrofit.a(serviceClass);
    }

}
