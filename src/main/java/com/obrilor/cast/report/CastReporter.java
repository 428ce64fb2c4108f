/*
 * Turns media-render callbacks into cast statistics. Each listener callback posts a message to the
 * shared LooperThread, and handleMessage then updates session state such as times, media type, URL
 * class, title, error codes and a power-down flag. A play signal fills that state and sends a
 * "begin" record. An error or reset sends an "end" record with duration and, on failure, recent
 * receive-speed samples and an error text, then clears the state for the next session. While a
 * session plays, a self-rescheduling message samples the device's total received bytes every three
 * seconds, and every record also goes out as an event through UMengUtils.
 */
package com.obrilor.cast.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import com.obrilor.cast.dlna.DidlUtils;
import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.report.statistics.StatsReporter;
import com.obrilor.cast.util.CastLog;
import com.obrilor.cast.util.LooperThread;

import java.util.ArrayList;
import java.util.List;

public class CastReporter implements
        LooperThread.MessageHandler,
        MediaRender.Listener {
    /**
     * Shared by all instances and read from the manifest meta-data when the first reporter is
     * built; a failed lookup stores -1, which is not 0, so the lookup is not repeated.
     */
    private static int channelId = 0; // 0 表示尚未读取渠道号

    /**
     * A bundle without the FROMAIRPLAY key counts as the AIRPLAY protocol, since the default here
     * is true.
     */
    private static boolean  isAirplay(Bundle bundle) {
        return bundle.getBoolean("FROMAIRPLAY", true);
    }

    /**
     * Player id written only into the end record; "1" when the bundle has no player entry.
     */
    private static String getPlayerId(Bundle bundle)
    {
        return bundle.getString("player", "1");
    }

    private static String getOperaId(Bundle bundle) {
        if (!CastReporter.isAirplay(bundle)) {
            return "1";
        }
        return "1";
    }

    /**
     * A null context turns both report methods into no-ops.
     */
    private Context context = null;
    /**
     * Wall-clock millis set by the start and stop signals; 0 means not yet recorded, which
     * reportEnd checks before computing a duration.
     */
    private long beginTime = 0;
    private long endTime = 0;

    private MediaRender.MediaType mediaType = MediaRender.MediaType.Unknown;
    /**
     * Switched to Failure only by handleError, and back to Success by resetState or by a
     * power-down at end-report time.
     */
    private CastStatus castStatus = CastStatus.Success;
    private int errorWhat = 0;
    private int errorExtra = 0;
    /**
     * Set on the caller's thread, not the dispatcher's, so only the first onStarted after a reset
     * posts a start signal.
     */
    private boolean started = false;
    private ParseURLInfo.UrlType urlType = ParseURLInfo.UrlType.DefaultHttp;
    private ParseURLInfo.Category category = ParseURLInfo.Category.Unknown;

    private enum CastStatus {Success, Failure}

    /**
     * Message codes are these ordinals; handleMessage maps msg.what back through values(), so
     * senders and removeMessages must use this same enum.
     */
    private enum TaskId {SignalStarted, SignalPlay, SignalError, SignalStopped, SignalReset, SignalPowerDown, GetReceivedKBytes, CancelGetReceivedKBytes}

    /**
     * Shared looper from LooperThread.getInstance(); every TaskId message, including the delayed
     * speed samples, goes through it with this reporter as handler.
     */
    private final LooperThread dispatcher;

    public CastReporter(Context context) {
        this.context = context;
        dispatcher = LooperThread.getInstance();
        // The detector is a single receiver, registered with the context of whichever reporter is
        // built first.
        wfdDetector = WFDFlagDetector.getInstance(context);

        if (this.channelId == 0) {
            this.channelId = readChannel(context);
        }
    }

    // 读取渠道号
    private static int readChannel(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
        // The integer meta-data value becomes the channel field of every record.
        return appInfo.metaData.getInt("UMENG_CHANNEL");
    }

    // 判断当前连接方式
    private boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // True only for a connected network of Wi-Fi type; no active network gives false, which
        // reports as net_type 2.
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Sends the start record once handlePlay has set a known media type; status here is always the
     * success code, as failures are reported only in the end record.
     */
    private void reportBegin() {
        if (this.context == null) return;

        if (this.mediaType != null && this.mediaType != MediaRender.MediaType.Unknown) {
            ContentValues values = new ContentValues();

            values.put("opera_way", "3");

            long duration = endTime - beginTime;
            values.put("opera_time", "" + duration);  // 时间,ms
            values.put("opera_id", getOperaId(this.playBundle)); // 操作id
            values.put("protocal_id", isAirplay(this.playBundle)?"AIRPLAY":"DLNA"); // DLNA 或 AIRPLAY
            values.put("screen_type", toScreenType(this.mediaType));  // 1 视频，2 图片，3 音频
            values.put("status", "" + toStatusCode(CastStatus.Success));
            values.put("net_type", isWifiConnected(this.context) ? 1 : 2);  // 1 WIFI, 2 非WIFI
            values.put("url_type", this.urlType.toString());
            values.put("screen_source", this.category.toString());
            values.put("title", this.title); // base64 编码后的
            values.put("brand", Build.BRAND); // 品牌
            values.put("board", Build.BOARD); // 版型
            values.put("wifi_display", wfdDetector.isWfdEnabled() ? 1 : 0);
            values.put("report", "begin"); // begin 投屏开始统计，end 投屏结束上报
            values.put("channel", this.channelId);

            CastLog.info("CastReporter", "report:" + values.toString());

            StatsReporter.report(this.context, "fun_ott", "cast_screen", values);

            // 同时也上传
            UMengUtils.onCastEvent(this.context, isAirplay(this.playBundle)?
                    UMengUtils.CastEvent.AirplayPlay : UMengUtils.CastEvent.DLNAPlay);
        }
        else {
            CastLog.warn("CastReporter", "nothing to report");
        }
    }

    /**
     * Builds the end record from the state left by the start, play, stop and error signals; unlike
     * the begin record it carries the player id and, on failure, speed and error fields.
     */
    private void reportEnd() {
        if (this.context == null) return;

        if (this.mediaType != null && this.mediaType != MediaRender.MediaType.Unknown) {
            ContentValues values = new ContentValues();

            // Duration stays 0 unless both start and stop were seen, e.g. beginTime 1000 with
            // endTime 0 gives 0, while 1000 and 61000 gives 60000.
            long duration = 0;
            if (endTime > 0 && beginTime > 0) {
                duration = endTime - beginTime;
            }

            values.put("opera_way", "3");
            values.put("opera_time", "" + duration);  // 持续时间

            values.put("opera_id", getOperaId(this.playBundle)); // 操作id
            values.put("protocal_id", isAirplay(this.playBundle) ? "AIRPLAY" : "DLNA"); // DLNA 或 AIRPLAY
            values.put("screen_type", toScreenType(this.mediaType));  // 1 视频，2 图片，3 音频
            values.put("net_type", isWifiConnected(this.context) ? 1 : 2);  // 1 WIFI, 2 非WIFI
            values.put("url_type", this.urlType.toString());
            values.put("screen_source", this.category.toString());
            values.put("title", this.title); // base64 编码后的
            values.put("brand", Build.BRAND);
            values.put("board", Build.BOARD);
            values.put("wifi_display", wfdDetector.isWfdEnabled() ? 1 : 0);
            values.put("report", "end"); // begin 投屏开始统计，end 投屏结束上报
            values.put("channel", this.channelId);
            values.put("player", getPlayerId(this.playBundle));

            if (this.powerDown) {
                // 电视待机，播放失败，还原为成功状态
                if (this.castStatus == CastStatus.Failure) {
                    this.castStatus = CastStatus.Success;
                }
            }
            values.put("status", "" + toStatusCode(this.castStatus));

            // 如果有错误， 上报错误状态id, 及当前速率
            if (castStatus == CastStatus.Failure) {
                // A fresh sample is taken first so the summary includes the rate up to the error;
                // if there is no baseline or the span is 500 ms or less, recordSpeed drops it.
                recordSpeed(computeSpeed());
                values.put("speed", getSpeedSummary());
                String errDes = ErrorMessages.describeError(this.errorWhat, this.errorExtra);
                values.put("err", errDes);
            }

            CastLog.info("CastReporter", "report:" + values.toString());
            StatsReporter.report(this.context, "fun_ott", "cast_screen", values);

            // 同时上传
            UMengUtils.onCastEvent(this.context, isAirplay(this.playBundle)?
                    UMengUtils.CastEvent.AirplayEndPlay : UMengUtils.CastEvent.DLNAEndPlay);
        }
        else {
            CastLog.warn("CastReporter", "nothing to report");
        }
    }

    /**
     * Returns the per-session fields to their defaults so the next play starts clean; the started
     * flag is cleared separately in onReset.
     */
    private void resetState() {
        this.mediaType = MediaRender.MediaType.Unknown;
        this.endTime = 0;
        this.beginTime = 0;
        this.castStatus = CastStatus.Success;
        this.errorExtra = 0;
        this.urlType = ParseURLInfo.UrlType.DefaultHttp;
        this.category = ParseURLInfo.Category.Unknown;
        this.powerDown = false;
        this.playBundle = null;
        // Zeroed arrays make computeSpeed give no rate until a new sample is taken.
        this.rxKBytesSamples = new long[] {0, 0};
        this.rxTimeSamples = new long[] {0, 0};
        this.speedHistory.clear();
        this.title = "-";
    }

    /**
     * An unknown type gives the text "Unknown" rather than a number; both reports call this only
     * when the type is known.
     */
    private static String toScreenType(MediaRender.MediaType type) {
        switch (type) {
            case Video:
                return "1";
            case Audio:
                return "3";
            case Image:
                return "2";
            case Unknown:
                return "Unknown";
            default:
                return "Unknown";
        }
    }

    /**
     * Success maps to 1 and Failure to 2.
     */
    private static int toStatusCode(CastStatus castStatus) {
        switch (castStatus) {
            case Success:
                return 1;
            case Failure:
                return 2;
            default:
                return 1;
        }
    }

    //----------------------------------------------------------------------------------------------
    // MediaRender.Listener
    //----------------------------------------------------------------------------------------------
    @Override
    public void onStarted() {
        CastLog.info("CastReporter", "started");
        if (!this.started) {
            sendStarted();
        }
        this.started = true;
    }

    @Override
    public void onStopped(String stopResult) {
        CastLog.info("CastReporter", "stopped");
        sendStopped();
    }

    @Override
    public void onReset() {
        CastLog.info("CastReporter", "reset");
        sendReset();
        // Posted after the reset signal; it removes any pending sample message so the loop stays
        // stopped until the next onPlay.
        sendCancelGetBytes();
        this.started = false;
    }

    @Override
    public void onPaused() {
        CastLog.info("CastReporter", "paused");
    }

    @Override
    public void onComplete() {}

    @Override
    public void onPlay(int type, Bundle extra) {
        CastLog.info("CastReporter", "onPlay:" + type);
        // The first sample is queued before the play signal, so the byte baseline exists before
        // handlePlay sends the begin record; it then repeats every three seconds.
        sendGetBytes();

        sendPlay(type, extra);
    }

    @Override
    public void onError(int what, int extra) {
        CastLog.info("CastReporter", "error(" + what + ", " + extra + ") is received");
        sendError(what, extra);
    }

    @Override
    public boolean isAirplay() {
        return false;
    }

    //----------------------------------------------------------------------------------------------
    // CastReporter
    // 统计上报主动触发信号：电视关机，播放请求达到，停止播放，错误发生
    // 非主动触发信号：速率采集
    //----------------------------------------------------------------------------------------------
    private void sendStarted() {
        // Each send helper posts a pooled Message holding a TaskId ordinal and its arguments; the
        // work runs later in handleMessage on the dispatcher.
        Message msg = Message.obtain();
        msg.what = TaskId.SignalStarted.ordinal();
        dispatcher.sendMessage(msg, this);
    }

    private void sendPlay(int type, Bundle extra) {
        Message msg = Message.obtain();
        msg.what = TaskId.SignalPlay.ordinal();
        msg.arg1 = type;
        // The bundle travels as msg.obj and becomes playBundle in handlePlay.
        msg.obj = extra;
        dispatcher.sendMessage(msg, this);
    }

    private void sendError(int what, int extra) {
        Message msg = Message.obtain();
        msg.what = TaskId.SignalError.ordinal();
        msg.arg1 = what;
        msg.arg2 = extra;
        dispatcher.sendMessage(msg, this);
    }

    private void sendStopped() {
        Message msg = Message.obtain();
        msg.what = TaskId.SignalStopped.ordinal();
        dispatcher.sendMessage(msg, this);
    }

    private void sendReset() {
        Message msg = Message.obtain();
        msg.what = TaskId.SignalReset.ordinal();
        dispatcher.sendMessage(msg, this);
    }

    // 只要有电视待机上报
    public void sendPowerDown() {
        // Public entry for the power-down signal; it only sets a flag that the next end report
        // reads.
        Message msg = Message.obtain();
        msg.what = TaskId.SignalPowerDown.ordinal();
        dispatcher.sendMessage(msg, this);
    }

    //----------------------------------------------------------------------------------------------
    // 速率统计
    //----------------------------------------------------------------------------------------------
    private void sendGetBytes() {
        Message msg = Message.obtain();
        msg.what = TaskId.GetReceivedKBytes.ordinal();
        dispatcher.sendMessage(msg, this);
    }

    private void scheduleGetBytes() {
        Message msg = Message.obtain();
        msg.what = TaskId.GetReceivedKBytes.ordinal();
        // Same code as sendGetBytes, delayed 3000 ms; handleGetBytes removes pending ones first,
        // so repeated plays do not stack several sampling loops.
        dispatcher.sendMessageDelayed(msg, this, 3000);
    }

    private void sendCancelGetBytes() {
        Message msg = Message.obtain();
        msg.what = TaskId.CancelGetReceivedKBytes.ordinal();
        dispatcher.sendMessage(msg, this);
    }

    //----------------------------------------------------------------------------------------------
    // LooperThread.MessageHandler
    //----------------------------------------------------------------------------------------------
    @Override
    public void handleMessage(Message msg) {
        // An ordinal outside TaskId throws here; all senders in this class use TaskId ordinals.
        TaskId taskId = TaskId.values()[msg.what];

        switch (taskId) {
            case SignalStarted:
                recordStartTime();
                break;
            case SignalPlay:
                handlePlay(msg.arg1, (Bundle)msg.obj);
                break;
            case SignalError:
                handleError(msg.arg1, msg.arg2);
                break;
            case SignalStopped:
                recordEndTime();
                break;
            case SignalReset:
                handleReset();
                break;
            case SignalPowerDown:
                handlePowerDown();
                break;
            case GetReceivedKBytes:
                handleGetBytes();
                break;
            case CancelGetReceivedKBytes:
                removeGetBytes();
                break;
            default:
                break;
        }
    }

    private void recordStartTime() {
        beginTime = System.currentTimeMillis();
    }

    /**
     * Extras of the current play; null again after resetState.
     */
    private Bundle playBundle = null;
    /**
     * Base64 title, or "-" when there is none; written into both records.
     */
    private String title = "-";

    private void handlePlay(int type, Bundle extra) {
        this.playBundle = extra;
        // type is a MediaRender.MediaType ordinal, passed on from onPlay.
        mediaType = MediaRender.MediaType.values()[type];
        // The bundle's URL is classed by stream format and source host; both results are written
        // into the records as enum names.
        ParseURLInfo parser = new ParseURLInfo(DidlUtils.getUrl(this.playBundle)).parse();
        this.urlType = parser.getUrlType();
        this.category = parser.getCategory();
        // 获取title
        String encoded = encodeTitle(this.playBundle);
        // A missing or blank encoded title falls back to "-".
        this.title = encoded != null && encoded.trim().length() > 0 ? encoded : "-";
        reportBegin();
    }

    // 将标题做 Base64 编码，并去掉末尾的换行
    private static String encodeTitle(Bundle bundle) {
        if (bundle == null) return null;

        String title = DidlUtils.getTitle(bundle);
        if (title == null || title.length() <= 0)
            return null;

        // Bytes use the platform default charset; Base64.DEFAULT wraps long output and ends it
        // with a newline, and only that final newline is cut below.
        String encoding = Base64.encodeToString(title.getBytes(), Base64.DEFAULT);

        if (encoding != null && encoding.endsWith("\n"))
            encoding = encoding.substring(0, encoding.length() - 1);

        return encoding;
    }

    /**
     * An error ends the session at once: the failure and its codes are stored, the stop time is
     * set if a start was seen without a stop, and handleReset sends the end record.
     */
    private void handleError(int what, int extra) {
        castStatus = CastStatus.Failure;
        errorWhat = what;
        errorExtra = extra;

        // 一些播放平台播放器出故障但并没有结束的，但作为一次播放结束
        if (beginTime > 0 && endTime == 0) {
            recordEndTime();
        }

        // 错误不一定会回调onSignalReset, reset被调用
        handleReset();
    }

    private void recordEndTime() {
        endTime = System.currentTimeMillis();
    }

    private void handleReset() {
        CastLog.info("CastReporter", "onSignalReset");
        // Skips the end record when no play signal set a media type, such as a reset after a start
        // without a play; the state is cleared either way.
        if (mediaType != MediaRender.MediaType.Unknown) {
            reportEnd();
        }
        resetState();
    }

    private boolean powerDown = false;

    private void handlePowerDown() {
        CastLog.verbose("CastReporter", "has power down");
        this.powerDown = true;
    }

    //----------------------------------------------------------------------------------------------
    // 速率采集
    //----------------------------------------------------------------------------------------------
    private WFDFlagDetector wfdDetector;

    /**
     * One sample step: measure the rate against the stored samples, keep it, move the newer sample
     * into the older slot, store the current total, then queue the next step in 3000 ms.
     */
    private void handleGetBytes() {
        removeGetBytes();

        String speed = computeSpeed();
        CastLog.verbose("CastReporter", "network speed:" + speed);
        recordSpeed(speed);

        // After the shift, slot 0 holds the newest reading and slot 1 the one before, so
        // computeSpeed can span two intervals; e.g. readings at 0 s and 3 s make the call at 6 s
        // measure from 0 s.
        rxKBytesSamples[1] = rxKBytesSamples[0];
        rxTimeSamples[1] = rxTimeSamples[0];
        rxKBytesSamples[0] = readTotalRxKBytes();
        rxTimeSamples[0] = System.currentTimeMillis();

        scheduleGetBytes();
    }

    private void removeGetBytes() {
        dispatcher.removeMessages(TaskId.GetReceivedKBytes.ordinal(), this);
    }

    // 总接收到的千字节数，相对于设备启动
    private long readTotalRxKBytes() {
        // getTotalRxBytes counts all interfaces since boot; UNSUPPORTED becomes -1, and other
        // values are floored to whole KiB, e.g. 5000 bytes gives 4.
        long bytes = TrafficStats.getTotalRxBytes();
        if (bytes == TrafficStats.UNSUPPORTED) {
            return -1;
        }
        return bytes / 1024;
    }

    private long rxKBytesSamples[] = {0, 0};
    private long rxTimeSamples[] = {0, 0};

    // 接收数据记录，用于计算接收速率
    private String computeSpeed() {
        // The baseline is the older sample if it is set, else the newer one; with both at 0 no
        // rate is given.
        long kbytes = rxKBytesSamples[1] > 0 ? rxKBytesSamples[1] : rxKBytesSamples[0];
        long time = rxTimeSamples[1] > 0 ? rxTimeSamples[1] : rxTimeSamples[0];

        if (kbytes > 0 && time > 0) {
            long time2 = System.currentTimeMillis();
            long kbytes2 = readTotalRxKBytes();
            long duration = time2 - time;
            long dataflow = kbytes2 - kbytes;
            if (duration <= 500)
                return "non kBps in less time";
            // Integer kB per second, e.g. 1500 KiB over 3000 ms gives 1500*1000/3000 = 500,
            // written "500kBps in 3s"; a span of 500 ms or less is rejected above as too short.
            return dataflow * 1000 / duration + "kBps in " + duration/1000 + "s";
        }
        else {
            return "non kBps in less time";
        }
    }

    /**
     * Up to five recent rate strings, oldest first; cleared by resetState.
     */
    private List<String> speedHistory = new ArrayList<>();

    // 保留5个，排除不合理数据
    private void recordSpeed(String speed) {
        // The prefix matches both no-rate results of computeSpeed, so only measured rates are
        // kept.
        if (speed.startsWith("non kBps"))
            return;

        speedHistory.add(speed);
        // A sixth entry pushes out the oldest, keeping the last five.
        if (speedHistory.size() > 5) {
            speedHistory.remove(0);
        }
    }

    /**
     * Joins the kept rates with "-", e.g. two entries give "speed:500kBps in 3s-420kBps in 6s"; an
     * empty history gives just "speed:".
     */
    private String getSpeedSummary() {
        String summary = "";
        for (int i = 0; i < speedHistory.size(); i++) {
            summary += speedHistory.get(i);
            if (i < speedHistory.size() - 1) {
                summary += "-";
            }
        }
        return "speed:"+summary;
    }

}
