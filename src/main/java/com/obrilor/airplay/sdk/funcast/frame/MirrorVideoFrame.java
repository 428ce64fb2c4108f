package com.obrilor.airplay.sdk.funcast.frame;

/**
 * Width and height are set only when hasRegion is true.
 */
public class MirrorVideoFrame {
    public byte[] data = null;
    public int offset = 0;
    public int width;
    public int height;
    public long timestamp = 0;
    /**
     * Width, height and region are filled only when this is true.
     */
    public boolean hasRegion = false;
    public int regionX = 0;
    public int regionY = 0;
}
