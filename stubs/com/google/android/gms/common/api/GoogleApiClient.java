/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services, not
 * served): a client of the on-device services it stands for; connect() reports onConnected later
 * on the main thread, once the main looper has run what is due (the screen's first frames), as the
 * real client does when its binding answers.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects callbacks through the builder; connect() queues a one-shot idle handler that marks the
 * client connected and calls each callback, unless disconnect() cleared connecting first.
 */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Added APIs and failure listeners go unused in this stub, so no failure is ever reported,
         * unlike Play services.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected = false;
    private boolean connecting = false;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            public boolean queueIdle() {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
                        callback.onConnected(null);
                    }
                }
                return false;
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
