/*
 * Checks that ActivityStack.finishAll finishes only the activities it still tracks: two bare
 * activities are pushed, one is removed, and only the kept one ends up finishing. The test uses a
 * plain Application, so the app's own Application class is not created.
 */
package com.ixrovik.presencepro.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityStackTest {

    @Test
    public void finishAllFinishesEachTrackedActivityOnce() {
        Activity kept = Robolectric.buildActivity(Activity.class).create().get();
        Activity removed = Robolectric.buildActivity(Activity.class).create().get();
        ActivityStack.getInstance().push(kept);
        ActivityStack.getInstance().push(removed);
        // Once removed, the activity must be left untouched by finishAll, which the last assertion
        // checks.
        ActivityStack.getInstance().remove(removed);

        ActivityStack.getInstance().finishAll();

        assertTrue(kept.isFinishing());
        assertFalse(removed.isFinishing());
    }
}
