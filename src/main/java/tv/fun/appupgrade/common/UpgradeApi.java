package tv.fun.appupgrade.common;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 升级服务接口
 */

public interface UpgradeApi {
    /**
     * requestUpgrade
     * @return UpgradeInfo 对象
     */
    @POST
    Observable<Response<UpgradeInfo>> requestUpgrade(@Url String url, @Body RequestParams rp);

    /**
     * download
     * @param range 下载断点文件偏移值
     * @param url 下载地址
     * @return 下载文件内容流
     */
    @GET
    @Streaming
    Observable<Response<ResponseBody>> download(@Header("Range") String range, @Url String url);
}
