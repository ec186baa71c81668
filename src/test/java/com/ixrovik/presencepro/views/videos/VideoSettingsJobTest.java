/*
 * Checks the video settings screen end to end against the test server. It turns on e-mails of new
 * videos, picks the push and e-mail periods, turns on auto-delete, deletes the unstarred videos
 * and finds the deleted one in the recover list. After each step the server's state is read back:
 * the notification subscription through newVideoNotification, and the rest through the user and
 * file records. Steps wait for the progress dialog to close, so a tap does not land while a
 * request is still open.
 */
package com.ixrovik.presencepro.views.videos;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.CommonDialog;
import com.ixrovik.presencepro.JobTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.User;

public class VideoSettingsJobTest extends JobTest {

    /** The stand-in's subscription to notifications of new videos (type 7). */
    private JSONObject newVideoNotification(User user) {
        // Reads the first subscription from the notifications reply; any failure becomes an
        // AssertionError, so the method can be called from lambdas without a throws clause.
        try {
            return JSON.parseObject(get("/cloud/json/notifications?UserKey=" + user.apiKey)).getJSONArray("subscriptions").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void videoSettingsChangeNotificationsAutoDeleteAndDeleteUnstarred() throws Exception {
        User ann = signedInUser("ann@example.com");
        // Two files on the same camera, two minutes and one minute old; their ids let the test
        // star one and read each file's flags later.
        int starred = server.files.add(ann, "cam1", 1, "mp4", new byte[10], System.currentTimeMillis() - 120_000);
        int other = server.files.add(ann, "cam1", 1, "mp4", new byte[10], System.currentTimeMillis() - 60_000);
        Fragment videos = openDrawerItem(2);
        RecyclerView list = videos.getView().findViewById(R.id.list);
        waitFor("the files", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // The edit button in the action bar's custom view opens the settings screen, which is
        // built here from the Intent it started.
        videos.getActivity().getActionBar().getCustomView().findViewById(R.id.btnedit).performClick();
        ActivityController<PPVideoSettingsActivity> screen = Robolectric.buildActivity(PPVideoSettingsActivity.class, nextStarted(videos.getActivity())).setup();
        PPVideoSettingsActivity settings = screen.get();
        // The e-mail row becomes visible once the settings have loaded.
        waitFor("the settings", () -> settings.findViewById(R.id.rl_email_notification_video).getVisibility() == View.VISIBLE);
        // paused by a dialog over it, not stopped
        screen.pause().resume();

        // e-mail on; push at most every 5 minutes
        click(settings, R.id.tb_user_email_notification_on_off);
        waitFor("e-mails of new videos, and the reply", () -> newVideoNotification(ann).getBooleanValue("email") && !CommonDialog.isProgressShowing());
        click(settings, R.id.rl_mobile_notification_video);
        AlertDialog period = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking and saving item 2 of the push list leaves a pushPeriod of 300 on the server, and
        // item 1 of the e-mail list later gives 60.
        period.getListView().performItemClick(null, 2, 2);
        period.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("pushes every 5 minutes", () -> newVideoNotification(ann).getIntValue("pushPeriod") == 300);
        // Setting a push period also leaves push turned on.
        assertEquals(true, newVideoNotification(ann).getBooleanValue("push"));

        // e-mails every minute; the push dialog saved with no pick keeps its 5 minutes
        click(settings, R.id.rl_email_notification_video);
        period = (AlertDialog) ShadowDialog.getLatestDialog();
        period.getListView().performItemClick(null, 1, 1);
        period.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("e-mails every minute", () -> newVideoNotification(ann).getIntValue("emailPeriod") == 60);
        click(settings, R.id.rl_mobile_notification_video);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The value should not change here, so the wait is for the reply to end before the value
        // is read.
        waitFor("the reply", () -> !CommonDialog.isProgressShowing());
        assertEquals(300, newVideoNotification(ann).getIntValue("pushPeriod"));

        // auto-delete of old videos
        click(settings, R.id.tb_user_auto_delete_on_off);
        // Turning auto-delete on shows as a fileUploadPolicy of 1 on the server user.
        waitFor("auto-delete", () -> "1".equals(ann.fileUploadPolicy));

        // delete every unstarred video
        server.files.star(ann, starred);
        click(settings, R.id.btn_delete_unstarred_video);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deleted file's flags end in d, while the starred file keeps f--.
        waitFor("the unstarred video deleted", () -> server.files.flags(ann, other).endsWith("d"));
        assertEquals("f--", server.files.flags(ann, starred));

        // and it lists among the deleted videos
        click(settings, R.id.rl_recover_deleted_video);
        PPRecoverVideosActivity recover = show(nextStarted(settings));
        RecyclerView deleted = recover.findViewById(R.id.rv_recover_videos);
        // The recover list holds exactly one item, the file just deleted.
        waitFor("the deleted video", () -> deleted.getAdapter() != null && deleted.getAdapter().getItemCount() == 1);
    }
}
