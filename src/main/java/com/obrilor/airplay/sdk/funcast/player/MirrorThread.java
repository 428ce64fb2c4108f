/*
 * Decodes H.264 mirror video onto a Surface with MediaCodec. feed runs on the producer's thread. A
 * config frame carrying SPS and PPS bytes tears down and rebuilds the decoder and broadcasts the
 * new size, and any other frame is appended to pendingNals along with an update of the arrival
 * clock. run takes one queued frame per pass, queues it into a codec input buffer with a
 * presentation time relative to the first frame, then drains the ready output. Each output buffer
 * is rendered or dropped depending on how far output lags behind arrival. The volatile flags
 * stopped and decoderReady coordinate the two threads.
 */
package com.obrilor.airplay.sdk.funcast.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.obrilor.airplay.sdk.funcast.frame.MirrorVideoFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MirrorThread extends Thread {

    private static final String AIRPLAY_VIDEO = "MirrorThread";

    /**
     * Created in feed for each config frame and set to null by releaseDecoder; processNext checks
     * for null before decoding.
     */
    private MediaCodec decoder = null;
    private Surface surface = null;
    private Context context = null;

    private volatile boolean stopped = false;

    /**
     * Arrays from getInputBuffers and getOutputBuffers, indexed by the buffer indices that the
     * dequeue calls return.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Non-config frames from feed, removed oldest first by processNext on this thread.
     */
    private List<MirrorVideoFrame> pendingNals = Collections.synchronizedList(new ArrayList<MirrorVideoFrame>());

    private int width = 0;
    private int height = 0;

    /**
     * False until a config frame has fully built and started the decoder, so processNext never
     * uses a half-configured codec.
     */
    private volatile boolean decoderReady = false;

    /**
     * Microsecond clock readings of the first and the latest non-config frame arrivals;
     * drainOutput compares their difference with each output's presentation time.
     */
    private long firstArrivalUs = 0;
    private long lastArrivalUs = 0;

    // 100ms delay
    private int targetDelay = -100;

    private long receivedCount = 0;
    private long queuedCount = 0;  
    private long dequeuedCount = 0;
    private long renderedCount = 0;
    private long droppedCount = 0;

    /**
     * A firstPts of zero makes the next non-config frame start a new timeline; lastPts is the
     * timestamp of the last frame passed to decodeFrame.
     */
    private long firstPts = 0;
    private long lastPts = 0;
    /**
     * Set by feed for the most recently fed frame and read by queueInput as the presentation time
     * it passes to the codec.
     */
    private long relativePts = 0;

    private long lastLogTime = 0;

    public MirrorThread(Context context, Surface surface, int width, int height)
    {
        Log.d(AIRPLAY_VIDEO, "MirrorThread");
        this.context = context;
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    public void run()
    {
        super.run();
        // Each pass decodes at most one frame and then drains output.
        while (!this.stopped)
        {
            processNext();
        }
        Log.d(AIRPLAY_VIDEO, "exit mirror thread");
    }

    /**
     * stopped is set before the release so queueInput and drainOutput, which both check it, stop
     * using the codec; decodeFrame and drainOutput catch the state and null exceptions that calls
     * already under way on the run thread may throw.
     */
    public void shutdown()
    {
        Log.d(AIRPLAY_VIDEO, "stopMirrorThread");
        this.stopped = true;
        releaseDecoder();
        reset();
    }

    /**
     * Clears the queued frames, the cached buffer arrays and the counters but keeps the decoder;
     * in the config path, cacheBuffers refills the arrays after the new codec starts.
     */
    public void reset()
    {
        Log.d(AIRPLAY_VIDEO, "reset");
        this.pendingNals.clear();
        clearBuffers();
        receivedCount = 0;
        queuedCount = 0;
        dequeuedCount = 0;
        renderedCount = 0;
        droppedCount = 0;
        firstPts = 0;
        relativePts = 0;
        lastLogTime = 0;
    }

    public void feed(MirrorVideoFrame frame)
    {
        // Frames arriving after shutdown are ignored.
        if (this.stopped) return;

        receivedCount++;

        MediaFormat format;
        // A config frame carries spsLength SPS bytes followed by ppsLength PPS bytes and rebuilds the
        // decoder; decoderReady stays false meanwhile so processNext only sleeps.
        if (frame.isConfig)
        {
            this.decoderReady = false;
            Log.d(AIRPLAY_VIDEO, "nal width:" + frame.width + " ,height:" + frame.height + " ,sps len:" + frame.spsLength + " ,pps len:" + frame.ppsLength);
            try
            {
                // The old codec and its queued frames are cleared before the new one is
                // configured, so no frame from the previous stream reaches the new decoder.
                releaseDecoder();
                this.reset();

                sendResize(frame.width, frame.height);
                format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
                // csd-0 and csd-1 are the MediaFormat keys through which H.264 SPS and PPS are
                // handed to the decoder.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(extractSps(frame)));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(extractPps(frame)));
                this.decoder = MediaCodec.createDecoderByType("video/avc");
                // Output buffers go straight to the surface and are scaled to fit it.
                this.decoder.configure(format, this.surface, null, 0);
                this.decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                this.decoder.start();

                receivedCount = 0;
                queuedCount = 0;
                dequeuedCount = 0;
                renderedCount = 0;
                droppedCount = 0;
                firstPts = 0;
                relativePts = 0;
                lastLogTime = 0;

                // The buffer arrays are valid only once the codec has started; the config frame is
                // then decoded itself, with its NAL type deciding whether it is flagged as codec
                // config.
                cacheBuffers(this.decoder);
                this.decodeFrame(frame);
                this.decoderReady = true;
                Log.d(AIRPLAY_VIDEO, "mediaCodec start");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // The first frame of a timeline gets relative time 0; with timestamps 5,000,000 then
            // 5,033,000, the second gets 33,000.
            if (firstPts == 0) {
                firstPts = frame.timestamp;
                relativePts = 0;
                firstArrivalUs = System.nanoTime() / 1000;
                lastArrivalUs = firstArrivalUs;
            } else {
                relativePts = (frame.timestamp - firstPts);
                lastArrivalUs = System.nanoTime() / 1000;
            }
            this.pendingNals.add(frame);
        }
    }

    /**
     * Each step is guarded on its own so that a codec already stopped or in error is still
     * released, and the field always ends up null.
     */
    private void releaseDecoder() {
        if (decoder != null) {
            try {
                decoder.flush();
            } catch (final NullPointerException e) {
                // ignore
            } catch (final IllegalStateException e) {
                // ignore
            }

            try {
                decoder.stop();
            } catch (final IllegalStateException e) {
                // ignore
            } catch (final NullPointerException e) {
                // ignore
            }

            try {
                decoder.release();
            } catch (final IllegalStateException e) {
                // ignore
            } catch (final NullPointerException e) {
                // ignore
            }

            decoder = null;
        }
    }

    private byte[] extractSps(MirrorVideoFrame frame) {
        byte[] b = new byte[frame.spsLength];
        // Takes the first spsLength bytes of the frame data as the SPS.
        System.arraycopy(frame.data, 0, b, 0, frame.spsLength);
        Log.d(AIRPLAY_VIDEO, "sps length:" + b.length + " ,sps data:" + Arrays.toString(b));
        return b;
    }

    private byte[] extractPps(MirrorVideoFrame frame) {
        byte[] b = new byte[frame.ppsLength];
        // PPS starts right after the SPS; with spsLength 20 and ppsLength 4 it is data[20..23].
        System.arraycopy(frame.data, frame.spsLength, b, 0, frame.ppsLength);
        Log.d(AIRPLAY_VIDEO, "pps length:" + b.length + " ,pps data:" + Arrays.toString(b));
        return b;
    }

    private void queueInput(
            MirrorVideoFrame frame,
            int inputBufIndex) {

        // The codec may already be released by shutdown on another thread.
        if (stopped) return;

        ByteBuffer inputBuffer = this.inputBuffer(inputBufIndex);
        inputBuffer.clear();
        inputBuffer.put(frame.data);
        // NAL types 7 (SPS) and 6 (SEI) are queued as codec config data
        if (((frame.data[4] & 0x1F) == 0x07) || ((frame.data[4] & 0x1F) == 0x06)) {
            decoder.queueInputBuffer(
                    inputBufIndex,
                    0,
                    frame.data.length,
                    relativePts,
                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        } else {
            decoder.queueInputBuffer(
                    inputBufIndex,
                    0,
                    frame.data.length,
                    relativePts,
                    0);
            queuedCount++;
        }
    }

    private  void decodeFrame(MirrorVideoFrame frame) {
        // Out-of-order timestamps are only logged, and lastPts still moves to the current frame.
        if (lastPts != 0 && frame.timestamp < lastPts) {
            Log.e("Server", "Check Pts Error, prev = " + lastPts + ", Current = " + frame.timestamp);
        }
        lastPts = frame.timestamp;

        int inputBufIndex = 0;
        try
        {
            // Waits up to 5 ms for an input buffer, then once more for up to 1 s; if there is
            // still none, the frame is discarded.
            inputBufIndex = this.decoder.dequeueInputBuffer(5000L);
            if (inputBufIndex >= 0) {
                this.queueInput(frame, inputBufIndex);
            } else {
                inputBufIndex = this.decoder.dequeueInputBuffer(1000000L);
                if (inputBufIndex < 0) {
                    Log.d(AIRPLAY_VIDEO, "dequeueInputBuffer timeout inputBufIndex:" + inputBufIndex);
                    return;
                }
                queueInput(frame, inputBufIndex);
            }
        }
        catch (NullPointerException e) {
        } catch (IllegalStateException e) {
        }
    }

    private void drainOutput() {
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Keeps pulling until no output is ready, so several decoded frames can be released in a
        // single pass.
        while (!stopped) {
            try {
                int bufIndex = decoder.dequeueOutputBuffer(bufferInfo, 16000L);

                if (bufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.w(AIRPLAY_VIDEO, "INFO_OUTPUT_FORMAT_CHANGED");
                    continue;
                }
                if (bufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.w(AIRPLAY_VIDEO, "INFO_OUTPUT_BUFFERS_CHANGED");
                    // The cached output array is refreshed when the codec reports new output
                    // buffers.
                    outputBuffers = this.decoder.getOutputBuffers();
                    continue;
                }
                // Any other negative index, such as INFO_TRY_AGAIN_LATER after the 16 ms wait,
                // ends this drain.
                if (bufIndex < 0) {
                    // no output available yet
                    break;
                }

                dequeuedCount++;

                long currTimestamp = System.nanoTime() / 1000;
                Log.d(AIRPLAY_VIDEO, "pts diff:" + (lastPts - firstPts) / 1000 + " ,curr time diff:" + (currTimestamp - firstArrivalUs) / 1000 + " ,last time diff:" + (currTimestamp - lastArrivalUs) / 1000);
                // The arrival span minus the output's presentation time, both in microseconds,
                // divided by 1000. With a span of
                // 2,030,000 µs and presentationTimeUs of 2,000,000 it is 30.
                long delayMs = ((lastArrivalUs - firstArrivalUs) - bufferInfo.presentationTimeUs) / 1000;
                Log.d(AIRPLAY_VIDEO, "time diff:" + ((lastArrivalUs - firstArrivalUs) / 1000) + " ,presentationTimeUs:" + bufferInfo.presentationTimeUs / 1000 + " ,delay diff:" + delayMs);
                // No frames are dropped during the first 100 output buffers.
                if (delayMs > targetDelay && dequeuedCount > 100) {
                    // the further behind, the more frames are dropped
                    delayMs = delayMs - targetDelay;
                    Log.d(AIRPLAY_VIDEO, "delay:" + delayMs);
                    // Tiers by lag: with delayMs 30 from the example above, 30 - (-100) = 130,
                    // which is 99 or more, so every second output buffer (an even dequeuedCount)
                    // is dropped.
                    if (delayMs < 33) {
                        if (dequeuedCount % 5 == 0) {
                            Log.d(AIRPLAY_VIDEO, "delay time:" + delayMs + " ,drop5");
                            dropBuffer(bufIndex);
                        } else {
                            renderBuffer(bufIndex);
                        }
                    } else if (delayMs < 66) {
                        if (dequeuedCount % 4 == 0) {
                            Log.d(AIRPLAY_VIDEO, "delay time:" + delayMs + " ,drop4");
                            dropBuffer(bufIndex);
                        } else {
                            renderBuffer(bufIndex);
                        }
                    } else if (delayMs < 99) {
                        if (dequeuedCount % 3 == 0) {
                            Log.d(AIRPLAY_VIDEO, "delay time:" + delayMs + " ,drop3");
                            dropBuffer(bufIndex);
                        } else {
                            renderBuffer(bufIndex);
                        }
                    } else {
                        if (dequeuedCount % 2 == 0) {
                            Log.d(AIRPLAY_VIDEO, "delay time:" + delayMs + " ,drop2");
                            dropBuffer(bufIndex);
                        } else {
                            renderBuffer(bufIndex);
                        }
                    }
                } else {
                    renderBuffer(bufIndex);
                }
            } catch (final IllegalStateException e) {
                break;
            } catch (final NullPointerException e) {
                break;
            }
        }

        // Logs queue and counter totals at most about once per second.
        if (System.currentTimeMillis() - lastLogTime > 1000) {
            Log.d(AIRPLAY_VIDEO, "video list size:" + pendingNals.size() + " ,recvBufferCount:" + receivedCount + " ,queueInputBufferCount:" + queuedCount + " ,dequeueOutputCount:" + dequeuedCount + " ,renderOutputBufferCount:" + renderedCount + " ,dropOutputBufferCount:" + droppedCount);
            lastLogTime = System.currentTimeMillis();
        }
    }

    @SuppressLint("WrongConstant")
    private void processNext()
    {
        MirrorVideoFrame frame;
        // Sleeps while there is nothing to decode or while no started decoder exists yet.
        if ((this.pendingNals.size() == 0) || (!this.decoderReady) || (this.decoder == null))
        {
            try
            {
                sleep(5L);
            }
            catch (InterruptedException e)
            {
            }
            return;
        }

        // A config frame's reset on the feeding thread may have emptied the queue since the check.
        synchronized (this.pendingNals)
        {
            if (this.pendingNals.isEmpty())
            {
                return;
            }
            frame = this.pendingNals.remove(0);
        }
        this.decodeFrame(frame);
        this.drainOutput();
    }

    private void sendResize(int width, int height)
    {
        // Broadcasts the stream's size in WIDTH and HEIGHT extras for any registered receiver.
        Intent intent = new Intent("com.obrilor.funcast.MIRROR_RESIZE");
        Bundle bundle = new Bundle();
        bundle.putInt("WIDTH", width);
        bundle.putInt("HEIGHT", height);
        intent.putExtras(bundle);
        this.context.sendBroadcast(intent);
    }

    private void cacheBuffers(final MediaCodec codec) {
        this.inputBuffers = codec.getInputBuffers();
        this.outputBuffers = codec.getOutputBuffers();
    }

    private void clearBuffers() {
        this.inputBuffers = null;
        this.outputBuffers = null;
    }

    private ByteBuffer inputBuffer(final int i) {
        return this.inputBuffers[i];
    }

    protected void renderBuffer(final int i) {
        // Passing true renders the buffer to the surface.
        this.decoder.releaseOutputBuffer(i, true);
        renderedCount++;
    }

    protected void dropBuffer(final int i) {
        // Passing false returns the buffer to the codec without displaying it.
        this.decoder.releaseOutputBuffer(i, false);
        droppedCount++;
    }
}
