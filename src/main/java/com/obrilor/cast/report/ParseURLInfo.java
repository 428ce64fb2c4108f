/*
 * Classes a media URL with two separate substring checks on its lower-cased text, one for the
 * source host and one for the stream format. parse() runs both and returns the same object so the
 * getters can be chained. Anything unmatched keeps Unknown and DefaultHttp.
 */
package com.obrilor.cast.report;

public class ParseURLInfo {

    enum UrlType {HLS, MP4, FLV, DefaultHttp}

    enum Category {IQiyi, YouKu, TenXun, Souhu, Taobao, HiFunTV, BiliBili, Weibo, Unknown}

    private final String url;
    private Category category = Category.Unknown;
    private UrlType urlType = UrlType.DefaultHttp;

    public ParseURLInfo(String url) {
        // Lower-casing here makes every later contains() check case-insensitive.
        this.url = url.toLowerCase();
    }

    private void detectCategory() {
        if (this.url.contains("iqiyi.com")) {
            category = Category.IQiyi;
        } else if (this.url.contains("youku.com")) {
            category = Category.YouKu;
        } else if (this.url.contains("qq.com")) {
            category = Category.TenXun;
        } else if (this.url.contains("sohuvideo")) {
            category = Category.Souhu;
        } else if (this.url.contains("taobao.com")) {
            category = Category.Taobao;
        } else if (this.url.contains("hifuntv.com")) {
            category = Category.HiFunTV;
        } else if (this.url.contains("acgvideo.com")) {
            category = Category.BiliBili;
        } else if (this.url.contains("weibo.com") || this.url.contains("sinaimg.cn")) {
            category = Category.Weibo;
        }
    }

    private void detectUrlType() {
        // First match wins and the text may sit anywhere in the URL: "m3u" also covers "m3u8", and
        // a URL holding both "m3u8" and ".mp4" counts as HLS.
        if (this.url.contains("m3u")) {
            urlType = UrlType.HLS;
        } else if (this.url.contains(".mp4")) {
            urlType = UrlType.MP4;
        } else if (this.url.contains(".flv")) {
            urlType = UrlType.FLV;
        }
    }

    public ParseURLInfo parse() {
        detectCategory();
        detectUrlType();
        return this;
    }

    public UrlType getUrlType() {
        return this.urlType;
    }

    public Category getCategory() {
        return this.category;
    }

    @Override
    public String toString() {
        return "urltype:" + this.urlType + ";source:" + this.category;
    }
}
