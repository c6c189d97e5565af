/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

/** Connects at once: the stand-in services are always reachable. */
public class GoogleApiClient {
    private final Context mContext;
    private ConnectionCallbacks mCallbacks;
    private boolean mConnected;

    private GoogleApiClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Unlike Play services, where connect() returns at once and onConnected arrives later on the
     * main thread, this stub marks the client connected and calls onConnected with a null bundle
     * before returning.
     */
    public void connect() {
        mConnected = true;
        if (mCallbacks != null) {
            mCallbacks.onConnected(null);
        }
    }

    public com.google.android.gms.common.ConnectionResult blockingConnect() {
        connect();
        return new com.google.android.gms.common.ConnectionResult(com.google.android.gms.common.ConnectionResult.SUCCESS);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        mConnected = false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context) {
            mClient = new GoogleApiClient(context);
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mCallbacks = callbacks;
            return this;
        }

        /**
         * The listener is dropped, so onConnectionFailed is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }
}
