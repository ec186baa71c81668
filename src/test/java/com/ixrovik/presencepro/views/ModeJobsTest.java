/*
 * Drives the mode screen end to end against the test server. One test reaches it from the
 * dashboard's remote-control tab, picks Vacation, and checks the choice reaches both the server's
 * user record and the dashboard title. The other test opens the screen directly for a user granted
 * subscription 2 and sets TEST. Each test creates the account, gives it a home and signs in before
 * any activity is built, so the screens load that user's state. modeTitle reads the dashboard
 * title for the polling checks.
 */
package com.ixrovik.presencepro.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ModeJobsTest extends JobTest {

    /** J9: from the dashboard's mode row, Vacation is set on the location and the dashboard then shows it. */
    @Test
    public void modeChosenOnModesScreenShowsOnDashboard() throws Exception {
        createAccount("ann@example.com", "secret12");
        giveHome("ann@example.com");
        signIn("ann@example.com", "secret12");
        ActivityController<PresenceActivity> home = Robolectric.buildActivity(PresenceActivity.class).setup();
        PresenceActivity main = home.get();
        click(main, R.id.btn_remote_control);
        // Waiting for the starting Home Mode first means the later Vacation Mode check proves a
        // change, not just a first load.
        waitFor("the mode", () -> "Home Mode".equals(modeTitle(main)));
        click(main, R.id.rl_remote_mode);
        PPModesActivity modes = show(nextStarted(main));
        // The dashboard is paused while the modes screen is in front and resumed once the server
        // holds the new mode; the final wait relies on the resumed dashboard showing that mode.
        home.pause();

        // A user without that subscription gets no TEST row. The other modes only become visible
        // after tapping the More row.
        assertEquals(View.GONE, modes.findViewById(R.id.rl_test).getVisibility());
        click(modes, R.id.rl_more);
        assertEquals(View.VISIBLE, modes.findViewById(R.id.rl_other_modes).getVisibility());
        click(modes, R.id.rl_vacation);
        waitFor("the modes screen to close", modes::isFinishing);
        // The server holds only this one user, so index 0 is the account, and the mode is stored
        // as an upper-case name.
        assertEquals("VACATION", server.users.get(0).mode);

        home.resume();
        waitFor("the new mode on the dashboard", () -> "Vacation Mode".equals(modeTitle(main)));
    }

    /** The TEST row is there for a user with the security service (a Pro Security subscription), and sets TEST. */
    @Test
    public void securityUserCanSetTestMode() throws Exception {
        createAccount("ann@example.com", "secret12");
        giveHome("ann@example.com");
        server.config.grantSubscription("ann@example.com", 2);
        signIn("ann@example.com", "secret12");
        // Built on its own with no dashboard behind it, so only the screen closing and the
        // server's stored mode are checked.
        PPModesActivity modes = Robolectric.buildActivity(PPModesActivity.class).setup().get();

        assertEquals(View.VISIBLE, modes.findViewById(R.id.rl_test).getVisibility());
        click(modes, R.id.rl_more);
        click(modes, R.id.rl_test);
        waitFor("the modes screen to close", modes::isFinishing);
        assertEquals("TEST", server.users.get(0).mode);
    }

    private static String modeTitle(PresenceActivity main) {
        TextView title = main.findViewById(R.id.tv_mode_title);
        // Returns null while the title view is not in the layout, so the equals checks in the
        // waits stay false instead of throwing.
        return title == null ? null : title.getText().toString();
    }
}
