/*
 * Server client that reports connection state, can be enabled, scans networks, loads a URI and
 * registers an SSID with its security, password and key, returning results to a Handler.
 */
package com.ixrovik.presencepro.alarm;

import android.os.Handler;

public interface ServerClient {
    public abstract boolean isConnected();

    public void setEnabled(boolean enable);

    public abstract void scanNetworks(Handler handler);

    public abstract void load(String uri, Handler handler);

    public abstract void register(String ssid, String security, String password, String key, Handler handler);
}
