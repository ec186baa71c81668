/*
 * Taps each help and information row of the Settings screen and checks the page its web view
 * loads. The FAQ and feature pages come from the test server with the user's tempKey, and the
 * legal pages are checked by their served text. The rating link goes to the store, the about page
 * is a bundled asset, and the YouTube channel opens in the web view. page taps a row and reads the
 * started screen's web view, and served fetches that address's path from the server.
 */
package com.ixrovik.presencepro.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.User;

public class HelpAndInfoJobTest extends JobTest {

    @Test
    public void settingsOpensHelpFeedbackAndLegalPages() throws Exception {
        User ann = signedInWithHome("ann@example.com");
        PresenceActivity main = Robolectric.buildActivity(PresenceActivity.class,
                new android.content.Intent().putExtra("position", 5)).setup().get();

        String faq = page(main, R.id.layout_setting_faq);
        // The address must carry the user's tempKey first, with further parameters after the
        // ampersand.
        assertTrue(faq, faq.startsWith(server.getUrl() + "/settings/faq.html?tempKey=" + ann.tempKey + "&"));
        assertTrue(served(faq).contains("Frequently asked questions"));
        String feature = page(main, R.id.layout_setting_feature);
        assertTrue(feature, feature.startsWith(server.getUrl() + "/settings/feature.html?tempKey=" + ann.tempKey + "&"));
        assertTrue(served(feature).contains("Request a feature"));
        assertTrue(served(page(main, R.id.layout_setting_termsuse)).contains("Terms of use"));
        assertTrue(served(page(main, R.id.layout_setting_policy)).contains("Privacy policy"));
        assertEquals("https://play.google.com/store/apps/details?id=com.ixrovik.presencepro", page(main, R.id.layout_setting_rate));

        String about = page(main, R.id.layout_setting_about);
        assertEquals("file:///android_asset/html/settings/about.html?header=false&footer=false", about);
        // Opening the asset throws an IOException if the about page is not bundled; the stream is
        // closed at once, since only its presence is checked.
        main.getAssets().open("html/settings/about.html").close();

        // Without the YouTube app the channel opens in the app's own web view.
        assertEquals("http://www.youtube.com/user/examplecompany", page(main, R.id.layout_setting_youtube));
    }

    /** Taps the Settings row and returns the page its screen loads. */
    private static String page(PresenceActivity main, int row) throws Exception {
        main.findViewById(row).performClick();
        Activity screen = show(nextStarted(main));
        WebView web = screen.findViewById(R.id.webview);
        // Polls until the web view has been asked to load something, then returns that address.
        waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The stand-in's page at that address. */
    private String served(String url) throws Exception {
        // Drops the server's base address, leaving the path and query that get takes.
        return get(url.substring(server.getUrl().length()));
    }
}
