/*
 * Two constants, each holding a public, mutable display label string.
 */
package com.obrilor.mediarender.player.api;

/**
 * 屏幕尺寸适应模式
 */
public enum RatioMode {
    AUTO_SCALE("自动适应"), //自动适应
    FULL_SCREEN("铺满全屏");//铺满全屏

    public String name;

    private RatioMode(String name) {
        this.name = name;
    }
}
