package com.ixrovik.presencepro.drawer;

/**
 * One row of the navigation drawer: a title, a font icon ("0" shows the logo image) and an
 * optional counter.
 */
public class NavItem {

    private String title;
    private String icon;
    private String count = "0";
    private boolean counterVisible = false;

    public NavItem(String title, String icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getCount() {
        return count;
    }

    public boolean isCounterVisible() {
        return counterVisible;
    }
}
