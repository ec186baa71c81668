package com.ixrovik.presencepro.views.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.User;

/**
 * J21: a Green Button partner is picked from the list, the user signs in at its page, and when
 * the page reports success the add-device screens close.
 */
public class PartnerCloudTest extends JobTest {

    /** What the WebView does with a page: loads it (posting a form body if given) and returns its text. */
    private static String load(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String find(String regex, String page) {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    @Test
    public void signingInAtThePartnerClosesTheAddDeviceScreens() throws Exception {
        User user = signedInWithHome("ann@example.com");
        PPAddDeviceActivity catalogue = AddDeviceCatalogueTest.openCatalogue();
        PPGreenButtonListActivity partners = show(AddDeviceCatalogueTest.tap(catalogue, "Green Button"));
        ListView list = partners.findViewById(R.id.lv_greenbutton_utility);
        waitFor("the partners", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent pageIntent = nextStarted(partners);
        assertEquals("Green Button Connect", pageIntent.getStringExtra("title"));
        PPThirdpartyApplicationsWebViewActivity page = show(pageIntent);

        // The user signs in on the page the web view loads; the partner then sends it to the result.
        WebView web = page.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        String signIn = load(url, null);
        String action = find("action=\"([^\"]+)\"", signIn);
        String result = find("url=([^\"]+)\"", load(server.getUrl() + action, "username=ann&password=partner-secret"));
        shadowOf(web).getWebViewClient().onPageFinished(web, server.getUrl() + result);

        assertTrue(page.isFinishing() && partners.isFinishing() && catalogue.isFinishing());
        assertEquals(Set.of("4200"), server.lan.authorized.get(user));
    }
}
