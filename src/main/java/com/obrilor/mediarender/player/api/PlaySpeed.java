/*
 * Six playback speeds, each pairing a float multiplier from 0.5 to 2.0 with a public display
 * label.
 */
package com.obrilor.mediarender.player.api;

public enum PlaySpeed {
    SPEED_POINT_5(0.5f, "0.5倍速"),
    SPEED_POINT_75(0.75f, "0.75倍速"),
    SPEED_ONE(1.0f, "1倍速"),
    SPEED_ONE_POINT25(1.25f, "1.25倍速"),
    SPEED_ONE_POINT5(1.5f, "1.5倍速"),
    SPEED_TWO(2.0f, "2倍速");

    public float speed;
    public String name;

    private PlaySpeed(float speed, String name) {
        this.speed = speed;
        this.name = name;
    }
}
