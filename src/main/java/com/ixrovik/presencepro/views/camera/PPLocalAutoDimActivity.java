package com.ixrovik.presencepro.views.camera;

import android.app.Activity;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract activity that dims the screen when no user interaction is detected for a defined time.
 */
public abstract class PPLocalAutoDimActivity extends Activity {

    /**
     * Timer and task are dropped together in cancelDim and rebuilt together here; a cancelled
     * Timer rejects new tasks.
     */
    private Timer dimTimer = null;
    private TimerTask dimTask = null;

    /**
     * Called when we notice any user interaction.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Cancel first: a TimerTask can be scheduled only once, so every interaction throws both
        // away and arms a fresh 30 s (30000 ms) idle countdown.
        cancelDim();
        scheduleDim(30000L);
    }

    @Override
    protected void onStart() {
        super.onStart();
        scheduleDim(30000L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping cancels the countdown, so no dim fires while the activity is not visible.
        cancelDim();
    }

    /**
     * Switches the system UI of this activity to low-profile mode.
     */
    protected void hideSystemUi() {
        View v = getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Shows the system UI of this activity.
     */
    protected void showSystemUi() {
        View v = getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * @return whether dimming of the screen should be suppressed.
     */
    protected abstract boolean isDimSuppressed();

    /**
     * Dims the user interface.
     */
    protected abstract void dimScreen();

    /**
     * Schedules the Dim Screen Task
     *
     * @param delay The delay that should be used for the TimerTask.
     */
    private void scheduleDim(long delay) {

        if (dimTimer == null)
            dimTimer = new Timer();
        if (dimTask == null)
            dimTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, not the UI thread, so both calls must
                    // tolerate that.
                    if (!isDimSuppressed())
                        dimScreen();
                }
            };
        dimTimer.schedule(dimTask, delay);

    }

    /**
     * Cancels and releases the pending Dim Screen Task.
     */
    private void cancelDim() {
        if (dimTimer != null) {
            dimTimer.cancel();
            dimTimer = null;
        }
        if (dimTask != null) {
            dimTask.cancel();
            dimTask = null;
        }
    }

}
