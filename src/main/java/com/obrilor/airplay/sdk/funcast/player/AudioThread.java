/*
 * Plays 16-bit stereo PCM at 44100 Hz from frames that other threads queue through enqueue. The
 * constructor creates and starts an AudioTrack in stream mode, and run then takes the oldest
 * queued frame on each pass and writes its samples to the track. The queue is cut down to its
 * newest 50 frames before each removal. shutdown stops the loop, clears the queue and releases the
 * track while holding the same object lock that writeNextFrame holds for each write, so a release
 * never overlaps a write.
 */
package com.obrilor.airplay.sdk.funcast.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obrilor.airplay.sdk.funcast.frame.MirrorAudioFrame;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioThread extends Thread
{
    private static final String AIRPLAY_AUDIO = "AirPlay_Audio";

    private AudioTrack audioTrack;
    private volatile boolean stopRequested = false;
    private volatile boolean running = false;       // 是否正在进行音频播放
    /**
     * Filled by enqueue on the caller's thread and drained on this thread; writeNextFrame holds
     * the list's own lock so its size checks and removals act as one step.
     */
    private List<MirrorAudioFrame> pendingFrames = Collections.synchronizedList(new ArrayList<MirrorAudioFrame>());
    /**
     * Zero means no frame has been taken since construction or the last reset; the next frame
     * taken sets these baseline timestamps and clock readings.
     */
    private long firstTimestamp = 0;
    private long startTimestamp = 0;
    private long lastWrittenTimestamp = 0;
    private long startTimeUs = 0;
    private long baseTimeUs = 0;
    private long receivedCount = 0;
    private long writtenCount = 0;
    private long droppedCount = 0;

    private long cachedLatency;
    private long cachedOffset;

    private boolean paused = false;

    private Method getLatencyMethod;

    private long lastLogTime = 0;

    public AudioThread() {
        Log.d(AIRPLAY_AUDIO, "AudioThread");
        final int frequency = 44100;
        final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(frequency, channelConfig, audioEncoding);

        // Doubling the minimum lets a blocking stream-mode write hand over more data per call
        // before it waits on playback.
        minBufferSize = minBufferSize * 2;

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfig, audioEncoding, minBufferSize, AudioTrack.MODE_STREAM);
        // The track plays from construction, so samples written by run are heard as soon as they
        // are written.
        audioTrack.play();
        running = true;
        Log.d(AIRPLAY_AUDIO, "minBufferSize:" + minBufferSize);

        try
        {
            this.getLatencyMethod = AudioTrack.class.getMethod("getLatency", (Class<?>[])null);
        }
        catch (NoSuchMethodException evt)
        {
            // Ignore, we won't use this then
        }

        this.cachedLatency = 0;
        this.cachedOffset = 0;
    }

    /**
     * Enqueue has no size limit; the cap of 50 is applied when frames are taken.
     */
    public void enqueue(MirrorAudioFrame frame) {
        this.pendingFrames.add(frame);
        receivedCount++;
    }

    @Override
    public void run() {
        super.run();
        // Each pass handles at most one frame; stopRequested is volatile, so a shutdown from
        // another thread ends the loop after the current pass.
        while (!stopRequested)
        {
            writeNextFrame();
        }
        Log.d(AIRPLAY_AUDIO, "exit audio thread");
    }

    private void writeNextFrame() {
        if (pendingFrames.size() == 0) {
            try
            {
                // The short sleep keeps an empty queue from spinning the CPU, and the interrupt
                // from shutdown cuts it short.
                Thread.sleep(2);
            }
            catch (InterruptedException evt)
            {
            }
            return;
        }

        MirrorAudioFrame frame;
        // Held so that a reset or shutdown on another thread cannot empty the queue between the
        // size checks and the removals.
        synchronized (pendingFrames) {
            // clip buffer list
            while (pendingFrames.size() > 50) {
                pendingFrames.remove(0);
                droppedCount++;
            }

            if (pendingFrames.isEmpty()) {
                return;
            }
            frame = pendingFrames.remove(0);
        }

        if (firstTimestamp == 0)
        {
            firstTimestamp = frame.pts;
            startTimestamp = frame.pts;
            startTimeUs = System.nanoTime() / 1000;
            baseTimeUs = startTimeUs;
            lastLogTime = System.currentTimeMillis();
        }

        // audioTrack is null once shutdown has run, and frames are then taken from the queue but
        // not written. shutdown releases the track under the same lock, never during a write.
        synchronized (this)
        {
            if (audioTrack != null)
            {
                lastWrittenTimestamp = frame.pts;
                // In stream mode this blocks until the track takes all the bytes, so the loop is
                // paced by playback.
                audioTrack.write(frame.samples, 0, frame.samples.length);
                writtenCount++;

                // Logs queue size and drop totals at most about once per second.
                if (System.currentTimeMillis() - lastLogTime > 1000) {
                    Log.d(AIRPLAY_AUDIO, "audio list size:" + pendingFrames.size() + " ,drop buffer count:" + droppedCount + " ,pcm len:" + frame.samples.length);
                    lastLogTime = System.currentTimeMillis();
                }
            }
        }
    }

    public void shutdown()
    {
        // The flag is set first so run takes no new pass; reset empties the queue and interrupt
        // wakes a sleeping loop before the track is released.
        this.stopRequested = true;
        this.reset();
        this.interrupt();
        synchronized (this)
        {
            if (this.audioTrack != null)
            {
                this.audioTrack.flush();
                this.audioTrack.stop();
                this.audioTrack.release();
                this.audioTrack = null;
            }
        }
    }

    /**
     * Empties the queue and clears the timing baseline so the next frame starts a new one; the
     * counters are kept, so the logged totals span resets, and the track keeps playing.
     */
    public void reset() {
        Log.d(AIRPLAY_AUDIO, "reset");
        Log.d(AIRPLAY_AUDIO, "recevieBufferCount:" + receivedCount + " ,writeBurrerCount:" + writtenCount + " ,dropBufferCount:" + droppedCount);
        pendingFrames.clear();
        firstTimestamp = 0;
        startTimestamp = 0;
        lastWrittenTimestamp = 0;
        startTimeUs = 0;
        baseTimeUs = 0;
        this.running = false;
    }
}
