// Stand-in for the cloud server: the web pages the app shows in its web views, the FAQ (also a
// product's), the feedback forms, the privacy policy and the terms of use. A page opened with the
// temporary key (111) is served only for a key the server gave.
package server;

import java.nio.charset.StandardCharsets;

public class PageApi
{
    private final CloudServer s;

    public PageApi(CloudServer s)
    {
        this.s = s;
        page("settings/faq.html", "Frequently asked questions", true);
        page("devices/device.html", "Product FAQ", true);
        page("settings/feature.html", "Request a feature", true);
        page("settings/problem.html", "Report a problem", true);
        page("settings/privacy.html", "Privacy policy", false);
        page("settings/terms.html", "Terms of use", false);
    }

    private void page(String path, String title, boolean withTempKey)
    {
        s.route("GET", path, c -> {
            if (withTempKey)
            {
                user(c.params.getString("tempKey"));
            }
            return ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                    + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        });
    }

    private User user(String tempKey)
    {
        for (User u : s.users)
        {
            if (tempKey != null && tempKey.equals(u.tempKey))
            {
                return u;
            }
        }
        throw new ApiError(2, "Wrong temporary key");
    }
}
