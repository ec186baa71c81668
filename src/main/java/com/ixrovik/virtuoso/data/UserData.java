/*
 * Reads the signed-in user's e-mail and password from the DeviceStore, and reads and writes the
 * numeric and duress keypad codes under the keys "numericCode" and "duressCode". Nothing is
 * cached, so each call goes to the store.
 */
package com.ixrovik.virtuoso.data;

import com.ixrovik.virtuoso.util.DeviceStore;

/**
 * {@link UserData}
 * The signed-in user's e-mail, password and keypad codes, kept in the store.
 */
public class UserData {

    private final DeviceStore prefs;

    public UserData(DeviceStore prefs) {
        this.prefs = prefs;
    }

    public String getEmail() {
        return prefs.getUserEmail();
    }

    public String getPassword() {
        return prefs.getPassword();
    }

    public String getNumericCode() {
        // The code is saved as given, with null allowed, and read back from the same key.
        return prefs.getString("numericCode");
    }

    public void setNumericCode(String code) {
        prefs.saveString(code, "numericCode");
    }

    public String getDuressCode() {
        return prefs.getString("duressCode");
    }

    public void setDuressCode(String code) {
        prefs.saveString(code, "duressCode");
    }
}
