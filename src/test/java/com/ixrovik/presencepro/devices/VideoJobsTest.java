/*
 * Exercises the Videos screen opened as drawer item 2: its RecyclerView of files, the day
 * timeline, inline and full-screen playback, starring, deleting, the getting-started fallback and
 * paging. Files are added straight into server.files with chosen timestamps. The helpers todayAt
 * and day turn day offsets into epoch milliseconds and into the timeline's year.month.day titles,
 * so the expectations follow whatever the current date is.
 */
package com.ixrovik.presencepro.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.adapters.VideoListAdapter;

import com.ixrovik.presencepro.widget.media.PlaybackTextureView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import com.ixrovik.presencepro.views.videos.PPVideoFullScreenActivity;

import com.ixrovik.presencepro.widget.timline.TimeLineController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import server.User;

public class VideoJobsTest extends JobTest {

    /**
     * Returns local time at hour:00 on the day daysBack days ago. Seconds and milliseconds keep
     * their current values, so todayAt(0, 0) + 60_000 still falls within today's first two
     * minutes.
     */
    private static long todayAt(int hour, int daysBack) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        // Calendar.add rolls over month and year boundaries, so going back from the first of a
        // month lands on the previous month's last day.
        c.add(Calendar.DATE, -daysBack);
        return c.getTimeInMillis();
    }

    private static String day(int daysBack) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysBack);
        // Calendar months are zero-based, hence the +1: month index 0 is printed as 01.
        return String.format("%d.%02d.%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }

    @Test
    public void videosListByDayPlayStarAndDelete() throws Exception {
        User ann = signedInUser("ann@example.com");
        // The picture is dated yesterday at noon and the video just after today's midnight. The
        // video is therefore the newest and sits at adapter position 0, with the picture at
        // position 1.
        int picture = server.files.add(ann, "cam1", 2, "jpg", new byte[10], todayAt(12, 1));
        int video = server.files.add(ann, "cam1", 1, "mp4", new byte[10], todayAt(0, 0) + 60_000);
        Fragment videos = openDrawerItem(2);
        RecyclerView list = videos.getView().findViewById(R.id.list);
        waitFor("the files", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && list.findViewHolderForAdapterPosition(0) != null);
        ViewGroup timeline = videos.getView().findViewById(R.id.timelineView);
        // Four day entries: two days back, yesterday, today, and the trailing "tomorrow" entry the
        // assertion below expects.
        waitFor("the days", () -> timeline.getChildCount() == 4);
        List<String> days = new ArrayList<>();
        for (int i = 0; i < timeline.getChildCount(); i++) {
            View day = timeline.getChildAt(i);
            days.add(((TextView) day.findViewById(R.id.tv_Date)).getText() + ": " + ((TextView) day.findViewById(R.id.tv_videoSummary)).getText());
        }
        // The picture is counted under "videos" too. Each file is still unviewed, so each of its
        // days reads "1 videos, 1 new".
        assertEquals(List.of(day(2) + ": 0 videos", day(1) + ": 1 videos, 1 new", day(0) + ": 1 videos, 1 new", "tomorrow: 0 videos"), days);

        // The newest file, the video, plays in its row and is marked viewed
        VideoListAdapter.VideoViewHolder row = (VideoListAdapter.VideoViewHolder) list.findViewHolderForAdapterPosition(0);
        row.screenLayout.performClick();
        // The server's flag string gains a v once the file is viewed. The player is inserted as
        // the first child of the row's thumbFrame.
        waitFor("the video viewed and playing", () -> server.files.flags(ann, video).equals("-v-") && row.thumbFrame.getChildAt(0) instanceof PlaybackTextureView);
        PlaybackTextureView player = (PlaybackTextureView) row.thumbFrame.getChildAt(0);
        assertTrue(player.getUri().startsWith(server.getUrl() + "/espapi/cloud/json/files/") && player.getUri().endsWith("/" + video));

        // full screen, from the player's controls once its surface is there
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.getUri()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Calling the listener directly simulates the surface becoming available. After that, the
        // player's controls are the last child of thumbFrame, and their last child is the
        // full-screen button.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 240, 200);
        ViewGroup controls = (ViewGroup) row.thumbFrame.getChildAt(row.thumbFrame.getChildCount() - 1);
        controls.getChildAt(controls.getChildCount() - 1).performClick();
        Intent fullScreen = nextStarted(videos.getActivity());
        assertEquals(PPVideoFullScreenActivity.class.getName(), fullScreen.getComponent().getClassName());
        ViewGroup fullScreenFrame = show(fullScreen).findViewById(R.id.fl_full_screen_video_view);
        // The full-screen activity plays the same URI as the inline player.
        assertEquals(player.getUri(), ((PlaybackTextureView) fullScreenFrame.getChildAt(0)).getUri());

        // both starred, the second before the first reply: each row's file, at the stand-in, in the app and on screen
        row.favCheckBox.performClick();
        VideoListAdapter files = (VideoListAdapter) list.getAdapter();
        VideoListAdapter.VideoViewHolder beside = (VideoListAdapter.VideoViewHolder) list.findViewHolderForAdapterPosition(1);
        beside.favCheckBox.performClick();
        // The waits check both the server's flags (f in first place for starred) and the adapter's
        // fileList, so the two clicks must not overwrite each other.
        waitFor("both starred", () -> server.files.flags(ann, video).equals("fv-") && server.files.flags(ann, picture).equals("f--")
                && files.fileList.get(0).isFavourite && files.fileList.get(1).isFavourite);
        assertTrue(row.favCheckBox.isChecked() && beside.favCheckBox.isChecked());

        // deleted, after the confirmation a starred one asks for
        row.optionButton.performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = options.findViewById(R.id.list_view);
        // Builds row 1 of the options list through the adapter and clicks it; here that row leads
        // to the delete confirmation.
        rows.getAdapter().getView(1, null, rows).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After deletion the flag string ends in d, and the adapter drops to one row.
        waitFor("the video deleted", () -> server.files.flags(ann, video).equals("fvd") && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void accountWithoutFilesShowsGettingStartedVideo() throws Exception {
        signedInUser("ann@example.com");
        // Both properties must be set before the screen opens, because the fragment reads them
        // while loading; getVideoUrls stays null until the array has been read.
        server.config.systemProperties.put("android-getting-started-video-url", server.getUrl() + "/help/getting-started.mp4");
        server.config.systemProperties.put("getting-started-video-array", "intro1,intro2");
        VideoPicFragment videos = (VideoPicFragment) openDrawerItem(2);
        waitFor("the getting-started videos", () -> videos.getVideoUrls() != null);
        assertEquals(server.getUrl() + "/help/getting-started.mp4", videos.getVideoUrl());
        RecyclerView list = videos.getView().findViewById(R.id.list);
        waitFor("the row", () -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());
        // With no files, the list holds one placeholder row reading "No videos".
        assertEquals("No videos", ((VideoListAdapter.VideoViewHolder) list.findViewHolderForAdapterPosition(0)).nameText.getText().toString());
    }

    @Test
    public void olderFilesArePagedIn() throws Exception {
        User ann = signedInUser("ann@example.com");
        // Adds 501 videos one second apart from 01:00 today. The wait treats the full count of 501
        // as only reachable once a second page has been loaded.
        for (int i = 0; i < 501; i++)
            server.files.add(ann, "cam1", 1, "mp4", new byte[1], todayAt(1, 0) + i * 1000L);
        Fragment videos = openDrawerItem(2);
        RecyclerView list = videos.getView().findViewById(R.id.list);
        waitFor("the second page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 501);
        // each file once on the timeline
        TimeLineController timeline = ReflectionHelpers.getField(videos, "timelineController");
        // A total of exactly 501 for today shows that no file was counted twice as the pages
        // merged.
        waitFor("today's 501 videos", () -> timeline.getDayList().stream().anyMatch(d -> d.title.equals(day(0)) && d.totalCount == 501));
    }
}
