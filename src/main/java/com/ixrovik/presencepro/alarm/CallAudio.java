package com.ixrovik.presencepro.alarm;

import android.media.AudioManager;

/**
 * The phone's part of a call: its audio goes to call mode with the speaker on when the call
 * starts (onMessage), and back to normal when it ends (onDone).
 */
public class CallAudio implements SimpleListener {
    private final AudioManager audioManager;

    public CallAudio(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void onDone() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void onMessage(String message) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }
}
