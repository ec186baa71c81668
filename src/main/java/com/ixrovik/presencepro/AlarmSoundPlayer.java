/*
 * Loads an alarm tone into a SoundPool, plays it a requested number of times and notifies a
 * ToggleListener once the ringing should be over. The constructor calls initSound, which raises
 * the notification volume to maximum and starts an asynchronous load; when loading completes,
 * setRingTimes turns the ring count into a SoundPool loop value and calls play or stop. play
 * starts the stream and arms a one-shot Timer that calls onToggle(true) after a delay chosen by
 * the count. release frees the pool, cancels that timer and calls onToggle(true) at once; the
 * timer and task fields are shared by scheduleCallback, the task itself, release and cancelTimer.
 */
package com.ixrovik.presencepro;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.alarm.ToggleListener;
import com.ixrovik.presencepro.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple helper class to play Soundpool alarm and implement toggle callback function
 */

public class AlarmSoundPlayer {
    private final static String TAG = AlarmSoundPlayer.class.getSimpleName();
    private SoundPool soundPool = null;
    /**
     * Sample id returned by SoundPool.load; play passes it back to pick the tone.
     */
    private int soundId = 0;
    /**
     * Stream id from the latest play call, and the only stream that stop halts.
     */
    private int playStreamId = 0;
    private Context context = null;
    private ToggleListener callback = null;
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Ring count; play reads it to choose the callback delay.
     */
    private int times = 0;

    public AlarmSoundPlayer(Context context, int times, ToggleListener alarmActionCallback) {
        this.callback = alarmActionCallback;
        this.context = context;
        initSound(times);
        this.times = times;
    }

    /**
     * SoundPool's loop argument plays a sound loop+1 times and loops forever at -1, so a count of
     * 0 stops, 1 rings without end and larger counts are shifted down. On Lollipop and newer a
     * count of 4 gives loop 2, so three plays; older releases give loop 3, so four plays.
     */
    public void setRingTimes(int times)
    {
        this.times = times;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(this.times == 0)
                stop();
            else if (this.times == 1)
                play(-1);
            else
                play(this.times - 2);
        } else {
            if(this.times == 0)
                stop();
            else if (this.times == 1)
                play(-1);
            else
                play(this.times - 1);
        }
    }

    private void initSound(final int times) {
        // Set notification volume to max
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 changes the volume without showing any volume UI or playing a sound.
        mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(10).setAudioAttributes(audioAttributes).build();
            soundId = soundPool.load(context, R.raw.alarm, 1);
        } else { // Call deprecated SoundPool constructor
            soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 1);
            soundId = soundPool.load(context, R.raw.alarm, 1);
        }

        // load returns before decoding finishes, so playback starts only from this callback, using
        // the count the constructor was given.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Logger.debug(TAG, "ALARM ALARM: SoundPool initialize complete set ALARM");
                setRingTimes(times);
            }
        });
    }

    public void play(int loop) {
        if (soundPool != null) {
            // Full volume on both channels, priority 1 and normal rate.
            playStreamId = soundPool.play(soundId, 1, 1, 1, loop, 1f);
            // Rearms the callback timer, so a second play replaces the pending callback instead of
            // adding another.
            scheduleCallback(delayForTimes(times));
            Logger.debug(TAG, "ALARM: Play Sound");
        }
    }

    public void stop() {
        if (soundPool != null) {
            // Only halts the stream; a pending timer still fires its callback.
            soundPool.stop(playStreamId);
            Logger.debug(TAG, "ALARM: Play Stop");
        }
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            // Nulling the field makes every later play, stop or release do nothing.
            soundPool = null;
            cancelTimer();
            if (callback != null) {
                // Fires the same onToggle(true) the timer would have, but immediately instead of
                // after the delay.
                callback.onToggle(true);
                Logger.debug(TAG, "ALARM ACTION DONE");
            }
            Logger.debug(TAG, "ALARM: Release Sound");
        }
    }

    private void scheduleCallback(long delay) {
        // Only one callback can be pending: any earlier timer and task are cancelled first.
        cancelTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not on the thread that called play.
                if (callback != null) {
                    callback.onToggle(true);
                    Logger.debug(TAG, "ALARM ACTION DONE");
                    // Clears the shared fields only if no newer task has replaced this one, so a
                    // later schedule is not cancelled.
                    if (timerTask == this) cancelTimer();
                }
            }
        };
        timer.schedule(timerTask, delay);
    }

    private void cancelTimer() {
        if (timer != null) {
            // A cancelled Timer can never schedule again, which is why scheduleCallback creates a
            // new one each time.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Delay before the alarm callback fires, depending on how many times the tone rings
     * @param times number of rings
     * @return delay in milliseconds
     */
    private long delayForTimes(int times) {
        // Counts other than 2, 3 or 4, including 0 and 1, keep a delay of 0, so the callback fires
        // almost at once.
        long delay = 0;

        if (times == 2) delay = 1000L;
        else if (times == 3 ) delay = 1500L;
        else if (times == 4 ) delay = 3000L;

        Logger.debug(TAG, "ALARM ACTION DONE = " + delay);
        return delay;
    }
}
