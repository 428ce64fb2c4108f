/*
 * Three constants, each carrying a public display label set by the constructor.
 */
package com.obrilor.mediarender.player.api;

public enum SwitchMode {
    AUTO("自动选择"),
    EXO("橙子播放器"),
    MEDIA("系统播放器");

    public String name;
    private SwitchMode(String name) {
        this.name = name;
    }
}
