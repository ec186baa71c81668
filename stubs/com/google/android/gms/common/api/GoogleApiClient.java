/*
 * Stand-in for Google Play services (common.api): the client that connects to Play services.
 * connect() answers on the main Looper: onConnected(null) when GoogleApiAvailability reports
 * SUCCESS, otherwise onConnectionFailed with that code; disconnect() ends the connection and drops
 * an answer still pending.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // Only the listener is kept; unlike Play services, this stub does not connect and
            // disconnect the client with the activity's lifecycle, so connect() has to be called.
            this.failedListener = listener;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addApi(Api api) {
            // The API is ignored, so every API gives the same client.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = builder.callbacks;
        this.failedListener = builder.failedListener;
    }

    public void connect() {
        final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (code == ConnectionResult.SUCCESS) {
                    connected = true;
                    if (callbacks != null) {
                        callbacks.onConnected(null);
                    }
                } else if (failedListener != null) {
                    failedListener.onConnectionFailed(new ConnectionResult(code));
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
    }
}
