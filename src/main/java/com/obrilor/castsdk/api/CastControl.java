package com.obrilor.castsdk.api;

/**
 * In CastApi, repeated start or stop calls are ignored with a warning.
 */
public interface CastControl {
    /**
     * 启动DLNA服务
     *
     * @param deviceName 设备名称
     */
    void startDlna(String deviceName);

    void stopDlna();

    void startAirplay(String deviceName);

    void stopAirplay();

    /**
     * 更新DLNA和AirPlay设备名称
     */
    void updateDeviceName(String deviceName);

    /**
     * The listener that receives the render's events; null stops them.
     */
    void setListener(CastEventListener listener);
}
