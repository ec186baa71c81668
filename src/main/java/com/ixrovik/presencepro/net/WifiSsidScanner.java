package com.ixrovik.presencepro.net;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.alarm.ServerClient;
import com.ixrovik.presencepro.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Talks to a sensor while the phone is on the sensor's own Wi-Fi: lists the networks around, hands
 * the sensor the chosen network (it answers with its device id), and checks that the sensor reaches
 * the cloud. The sensor is the Wi-Fi's gateway. Replies go to the handler as what = 1 (done), 0
 * (refused) or -1 (not reached).
 */
public class WifiSsidScanner implements ServerClient {

    private static final String TAG = WifiSsidScanner.class.getSimpleName();

    private WifiManager wifiManager() {
        return (WifiManager) PPApp.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public boolean isConnected() {
        WifiManager wifi = wifiManager();
        return wifi.isWifiEnabled() && wifi.getConnectionInfo() != null && wifi.getConnectionInfo().getNetworkId() != -1;
    }

    @Override
    public void setEnabled(boolean enable) {
        wifiManager().setWifiEnabled(enable);
    }

    /**
     * The SSIDs in range, each once, as an ArrayList of String.
     */
    @Override
    public void scanNetworks(Handler handler) {
        try {
            WifiManager wifi = wifiManager();
            wifi.startScan();
            ArrayList<String> ssids = new ArrayList<String>();
            for (ScanResult result : wifi.getScanResults()) {
                if (result.SSID != null && result.SSID.length() > 0 && !ssids.contains(result.SSID))
                    ssids.add(result.SSID);
            }
            handler.obtainMessage(1, ssids).sendToTarget();
        } catch (Exception e) {
            Logger.error(TAG, "Scan failed: " + e.getMessage());
            handler.obtainMessage(-1).sendToTarget();
        }
    }

    @Override
    public void load(final String uri, final Handler handler) {
        request(uri, null, handler);
    }

    /**
     * Sends the network name, its security, password and the connection key to the sensor.
     */
    @Override
    public void register(String ssid, String security, String password, String key, Handler handler) {
        try {
            String body = "ssid=" + URLEncoder.encode(ssid, "UTF-8") + "&security=" + URLEncoder.encode(security, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8");
            String gateway = Formatter.formatIpAddress(wifiManager().getDhcpInfo().gateway);
            request("http://" + gateway + "/commit", body, handler);
        } catch (Exception e) {
            Logger.error(TAG, "Register failed: " + e.getMessage());
            handler.obtainMessage(-1).sendToTarget();
        }
    }

    /**
     * GET (no body) or POST off the main thread; a 200 answer goes to the handler as what = 1 with
     * the answer's text.
     */
    private void request(final String uri, final String body, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        handler.obtainMessage(0).sendToTarget();
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    try {
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1)
                            text.write(buffer, 0, read);
                    } finally {
                        in.close();
                        connection.disconnect();
                    }
                    handler.obtainMessage(1, text.toString("UTF-8").trim()).sendToTarget();
                } catch (Exception e) {
                    Logger.error(TAG, uri + " not reached: " + e.getMessage());
                    handler.obtainMessage(-1).sendToTarget();
                }
            }
        }).start();
    }
}
