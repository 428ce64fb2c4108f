/*
 * Adds audio focus handling to the base screen: music-stream focus is requested on every resume
 * and abandoned on every pause. Full focus loss and gain are passed to the abstract hooks that
 * subclasses must implement, and other focus changes are ignored.
 */
package com.obrilor.mediarender.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

public abstract class ExtendBaseActivity extends BaseActivity implements
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Set in onCreate; requireAudioFocus and releaseAudioFocus must not be called before then.
     */
    private AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        requireAudioFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("ExtendBaseActivity", "onPause: -->release audio focus");
        releaseAudioFocus();
        Log.i("ExtendBaseActivity", "onPause: <--release audio focus");
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient losses and ducking match no case, so they cause no callback.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i("ExtendBaseActivity", "onAudioFocusChange: loss");
                onAudioLoss();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i("ExtendBaseActivity", "onAudioFocusChange: gain");
                onAudioGain();
                break;
        }
    }

    protected abstract void onAudioLoss();

    protected abstract void onAudioGain();

    public void requireAudioFocus() {
        Log.i("ExtendBaseActivity", "requireAudioFocus: ");
        // This activity is the listener, so later changes arrive through onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public void releaseAudioFocus() {
        Log.i("ExtendBaseActivity", "releaseAudioFocus: ");
        audioManager.abandonAudioFocus(this);
    }
}
