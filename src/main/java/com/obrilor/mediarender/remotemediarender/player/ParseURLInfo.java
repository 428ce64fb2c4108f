/*
 * Classifies a media URL by matching substrings of its lower-cased text against fixed site markers
 * and file-type markers, then renders the result with the current local time. The constructor only
 * stores the URL, and parseUrl must run before toString, otherwise the fields keep their defaults
 * Unknown and DefaultHttp.
 */
package com.obrilor.mediarender.remotemediarender.player;

import java.util.Calendar;

public class ParseURLInfo {
    private final String url;//url to be parsed.
    private Category category = Category.Unknown;
    private UrlType urlType = UrlType.DefaultHttp;// default value is DefaultHttp.
    public ParseURLInfo(String url)
    {
        // A null url throws NullPointerException here, so callers must pass a non-null string.
        this.url = url.toLowerCase();// all to lower case for check convenience.
    }
    /**
     * The checks run in a fixed order and the first matching substring wins, so a URL containing
     * two markers gets the earlier category; no match leaves Unknown.
     */
    private void detectCategory()
    {
        if(url.contains("iqiyi.com"))
        {
            category = Category.IQiyi;
        }
        else if(url.contains("youku.com"))
        {
            category = Category.YouKu;
        }
        else if(url.contains("qq.com"))
        {
            category = Category.TenXun;
        }
        else if(url.contains("sohuvideo"))
        {
            category = Category.Souhu;
        }
        else if(url.contains("taobao.com"))
        {
            category = Category.Taobao;
        }
        else if(url.contains("hifuntv.com"))
        {
            category = Category.HiFunTV;
        }
        else if(url.contains("acgvideo.com"))
        {
            category = Category.BiliBili;
        }
        else if(url.contains("weibo.com")|| url.contains("sinaimg.cn"))
        {
            category = Category.Weibo;
        }
    }
    /**
     * "m3u" is tested before ".mp4" and ".flv" and may appear anywhere in the URL, so
     * a/list.m3u8?f=x.mp4 is classified HLS.
     */
    private void detectUrlType()
    {
        if(url.contains("m3u"))
        {
            this.urlType = UrlType.HLS;
        }
        else if(url.contains(".mp4"))
        {
            this.urlType = UrlType.MP4;
        }
        else if(url.contains(".flv"))
        {
            this.urlType = UrlType.FLV;
        }
    }
    /**
     * Fields change only on a match, so calling this twice gives the same result.
     */
    public void parseUrl()
    {
        this.detectCategory();
        this.detectUrlType();
    }

    @Override
    public String toString()
    {
        String result;
        result = this.urlType + " link ";
        result += "from " + category + " site at ";
        // The clock is read on every call and Calendar months are zero-based, hence +1; minutes
        // and seconds get a leading zero, e.g. 7 March 9:05:02 gives "MP4 link from Unknown site
        // at 3-7 9:05:02".
        Calendar now = Calendar.getInstance();
        String month = (now.get(Calendar.MONTH) + 1) + "";
        String day = now.get(Calendar.DATE) + "";
        String hour = now.get(Calendar.HOUR_OF_DAY) + "";
        String minute = now.get(Calendar.MINUTE) +"";
        if(minute.length()<=1)
        {
            minute = "0"+minute;
        }
        String second = now.get(Calendar.SECOND) +"";
        if(second.length()<=1)
        {
            second = "0"+second;
        }
        result += month +"-" + day + " " +hour + ":" +minute +":"+second;
        return result;
    }
    private enum Category
    {
        IQiyi,
        YouKu,
        TenXun,
        Souhu,
        Taobao,
        HiFunTV,
        BiliBili,
        Weibo,
        Unknown
    }

    private enum UrlType
    {
        HLS,//m3u8
        MP4,//mp4
        FLV,//flv
        DefaultHttp//http url
    }
}
