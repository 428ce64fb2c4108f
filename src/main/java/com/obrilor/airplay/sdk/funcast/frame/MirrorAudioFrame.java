/*
 * Plain holder for one block of mirrored 16-bit audio samples and its pts.
 */
package com.obrilor.airplay.sdk.funcast.frame;

public class MirrorAudioFrame {
    public short[] samples;
    public long pts;
}
