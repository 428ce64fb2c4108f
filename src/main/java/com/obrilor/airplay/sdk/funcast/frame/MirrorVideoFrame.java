package com.obrilor.airplay.sdk.funcast.frame;

/**
 * Width and height are set only when isConfig is true.
 */
public class MirrorVideoFrame {
    public byte[] data = null;
    public int offset = 0;
    public int width;
    public int height;
    public long timestamp = 0;
    /**
     * Width, height and the SPS and PPS lengths are filled only when this is true.
     */
    public boolean isConfig = false;
    public int spsLength = 0;
    public int ppsLength = 0;
}
