package tv.fun.appupgrade.base;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 升级服务接口
 */

public interface BaseUpgradeApi<T extends BaseUpgradeInfo> {
    /**
     * 请求版本升级信息
     * requestUpgrade
     * @return 升级信息对象
     */
    @GET
    Observable<Response<T>> requestUpgrade(@Url String url);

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
